/*
 * Renders a notification settings screen with six on/off toggles inside one card, below a top bar
 * that has a back button. Each toggle's value lives in its own remembered state in
 * NotificationSettingsScreen and starts as true. NotificationSwitch only shows the value it is
 * given and reports taps through its callback, which writes that state and triggers recomposition.
 * Nothing here reads or stores the values elsewhere. Going back is left entirely to the caller's
 * onNavigateBack.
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
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OutlineVariant as outlineVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.SurfaceBright as surfaceBright
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationSettingsScreen(
    onNavigateBack: () -> Unit
) {
    // Because these flags use remember, they survive recomposition but go back to true whenever
    // the screen leaves composition or the configuration changes.
    var brewComplete by remember { mutableStateOf(true) }
    var deviceOffline by remember { mutableStateOf(true) }
    var lowWater by remember { mutableStateOf(true) }
    var lowBeans by remember { mutableStateOf(true) }
    var cleanReminder by remember { mutableStateOf(true) }
    var wasteBin by remember { mutableStateOf(true) }

    // Scaffold hands its content innerPadding, which keeps the content clear of the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.screen_notifications), style = MaterialTheme.typography.titleMedium) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // The content description gives screen readers a label for the icon-only
                        // back button.
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.nav_back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = surfaceBright
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .appScreenBackground()
                .padding(innerPadding)
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The modifier from appScreenBackground comes before both paddings in the chain, so it
            // covers the full screen area. This card sits inside the area left after innerPadding
            // and then a further 20dp.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = surfaceContainerLowest,
                shadowElevation = 2.dp
            ) {
                // Rows and dividers alternate, so six switches get five dividers and none follows
                // the last row. Each divider uses outlineVariant at 30% alpha.
                Column {
                    // Each callback writes the new value straight into its own state variable. The
                    // call order here fixes the top-to-bottom order of the toggles.
                    NotificationSwitch(stringResource(R.string.notification_brew_complete), brewComplete) { brewComplete = it }
                    HorizontalDivider(color = outlineVariant.copy(alpha = 0.3f))
                    NotificationSwitch(stringResource(R.string.notification_machine_offline), deviceOffline) { deviceOffline = it }
                    HorizontalDivider(color = outlineVariant.copy(alpha = 0.3f))
                    NotificationSwitch(stringResource(R.string.notification_low_water), lowWater) { lowWater = it }
                    HorizontalDivider(color = outlineVariant.copy(alpha = 0.3f))
                    NotificationSwitch(stringResource(R.string.notification_low_beans), lowBeans) { lowBeans = it }
                    HorizontalDivider(color = outlineVariant.copy(alpha = 0.3f))
                    NotificationSwitch(stringResource(R.string.notification_cleaning), cleanReminder) { cleanReminder = it }
                    HorizontalDivider(color = outlineVariant.copy(alpha = 0.3f))
                    NotificationSwitch(stringResource(R.string.notification_grounds_bin), wasteBin) { wasteBin = it }
                }
            }
        }
    }
}

/**
 * The switch is stateless: it only moves if the caller feeds the new value back in as checked.
 */
@Composable
private fun NotificationSwitch(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // SpaceBetween puts the label at the start and the switch at the end. Alignment.Top lines up
    // their top edges instead of centring them vertically.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(text, color = onSurface, style = MaterialTheme.typography.labelMedium)
        // Only the checked track colour is overridden, to primary. All other switch colours come
        // from SwitchDefaults.
        Switch(
            checked = checked, 
            onCheckedChange = onCheckedChange, 
            colors = SwitchDefaults.colors(checkedTrackColor = primary)
        )
    }
}
