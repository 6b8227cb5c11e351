/*
 * Lets the user toggle voice input and voice replies and pick a reply length. All three choices
 * sit in remembered state seeded from a freshly built UserPreferences. The switches and chips
 * write straight into that state, and the chip row is enabled only while voice replies are on.
 * Leaving the screen is delegated to onBack.
 */
package com.lorvilia.ui.screen.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import com.lorvilia.model.UserPreferences
import com.lorvilia.model.VoiceOutputStyle
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OutlineVariant as outlineVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.SurfaceBright as surfaceBright
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest

/**
 * Voice input, voice replies and their length. Like the notification and preference screens, the
 * choices start from UserPreferences' defaults and live only while the screen is shown: nothing
 * stores or sends them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpeechSettingsScreen(onBack: () -> Unit) {
    // Built once through remember, so the defaults are read only when the screen first composes.
    val defaults = remember { UserPreferences() }
    // remember, not rememberSaveable, so a configuration change that recreates the activity
    // returns these values to the defaults.
    var voiceInputEnabled by remember { mutableStateOf(defaults.voiceInputEnabled) }
    var voiceOutputEnabled by remember { mutableStateOf(defaults.voiceOutputEnabled) }
    var voiceOutputStyle by remember { mutableStateOf(defaults.voiceOutputStyle) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.speech_settings_title), style = MaterialTheme.typography.titleMedium) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.navigation_back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceBright),
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .appScreenBackground()
                .padding(innerPadding)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = surfaceContainerLowest,
                shadowElevation = 2.dp,
            ) {
                Column {
                    // Each switch's callback assigns the new value to its own state, which
                    // recomposes the switch in its new position.
                    SpeechSwitch(stringResource(R.string.speech_input), voiceInputEnabled) { voiceInputEnabled = it }
                    HorizontalDivider(color = outlineVariant.copy(alpha = 0.3f))
                    SpeechSwitch(stringResource(R.string.speech_output), voiceOutputEnabled) { voiceOutputEnabled = it }
                }
            }
            // The reply length only matters while replies are spoken.
            Text(
                text = stringResource(R.string.speech_output_style),
                style = MaterialTheme.typography.labelMedium,
                color = onSurface,
            )
            // One chip per VoiceOutputStyle constant, in declaration order. Only the chip equal to
            // the current style is marked selected, so exactly one chip is selected at any time.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Disabling voice output only disables the chips; the chosen style is kept and
                // returns when output is turned back on.
                VoiceOutputStyle.entries.forEach { style ->
                    FilterChip(
                        selected = voiceOutputStyle == style,
                        onClick = { voiceOutputStyle = style },
                        enabled = voiceOutputEnabled,
                        label = {
                            Text(
                                stringResource(
                                    when (style) {
                                        // The when has no else branch, so a new VoiceOutputStyle
                                        // constant will not compile until it gets a label here.
                                        VoiceOutputStyle.SHORT -> R.string.speech_style_brief
                                        VoiceOutputStyle.DETAILED -> R.string.speech_style_detailed
                                    },
                                ),
                            )
                        },
                        shape = RoundedCornerShape(12.dp),
                    )
                }
            }
        }
    }
}

/**
 * Puts a label and a switch at opposite ends of one row. Only the switch responds to taps; the row
 * itself is not clickable.
 */
@Composable
private fun SpeechSwitch(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = onSurface, style = MaterialTheme.typography.labelMedium)
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedTrackColor = primary),
        )
    }
}
