/*
 * Shows the settings of one favourite drink, found by id among the favourites that MockDrinks
 * builds from the app's resources, and offers buttons to brew that drink's type or to edit it.
 * DrinkDetailScreen resolves the locale and the drink, then passes the drink to DrinkTitle for the
 * top bar and to DrinkInfoContent, which renders each setting through DetailRow. The brew and edit
 * actions are only forwarded to the caller's callbacks. When no favourite matches the id, only the
 * top bar with its back button is drawn.
 */
package com.lorvilia.ui.screen.favorites

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.lorvilia.R
import com.lorvilia.data.MockDrinks
import com.lorvilia.localization.AppLocaleManager
import com.lorvilia.model.DrinkType
import com.lorvilia.model.FavoriteDrink
import com.lorvilia.model.toDisplayNumber
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.ui.theme.OnPrimary as onPrimary
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.SurfaceBright as surfaceBright
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest
import java.util.Locale

/**
 * The screen's only state of its own is the scroll position; everything else comes from drinkId
 * and the current resources.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DrinkDetailScreen(
    drinkId: Long,
    onEdit: () -> Unit,
    onBrew: (DrinkType) -> Unit,
    onNavigateBack: () -> Unit,
) {
    val context = LocalContext.current
    // The locale is passed down so that toDisplayNumber formats the millilitre amounts for the
    // app's chosen locale.
    val locale = AppLocaleManager.currentLocale(context)
    // The favourites list is rebuilt from resources on each recomposition. If several favourites
    // share the id, the first one wins, and if none matches, drink is null.
    val drink = MockDrinks.favorites(context.resources).firstOrNull { it.id == drinkId }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { DrinkTitle(drink = drink) },
                navigationIcon = {
                    NavigateBackIcon(navigate = onNavigateBack)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceBright),
            )
        },
    ) { paddingValues ->
        if (drink != null) {
            // Modifier order matters here. The background is applied before the scaffold padding,
            // so it also fills behind the top bar. The scroll comes before the inner 20dp padding,
            // so that padding sits inside the scrolled content and moves with it.
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .appScreenBackground()
                        .padding(paddingValues)
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // This icon is decorative, so a null contentDescription lets screen readers skip
                // it.
                Icon(
                    imageVector = Icons.Default.LocalCafe,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = primary,
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    text = drink.name,
                    style = MaterialTheme.typography.headlineMedium,
                    color = primary,
                )
                Spacer(Modifier.height(24.dp))

                // The card holds all the detail rows. Its fillMaxWidth works against the Column's
                // 20dp inset.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = surfaceContainerLowest,
                    shadowElevation = 2.dp,
                ) {
                    DrinkInfoContent(
                        drink = drink,
                        locale = locale,
                    )
                }

                Spacer(Modifier.height(16.dp))
                // The machine name put into the format string is itself a fixed resource, not a
                // value read from the drink.
                Text(
                    text =
                        stringResource(
                            R.string.favorite_available_machine,
                            stringResource(R.string.favorite_default_machine),
                        ),
                    style = MaterialTheme.typography.labelSmall,
                    color = onSurfaceVariant,
                )

                Spacer(Modifier.height(24.dp))
                // Only the drink's type reaches onBrew. Its amounts, foam, strength and
                // temperature are not passed along.
                Button(
                    onClick = { onBrew(drink.drinkType) },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = primary,
                            contentColor = onPrimary,
                        ),
                ) {
                    // Button content runs in a row scope, so the icon, spacer and text are laid
                    // out side by side.
                    BrewButtonContent()
                }
                Spacer(Modifier.height(12.dp))
                // onEdit takes no argument, so the caller has to already know which drink is
                // shown.
                OutlinedButton(
                    onClick = onEdit,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    EditButtonContent()
                }
            }
        }
    }
}

/**
 * Shows a label and value pair. The label is capped at 120dp and wraps within that width. The
 * value gets the rest of the row, is aligned to the end, and is cut with an ellipsis after two
 * lines.
 */
@Composable
private fun DetailRow(
    label: String,
    value: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = onSurfaceVariant,
            modifier = Modifier.widthIn(max = 120.dp),
        )
        // weight(1f) gives the value all the width left over after the label and the 12dp gap. For
        // example, on a 300dp row with a full 120dp label, the value gets 168dp.
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            color = onSurface,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

/**
 * The top bar shows the drink's name, or the screen's title while no favourite matches the id.
 */
@Composable
private fun DrinkTitle(drink: FavoriteDrink?) {
    // maxLines and ellipsis keep a long drink name on a single line in the app bar.
    Text(
        text = drink?.name ?: stringResource(R.string.favorite_detail_title),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * The auto-mirrored arrow flips direction in right-to-left layouts.
 */
@Composable
private fun NavigateBackIcon(navigate: () -> Unit) {
    IconButton(onClick = navigate) {
        // Unlike the decorative icons, this one has a description because it is the button's only
        // content.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.navigation_back))
    }
}

/**
 * The drink's settings, one row each; water, milk and foam only when the drink has them.
 */
@Composable
private fun DrinkInfoContent(
    drink: FavoriteDrink,
    locale: Locale,
) {
    // Rows always appear in this fixed order, with the optional ones slotted between the coffee
    // amount and the strength.
    Column(modifier = Modifier.padding(16.dp)) {
        DetailRow(stringResource(R.string.favorite_drink_type), stringResource(drink.drinkType.labelRes))
        // The coffee amount is always shown. It is formatted for the locale and inserted into the
        // shared millilitre format string.
        DetailRow(
            stringResource(R.string.favorite_coffee_amount),
            stringResource(R.string.common_volume_ml, drink.coffeeAmount.toDisplayNumber(locale)),
        )
        // A null amount skips its row entirely rather than showing an empty value. For example, a
        // drink with waterAmount null and milkAmount set shows a milk row but no hot-water row.
        drink.waterAmount?.let {
            DetailRow(
                stringResource(R.string.favorite_hot_water_amount),
                stringResource(R.string.common_volume_ml, it.toDisplayNumber(locale)),
            )
        }
        drink.milkAmount?.let {
            DetailRow(
                stringResource(R.string.favorite_milk_amount),
                stringResource(R.string.common_volume_ml, it.toDisplayNumber(locale)),
            )
        }
        drink.milkFoam?.let {
            // The foam setting is shown through its own label resource, not as a number.
            DetailRow(stringResource(R.string.favorite_foam), stringResource(it.labelRes))
        }
        DetailRow(stringResource(R.string.favorite_strength), stringResource(drink.concentration.labelRes))
        DetailRow(stringResource(R.string.favorite_temperature), stringResource(drink.temperature.labelRes))
    }
}

@Composable
private fun BrewButtonContent() {
    // The icon is decorative because the text next to it already names the action.
    Icon(Icons.Default.LocalCafe, contentDescription = null, modifier = Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.favorite_make_one))
}

@Composable
private fun EditButtonContent() {
    Text(stringResource(R.string.favorite_edit))
}
