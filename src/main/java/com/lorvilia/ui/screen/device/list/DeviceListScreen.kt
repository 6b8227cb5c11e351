/*
 * Renders the device list tab from four flows on AppViewModel and picks one of four views: a
 * spinner, a load-failure state with retry, a first-device empty state, or the list split into the
 * current device and all others. On first composition it asks the view model to refresh devices if
 * they are stale. Tapping a row reports that device's id upward. The header add button and the
 * empty-state button both open AddDeviceOptionsSheet, and each of its two choices closes the sheet
 * before calling the matching navigation callback. Private composables build the section label,
 * the card container and the status text, while MachineListRow is internal and so is visible
 * within the module.
 */
package com.lorvilia.ui.screen.device.list

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CoffeeMaker
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.localization.asString
import com.lorvilia.model.Device
import com.lorvilia.model.statusSubtitle
import com.lorvilia.ui.component.AddDeviceOptionsSheet
import com.lorvilia.ui.component.InlineNoticeCard
import com.lorvilia.ui.component.InlineNoticeTone
import com.lorvilia.ui.component.MainTabHeader
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.ui.theme.BlueSoft as blueSoft
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Outline as outline
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.SurfaceContainerHigh as surfaceContainerHigh
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest
import com.lorvilia.viewmodel.AppViewModel

