/*
 * Shows an edit form for one favourite, found by drinkId in MockDrinks, the list read through the
 * context's resources. Each editable field is local remembered state, seeded from that drink and
 * reset when drinkId changes. Nothing feeds the edited values anywhere else. EditRow gives each
 * control a label above it, AmountStepper changes millilitre amounts in steps, and the generic
 * ChoiceRow shows enum options as single-select chips. Both Save and the back arrow only call
 * onNavigateBack.
 */
package com.lorvilia.ui.screen.favorites

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorvilia.R
import com.lorvilia.data.MockDrinks
import com.lorvilia.model.Concentration
import com.lorvilia.model.FoamLevel
import com.lorvilia.model.Temperature
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.ui.theme.OnPrimary as onPrimary
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.SurfaceBright as surfaceBright

/**
 * Edits the favourite with drinkId from MockDrinks, the favourites' only source. There is no store
 * for favourites, so Save goes back without keeping the changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DrinkEditScreen(
    onNavigateBack: () -> Unit,
    drinkId: Long,
) {
    val context = LocalContext.current
    // The lookup is keyed on drinkId, so it runs once per id rather than on every recomposition.
    // firstOrNull turns an unknown id into null instead of throwing.
    val drink = remember(drinkId) { MockDrinks.favorites(context.resources).firstOrNull { it.id == drinkId } }
    // Keyed on drinkId, so another drink starts from its own values.
    var name by remember(drinkId) { mutableStateOf(drink?.name.orEmpty()) }
    // The fallbacks 0, MEDIUM and HOT apply only when drink is null, and in that case the form is
    // never shown.
    var coffeeAmount by remember(drinkId) { mutableStateOf(drink?.coffeeAmount ?: 0) }
    var waterAmount by remember(drinkId) { mutableStateOf(drink?.waterAmount) }
    var milkAmount by remember(drinkId) { mutableStateOf(drink?.milkAmount) }
    // Foam works like water and milk: a null value means the drink has none, and its chips are
    // hidden.
    var milkFoam by remember(drinkId) { mutableStateOf(drink?.milkFoam) }
    var concentration by remember(drinkId) { mutableStateOf(drink?.concentration ?: Concentration.MEDIUM) }
    var temperature by remember(drinkId) { mutableStateOf(drink?.temperature ?: Temperature.HOT) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.favorite_edit_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.navigation_back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceBright),
            )
        },
    ) { paddingValues ->
        // Like the detail screen, an unknown id leaves only the top bar.
        if (drink == null) return@Scaffold
        // The background is applied before the Scaffold padding, so it fills the area behind the
        // top bar's inset. The 20 dp padding comes after verticalScroll, so it scrolls with the
        // content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .appScreenBackground()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.favorite_name)) },
                placeholder = { Text(stringResource(R.string.favorite_default_name)) },
                singleLine = true,
            )
            // The drink type is read-only text, not a control, so the type cannot be changed here.
            EditRow(label = stringResource(R.string.favorite_drink_type)) {
                Text(stringResource(drink.drinkType.labelRes), color = onSurface, style = MaterialTheme.typography.bodyLarge)
            }
            AmountStepper(stringResource(R.string.favorite_coffee_amount), coffeeAmount) { coffeeAmount = it }
            // Water and milk can be changed only on drinks that have them.
            waterAmount?.let { amount ->
                AmountStepper(stringResource(R.string.favorite_hot_water_amount), amount) { waterAmount = it }
            }
            milkAmount?.let { amount ->
                AmountStepper(stringResource(R.string.favorite_milk_amount), amount) { milkAmount = it }
            }
            milkFoam?.let { foam ->
                ChoiceRow(stringResource(R.string.favorite_foam), FoamLevel.entries, foam, { it.labelRes }) { milkFoam = it }
            }
            // Strength offers every Concentration entry, while temperature below offers only
            // userAdjustableEntries. If the drink's temperature is not among those, no temperature
            // chip shows as selected.
            ChoiceRow(stringResource(R.string.favorite_strength), Concentration.entries, concentration, { it.labelRes }) {
                concentration = it
            }
            ChoiceRow(
                stringResource(R.string.favorite_temperature),
                Temperature.userAdjustableEntries,
                temperature,
                { it.labelRes },
            ) { temperature = it }
            // Save calls the same onNavigateBack as the back arrow.
            Button(
                onClick = onNavigateBack,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = onPrimary),
            ) {
                Text(stringResource(R.string.favorite_save))
            }
        }
    }
}

/**
 * Stacks a label above any control, 6 dp apart, so every field on the form shares the same layout.
 */
@Composable
private fun EditRow(
    label: String,
    content: @Composable () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        content()
    }
}

/**
 * Steps an amount by 10 ml, never below 0.
 */
@Composable
private fun AmountStepper(
    label: String,
    value: Int,
    onChange: (Int) -> Unit,
) {
    EditRow(label = label) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The lower bound is clamped: 5 ml steps down to 0 rather than -5, and 30 steps down
            // to 20. Increasing adds 10 with no cap in this code.
            IconButton(onClick = { onChange((value - 10).coerceAtLeast(0)) }) {
                Icon(Icons.Default.Remove, contentDescription = stringResource(R.string.favorite_decrease))
            }
            // The amount is passed as a string into the millilitre format resource.
            Text(
                stringResource(R.string.common_volume_ml, value.toString()),
                color = onSurface,
                style = MaterialTheme.typography.bodyLarge,
            )
            IconButton(onClick = { onChange(value + 10) }) {
                Icon(Icons.Default.Add, contentDescription = stringResource(R.string.favorite_increase))
            }
        }
    }
}

/**
 * Draws one FilterChip per option, and the chip whose option equals selected with == is marked. A
 * tap only reports the option through onSelect, and the caller updates its state so the mark
 * moves.
 */
@Composable
private fun <T> ChoiceRow(
    label: String,
    options: List<T>,
    selected: T,
    labelRes: (T) -> Int,
    onSelect: (T) -> Unit,
) {
    EditRow(label = label) {
        // The chips share a single row without scrolling.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options.forEach { option ->
                FilterChip(
                    selected = option == selected,
                    onClick = { onSelect(option) },
                    label = { Text(stringResource(labelRes(option))) },
                )
            }
        }
    }
}
