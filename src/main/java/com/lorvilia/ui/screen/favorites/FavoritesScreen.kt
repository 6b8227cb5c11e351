/*
 * Shows the saved drinks from MockDrinks as a scrollable list of cards, each with a name, a
 * summary of amounts and an action button. FavoritesScreen builds the scaffold and top bar, where
 * the back icon calls onNavigateBack, and hands each drink to DrinkItem. DrinkItem gets a closure
 * that passes that drink's id to onDrinkClick, so tapping the card or its button has the same
 * effect. No state is held here; the list is fetched again each time FavoritesScreen recomposes,
 * since the call is not wrapped in remember.
 */
package com.lorvilia.ui.screen.favorites

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.lorvilia.R
import com.lorvilia.data.MockDrinks
import com.lorvilia.model.FavoriteDrink
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.ui.theme.OnPrimary as onPrimary
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.SurfaceBright as surfaceBright
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest

/**
 * The opt-in is required because the Material3 TopAppBar API is marked experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesScreen(
    onDrinkClick: (Long) -> Unit,
    onNavigateBack: () -> Unit,
) {
    val context = LocalContext.current
    // The list is read from the current context's resources, so its text can follow the active
    // locale.
    val favorites = MockDrinks.favorites(context.resources)

    // In the list's modifier chain, the background comes before both paddings, so it fills the
    // area behind the bars while items are inset by innerPadding plus a further 20 dp.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.favorite_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // The label gives screen readers a description for the icon-only back
                        // button.
                        Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.navigation_back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = surfaceBright,
                ),
            )
        },
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .appScreenBackground()
                .padding(innerPadding)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // No item key is given, so items are tracked by position; each row's click lambda
            // captures its own drink.id.
            items(favorites) { drink ->
                DrinkItem(
                    drink = drink,
                    onClick = { onDrinkClick(drink.id) },
                )
            }
        }
    }
}

@Composable
private fun DrinkItem(
    drink: FavoriteDrink,
    onClick: () -> Unit,
) {
    // The whole card is clickable and runs the same onClick as the button below.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = surfaceContainerLowest,
        shadowElevation = 2.dp,
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.LocalCafe,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = primary,
            )
            // weight(1f) gives the text column only the width left between the fixed 32 dp icon
            // and the button, so long names are cut with an ellipsis instead of pushing the button
            // off the row.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp),
            ) {
                Text(
                    text = drink.name,
                    style = MaterialTheme.typography.titleMedium,
                    color = onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The strength level is stored as a resource id and resolved here, so it can be
                // formatted into the strength entry at the end of the summary.
                val concentrationLabel = stringResource(drink.concentration.labelRes)
                // Optional water and milk parts are only shown when the drink has them
                val summary = buildString {
                    // The coffee entry always comes first and the strength entry always comes
                    // last, with " · " between entries. For example, a drink with no water and a
                    // milk amount gives coffee · milk · strength.
                    append(stringResource(R.string.favorite_coffee_summary, drink.coffeeAmount))
                    drink.waterAmount?.let {
                        append(" · ${stringResource(R.string.favorite_hot_water_summary, it)}")
                    }
                    drink.milkAmount?.let {
                        append(" · ${stringResource(R.string.favorite_milk_summary, it)}")
                    }
                    append(" · ${stringResource(R.string.favorite_strength_summary, concentrationLabel)}")
                }
                // The summary can be up to two lines, more than the title, because it grows with
                // each optional part.
                Text(
                    text = summary,
                    style = MaterialTheme.typography.labelSmall,
                    color = onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // widthIn(min = 76.dp) keeps the button from shrinking below that width when the
            // localized label is short.
            Button(
                onClick = onClick,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = primary,
                    contentColor = onPrimary,
                ),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                modifier = Modifier.widthIn(min = 76.dp),
            ) {
                Text(stringResource(R.string.favorite_make_one))
            }
        }
    }
}