@Composable
fun DeviceListScreen(
    appViewModel: AppViewModel,
    onDeviceClick: (String) -> Unit,
    onAddDevice: () -> Unit,
    onProvisionWifi: () -> Unit
) {
    // Each collectAsState read recomposes the screen whenever its flow emits, so the branch chosen
    // below always follows the latest combination of these four values.
    val devices by appViewModel.devices.collectAsState()
    val hasResolvedDevices by appViewModel.hasResolvedDevices.collectAsState()
    val isLoadingDevices by appViewModel.isLoadingDevices.collectAsState()
    val deviceSyncError by appViewModel.deviceSyncError.collectAsState()
    // rememberSaveable keeps the sheet's open state through configuration changes and saved-state
    // restoration, not just across recompositions.
    var showSheet by rememberSaveable { mutableStateOf(false) }

    // Keying on Unit makes this run once each time the screen enters composition, not on every
    // recomposition. The 2000L threshold is interpreted by refreshDevicesIfStale.
    LaunchedEffect(Unit) {
        appViewModel.refreshDevicesIfStale(2000L)
    }

    Column(modifier = Modifier.fillMaxSize().appScreenBackground()) {
        MainTabHeader(
            title = stringResource(R.string.devices),
            icon = Icons.Default.CoffeeMaker
        ) {
            // The add action appears only after devices have been resolved at least once or some
            // devices are already held. During the very first load, or after it fails with nothing
            // held, the header has no add button and the body supplies the spinner or retry
            // instead. While a load is running, the button is shown but disabled.
            if (hasResolvedDevices || devices.isNotEmpty()) {
                IconButton(
                    onClick = { showSheet = true },
                    enabled = !isLoadingDevices
                ) {
                    Icon(Icons.Default.Add, contentDescription = null)
                }
            }
        }

        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // The error notice sits above whichever branch follows. A list that is already shown
            // can therefore appear together with a delayed-status warning.
            deviceSyncError?.let { error ->
                InlineNoticeCard(
                    title = stringResource(R.string.device_status_delayed_title),
                    message = error,
                    tone = InlineNoticeTone.ERROR
                )
            }

            when {
                // The when branches are checked top to bottom, so their order matters. With
                // nothing resolved and no devices, a running load shows the spinner. If no load is
                // running, the next branch shows the unavailable state. If devices are resolved
                // but the list is empty, the first-device prompt appears. Any non-empty list
                // reaches the else branch, even if it has not been resolved yet.
                !hasResolvedDevices && devices.isEmpty() && isLoadingDevices -> {
                    Box(
                        modifier = Modifier.fillMaxWidth().height(96.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = primary)
                    }
                }

                !hasResolvedDevices && devices.isEmpty() -> {
                    DeviceListUnavailableState(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 44.dp),
                        onRefresh = { appViewModel.refreshDevicesAsync() }
                    )
                }

                devices.isEmpty() -> {
                    FirstDeviceEmptyState(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 44.dp),
                        onAdd = { showSheet = true }
                    )
                }

                else -> {
                    // The first device flagged isCurrent wins, and the first device in the list is
                    // the fallback. For [A, B(current), C] the current device is B and the others
                    // are [A, C]. With no flag set, the current device is A and the others are [B,
                    // C]. first() cannot throw here because this branch is reached only with a
                    // non-empty list.
                    val currentDevice = devices.firstOrNull { it.isCurrent } ?: devices.first()
                    // Filtering by id means every entry sharing the current device's id is left
                    // out. A second device flagged isCurrent with a different id is listed under
                    // the other section as a plain row.
                    val otherDevices = devices.filterNot { it.id == currentDevice.id }
                    MachineSection(title = stringResource(R.string.device_current_section)) {
                        MachineListContainer(highlighted = true) {
                            MachineListRow(
                                device = currentDevice,
                                isCurrent = true,
                                onClick = { onDeviceClick(currentDevice.id) }
                            )
                        }
                    }

                    // With exactly one device, only the current section is drawn.
                    if (otherDevices.isNotEmpty()) {
                        MachineSection(title = stringResource(R.string.device_other_section)) {
                            MachineListContainer {
                                otherDevices.forEach { device ->
                                    MachineListRow(
                                        device = device,
                                        onClick = { onDeviceClick(device.id) }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The sheet is declared outside the Column, so it overlays the whole screen. Each choice
    // clears showSheet before navigating; otherwise the saved true value would reopen the sheet
    // when the user comes back.
    if (showSheet) {
        AddDeviceOptionsSheet(
            onDismiss = { showSheet = false },
            onProvisionWifi = {
                showSheet = false
                onProvisionWifi()
            },
            onBindExistingDevice = {
                showSheet = false
                onAddDevice()
            }
        )
    }
}

/**
 * Used only when devices were never resolved and none are held. Retry calls refreshDevicesAsync;
 * once isLoadingDevices turns true, the spinner branch replaces this view.
 */
@Composable
private fun DeviceListUnavailableState(
    modifier: Modifier = Modifier,
    onRefresh: () -> Unit
) {
    Column(
        modifier = modifier.padding(horizontal = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Icon(
            imageVector = Icons.Default.CoffeeMaker,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = primary.copy(alpha = 0.35f)
        )
        Text(
            text = stringResource(R.string.device_load_failed_title),
            style = MaterialTheme.typography.headlineSmall,
            color = onSurface
        )
        Text(
            text = stringResource(R.string.device_load_failed_message),
            style = MaterialTheme.typography.bodyMedium,
            color = onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        Button(onClick = onRefresh) {
            Text(text = stringResource(R.string.retry))
        }
    }
}

/**
 * onAdd opens the same options sheet as the header button, so both entry points lead to the same
 * two flows.
 */
@Composable
private fun FirstDeviceEmptyState(
    modifier: Modifier = Modifier,
    onAdd: () -> Unit
) {
    Column(
        modifier = modifier.padding(horizontal = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Box(
            modifier = Modifier
                .size(88.dp)
                .clip(CircleShape)
                .background(blueSoft),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.CoffeeMaker,
                contentDescription = null,
                modifier = Modifier.size(42.dp),
                tint = primary
            )
        }
        Text(
            text = stringResource(R.string.device_empty_title),
            style = MaterialTheme.typography.headlineSmall,
            color = onSurface
        )
        Text(
            text = stringResource(R.string.device_empty_message),
            style = MaterialTheme.typography.bodyMedium,
            color = onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        Button(onClick = onAdd) {
            Text(text = stringResource(R.string.add_device))
        }
    }
}

/**
 * Stacks a small label above its content with an 8dp gap. Each caller passes exactly one container
 * as the content.
 */
@Composable
private fun MachineSection(
    title: String,
    content: @Composable () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.labelLarge,
            color = onSurfaceVariant
        )
        content()
    }
}

/**
 * A rounded card whose content runs in ColumnScope, so rows passed in stack vertically with no
 * separators. highlighted adds a faint primary-tinted border, which only the current-device card
 * uses.
 */
@Composable
private fun MachineListContainer(
    highlighted: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        shape = RoundedCornerShape(18.dp),
        color = surfaceContainerLowest,
        shadowElevation = 1.dp,
        border = if (highlighted) BorderStroke(1.dp, primary.copy(alpha = 0.18f)) else null
    ) {
        Column(content = content)
    }
}

/**
 * clickable comes before padding in the modifier chain, so the touch target and ripple cover the
 * padded area as well as the content. isCurrent switches the icon background and adds the badge.
 */
@Composable
internal fun MachineListRow(
    device: Device,
    isCurrent: Boolean = false,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(if (isCurrent) blueSoft else surfaceContainerHigh),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Default.CoffeeMaker,
                null,
                modifier = Modifier.size(21.dp),
                tint = primary
            )
        }
        // weight(1f) gives the text column all width left after the icon, badge and chevron. Long
        // names and statuses are therefore ellipsized to one line instead of pushing the trailing
        // icons off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                device.name,
                style = MaterialTheme.typography.titleMedium,
                color = onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = managementStatusText(device),
                style = MaterialTheme.typography.bodySmall,
                color = onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // The badge is drawn only for the current device; the chevron below is drawn for every
        // row.
        if (isCurrent) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = stringResource(R.string.device_current_badge),
                    style = MaterialTheme.typography.labelSmall,
                    color = primary
                )
                Icon(
                    Icons.Default.Check,
                    null,
                    modifier = Modifier.size(16.dp),
                    tint = primary
                )
            }
        }
        Icon(
            Icons.Default.ChevronRight,
            null,
            modifier = Modifier.size(20.dp),
            tint = outline
        )
    }
}

@Composable
private fun managementStatusText(device: Device): String {
    return when {
        !device.online -> stringResource(R.string.device_offline_summary)
        device.isReadyForBrew -> stringResource(R.string.device_online_ready_summary)
        else -> device.statusSubtitle().asString()
    }
}
