/*
 * Builds the scrollable body of the device detail screen: status, device info and capabilities,
 * members, and a column of quick actions. The caller owns all UI state and passes it in as
 * MutableState holders. Button and row handlers write to that state, or call AppViewModel, instead
 * of showing dialogs or sheets here. The error state that this body reads back is rendered inline
 * as notice cards.
 */
package com.lorvilia.ui.screen.device.detail

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.model.Device
import com.lorvilia.model.DeviceMember
import com.lorvilia.model.DeviceStatus
import com.lorvilia.ui.component.InlineNoticeCard
import com.lorvilia.ui.component.InlineNoticeTone
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.viewmodel.AppViewModel

/**
 * Returns the content lambda rather than drawing directly, so the caller can supply the
 * PaddingValues it receives. The lambda captures the state holders, which is how clicks reach the
 * caller's dialogs.
 */
@Composable
internal fun DeviceDetailContent(
    status: DeviceStatus,
    device: Device?,
    members: List<DeviceMember>,
    deviceId: String,
    appViewModel: AppViewModel,
    context: Context,
    onRename: () -> Unit,
    onProvisionWifi: () -> Unit,
    onClean: () -> Unit,
    onViewHistory: () -> Unit,
    loadingMemberDeviceIds: Set<String>,
    memberErrors: Map<String, String>,
    showTransferSheet: MutableState<Boolean>,
    revokingMemberIds: Set<String>,
    revokeMemberError: MutableState<String?>,
    memberToRevoke: MutableState<DeviceMember?>,
    currentDeviceError: MutableState<String?>,
    unbindError: MutableState<String?>,
    forceReplacementSelection: MutableState<Boolean>,
    forceTransferSelection: MutableState<Boolean>,
    replacementRefreshRequired: MutableState<Boolean>,
    unbindResolutionVersion: MutableIntState,
    awaitingOwnerMemberCheck: MutableState<Boolean>,
    showUnbindDialog: MutableState<Boolean>,
): @Composable (PaddingValues) -> Unit {
    // Modifier order matters: background covers the full area, the outer padding insets scrolling,
    // and the 20dp padding applies inside the scrolled content.
    return { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .appScreenBackground()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // With no device loaded, lastTelemetryAt is passed as null, so status still renders.
            StatusSection(status = status, lastTelemetryAt = device?.lastTelemetryAt)

            // Info and capabilities appear only once a Device is present.
            device?.let {
                DeviceInfoSection(device = it)
                CapabilitySection(it.capabilities)
            }

            // Owner checks use == true, so a null device or role counts as not owner. Loading is a
            // membership test on deviceId, and a missing map entry gives a null error.
            DevicePeopleSection(
                canManageMembers = device?.role?.isOwner == true,
                members = members,
                isMembersLoading = deviceId in loadingMemberDeviceIds,
                membersError = memberErrors[deviceId],
                onManageMembers = {
                    showTransferSheet.value = true
                },
                revokingMemberIds = revokingMemberIds,
                onRevokeMember = {
                    revokeMemberError.value = null
                    memberToRevoke.value = it
                },
            )

            SectionTitle(stringResource(R.string.device_quick_actions))

            // The previous failure is cleared first, so a retry hides the old card until the new
            // result arrives.
            ActionButton(
                text = stringResource(R.string.device_set_current),
                icon = Icons.Default.CheckCircle,
                onClick = {
                    currentDeviceError.value = null
                    appViewModel.setCurrentDevice(deviceId) { result ->
                        result.onFailure {
                            // This runs in a callback outside composition, so Context.getString is
                            // used instead of the composable stringResource.
                            currentDeviceError.value = context.getString(R.string.device_switch_failed)
                        }
                    }
                },
            )
            // The card stays visible as long as the caller's state holds a message.
            currentDeviceError.value?.let {
                InlineNoticeCard(
                    title = stringResource(R.string.device_switch_failed_title),
                    message = it,
                    tone = InlineNoticeTone.ERROR,
                )
            }

            ActionButton(
                text = stringResource(R.string.device_rename),
                icon = Icons.Default.Edit,
                onClick = onRename,
            )

            ActionButton(
                text = stringResource(R.string.device_reconfigure_wifi),
                icon = Icons.Default.Wifi,
                onClick = onProvisionWifi,
            )

            // The rinse and clean buttons both call the same onClean handler.
            ActionButton(
                text = stringResource(R.string.device_rinse_coffee_path),
                icon = Icons.Default.CleaningServices,
                onClick = onClean,
            )

            ActionButton(
                text = stringResource(R.string.device_clean_milk_path),
                icon = Icons.Default.CleaningServices,
                onClick = onClean,
            )

            ActionButton(
                text = stringResource(R.string.device_view_history),
                icon = Icons.Default.History,
                onClick = onViewHistory,
            )

            // Every open resets the unbind flow: errors and forced selections are cleared, and the
            // version counter is bumped. Code keyed on that counter can therefore treat each
            // opening as new, even if the values are unchanged.
            ActionButton(
                text = stringResource(R.string.device_unbind_action),
                icon = Icons.Default.LinkOff,
                onClick = {
                    unbindError.value = null
                    forceReplacementSelection.value = false
                    forceTransferSelection.value = false
                    replacementRefreshRequired.value = false
                    unbindResolutionVersion.intValue += 1
                    awaitingOwnerMemberCheck.value = device?.role?.isOwner == true
                    showUnbindDialog.value = true
                    if (device?.role?.isOwner == true) {
                        // Members are refreshed only for owners, matching
                        // awaitingOwnerMemberCheck. A non-owner therefore never waits on that
                        // check.
                        appViewModel.refreshDeviceMembers(deviceId)
                    }
                },
            )
        }
    }
}
