/*
 * Shows a screen where the user picks a default concentration, temperature and milk preference
 * from rows of filter chips. Each choice is held in state remembered inside PreferenceScreen, and
 * chip clicks write to that state. A Scaffold supplies a top bar with a title and a back button
 * that only calls onNavigateBack. The body is a scrolling column of three sections, each built as
 * a title, a spacer and a chip row. Small private composables draw the titles, the back icon and
 * each chip's label from the enum's labelRes.
 */
package com.lorvilia.ui.screen.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.model.Concentration
import com.lorvilia.model.MilkPreference
import com.lorvilia.model.Temperature
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.SurfaceBright as surfaceBright

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PreferenceScreen(onNavigateBack: () -> Unit) {
    // These starting values are what the chips show as selected when the screen enters
    // composition. remember keeps a choice across recompositions but not after PreferenceScreen
    // leaves the composition, when the state returns to LOW, HOT and NORMAL.
    var concentration by remember { mutableStateOf(Concentration.LOW) }
    var temperature by remember { mutableStateOf(Temperature.HOT) }
    var milkPref by remember { mutableStateOf(MilkPreference.NORMAL) }

    // The Scaffold's padding is applied outside verticalScroll, so the scrolling area begins below
    // the top bar. The 20.dp padding is applied inside the scroll, so it scrolls with the content.
    // The background is drawn before any padding and fills the whole screen.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { PreferenceScreenTitle() },
                navigationIcon = { NavigationIcon(onNavigateBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = surfaceBright
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().appScreenBackground()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
        ) {
            // Default Concentration
            SectionTitle(stringResource(R.string.preferences_default_strength))
            // 8.dp separates each section title from its chips, and 24.dp separates the sections.
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // There is one chip per Concentration entry, in declaration order. Selection is an
                // equality test against the state, so at most one chip is marked. Clicking an
                // already selected chip assigns the same value again, so a choice cannot be
                // cleared.
                Concentration.entries.forEach { c ->
                    FilterChip(
                        selected = concentration == c,
                        onClick = { concentration = c },
                        label = { ConcentrationLabel(c) },
                        shape = RoundedCornerShape(12.dp)
                    )
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Default Temperature
            SectionTitle(stringResource(R.string.preferences_default_temperature))
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The chips come from Temperature.userAdjustableEntries rather than every entry,
                // so only that subset can be picked here. The initial HOT appears selected only if
                // it is in that list.
                Temperature.userAdjustableEntries.forEach { t ->
                    FilterChip(
                        selected = temperature == t,
                        onClick = { temperature = t },
                        label = { TemperatureLabel(t) },
                        shape = RoundedCornerShape(12.dp)
                    )
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Default Milk Preference
            SectionTitle(stringResource(R.string.preferences_milk_drink))
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // This row follows the same one-chip-per-entry, single-selection rule as the
                // concentration row, over every MilkPreference entry.
                MilkPreference.entries.forEach { m ->
                    FilterChip(
                        selected = milkPref == m,
                        onClick = { milkPref = m },
                        label = { MilkPreferenceLabel(m) },
                        shape = RoundedCornerShape(12.dp)
                    )
                }
            }
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    // Section headings use labelMedium in the theme's onSurface colour, keeping all three headings
    // alike.
    Text(
        text = title,
        style = MaterialTheme.typography.labelMedium,
        color = onSurface
    )
}

@Composable
private fun PreferenceScreenTitle() {
    Text(stringResource(R.string.preferences_title), style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun NavigationIcon(onNavigateBack: () -> Unit) {
    // The button does nothing besides invoking the caller's callback, so leaving the screen is
    // handled entirely by the caller.
    IconButton(onClick = onNavigateBack) {
        // The auto-mirrored arrow flips in right-to-left layouts. The content description gives
        // screen readers a label for this icon-only button.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.navigation_back),
        )
    }
}

@Composable
private fun ConcentrationLabel(concentration: Concentration) {
    // The text is resolved from the enum's own labelRes, so a new Concentration entry needs only
    // its labelRes to get a chip label. The same holds for the temperature and milk labels below.
    Text(stringResource(concentration.labelRes))
}

@Composable
private fun TemperatureLabel(temperature: Temperature) {
    Text(stringResource(temperature.labelRes))
}

@Composable
private fun MilkPreferenceLabel(milkPreference: MilkPreference) {
    Text(stringResource(milkPreference.labelRes))
}
