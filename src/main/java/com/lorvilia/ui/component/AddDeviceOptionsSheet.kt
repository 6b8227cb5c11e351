/*
 * Shows a modal bottom sheet with a title, a short explanation and two tappable option cards. One
 * card starts Wi-Fi setup and the other binds a device that is already online.
 * AddDeviceOptionsSheet owns the sheet and passes each card its icon, strings and callback.
 * AddDeviceOption draws one card as a rounded clickable Surface, with an icon tile beside a title
 * and a description. Tapping a card or dismissing the sheet only calls the matching lambda, so
 * whether the sheet stays shown depends on the caller's state.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.PrimaryFixed as primaryFixed
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest

/**
 * The two ways to add a machine: set up a new one's Wi-Fi, or bind one already online by its
 * code. The sheet only reports the choice; callers close it themselves.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddDeviceOptionsSheet(
    onDismiss: () -> Unit,
    onProvisionWifi: () -> Unit,
    onBindExistingDevice: () -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open straight to full height, with no half-open stop.
    // onDismissRequest fires on a scrim tap, a swipe down or Back.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // spacedBy puts 12 dp between each pair of the four children, with none above the first or
        // below the last.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(R.string.device_add_title),
                color = onSurface,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = stringResource(R.string.device_add_sheet_description),
                color = onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            AddDeviceOption(
                icon = Icons.Default.Wifi,
                title = stringResource(R.string.device_setup_wifi_title),
                description = stringResource(R.string.device_setup_wifi_description),
                onClick = onProvisionWifi,
            )
            AddDeviceOption(
                icon = Icons.Default.Link,
                title = stringResource(R.string.device_bind_online_title),
                description = stringResource(R.string.device_bind_online_description),
                onClick = onBindExistingDevice,
            )
        }
    }
}

/**
 * Surface with onClick makes the whole card one click target with a ripple, so the texts inside
 * need no click handling of their own.
 */
@Composable
private fun AddDeviceOption(
    icon: ImageVector,
    title: String,
    description: String,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = surfaceContainerLowest,
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 10 dp of padding around the 24 dp icon makes the tile 44 dp square.
            Surface(shape = RoundedCornerShape(12.dp), color = primaryFixed) {
                // No description is set on the icon because the title beside it names the option,
                // and the clickable card merges its children's text into its own semantics.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(10.dp)
                        .size(24.dp),
                    tint = primary,
                )
            }
            // weight(1f) gives the text column the width left after the tile and the 14 dp gap, so
            // a long description wraps inside the card.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(text = title, color = onSurface, style = MaterialTheme.typography.titleMedium)
                Text(text = description, color = onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
