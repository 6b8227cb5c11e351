/*
 * Assembles the device detail screen from AppViewModel flows plus local dialog state. It collects
 * the device list, the member lists, the error maps and the busy id sets, finds this device by id,
 * and hands most state holders to DeviceDetailContent, which fills the Scaffold body. The dialogs
 * and sheets below read the same holders: each shows while its flag or pending value is set, calls
 * the view model, and routes a failure into error state that opens another dialog. An unbind
 * failure can also force extra choices in the unbind dialog on the next attempt.
 */
package com.lorvilia.ui.screen.device.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.lorvilia.R
import com.lorvilia.model.DeviceMember
import com.lorvilia.network.ApiException
import com.lorvilia.network.userMessageOr
import com.lorvilia.ui.component.CleanSelectorSheet
import com.lorvilia.ui.theme.SurfaceBright as surfaceBright
import com.lorvilia.viewmodel.AppViewModel

/**
 * One machine: its status, info and capabilities, the people who share it, and the actions on it
 * (set current, rename, Wi-Fi, cleaning, history, unbind). Members load on entry; revoke,
 * ownership transfer and unbind run through AppViewModel, whose busy sets drive the spinners.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceDetailScreen(
    deviceId: String,
    viewModel: AppViewModel,
    onBack: () -> Unit,
    onRename: () -> Unit,
    onNavigateToWifiProvisioning: () -> Unit,
    onViewHistory: () -> Unit,
) {
    // Kept for context.getString inside result callbacks, which run outside composition where
    // stringResource cannot be used.
    val context = LocalContext.current
    // Each collectAsState makes this screen recompose when the matching view model flow emits.
    val devices by viewModel.devices.collectAsState()
    val isLoadingDevices by viewModel.isLoadingDevices.collectAsState()
    val deviceMembers by viewModel.deviceMembers.collectAsState()
    // A collection of device ids whose member load is in flight, tested with in below.
    val loadingMemberDeviceIds by viewModel.isLoadingDeviceMembers.collectAsState()
    val memberErrors by viewModel.deviceMembersErrors.collectAsState()
    val revokingMemberIds by viewModel.revokingMemberIds.collectAsState()
    val transferringDeviceIds by viewModel.transferringOwnershipDeviceIds.collectAsState()
    val unbindingDeviceIds by viewModel.unbindingDeviceIds.collectAsState()
    // Null until the list holds this id, for example before the first load or after an unbind; the
    // title then falls back to the generic detail title.
    val device = devices.firstOrNull { it.id == deviceId }
    // Empty when no member list has been stored for this id yet.
    val members = deviceMembers[deviceId].orEmpty()
    // Read after devices, so each device update recomposes with a fresh status.
    val status = viewModel.getDeviceStatus(deviceId)

    // These holders stay MutableState objects rather than delegated vars because they are passed
    // to DeviceDetailContent and the dialogs, which read and write them.
    val showTransferSheet = remember { mutableStateOf(false) }
    val revokeMemberError = remember { mutableStateOf<String?>(null) }
    val memberToRevoke = remember { mutableStateOf<DeviceMember?>(null) }
    val currentDeviceError = remember { mutableStateOf<String?>(null) }
    val unbindError = remember { mutableStateOf<String?>(null) }
    val forceReplacementSelection = remember { mutableStateOf(false) }
    val forceTransferSelection = remember { mutableStateOf(false) }
    // Set when the server asks for a replacement device, and cleared only when a device list
    // refresh succeeds.
    val replacementRefreshRequired = remember { mutableStateOf(false) }
    val unbindResolutionVersion = remember { mutableIntStateOf(0) }
    val awaitingOwnerMemberCheck = remember { mutableStateOf(false) }
    val showUnbindDialog = remember { mutableStateOf(false) }
    // transferError and showCleanSheet are used only in this function, so they use by delegation.
    var transferError by remember { mutableStateOf<String?>(null) }
    var showCleanSheet by remember { mutableStateOf(false) }
    val isMembersLoading = deviceId in loadingMemberDeviceIds

    // Keyed on deviceId, so opening a different machine reloads its members and runtime state; a
    // blank id loads nothing.
    LaunchedEffect(deviceId) {
        if (deviceId.isBlank()) return@LaunchedEffect
        viewModel.refreshDeviceMembers(deviceId)
        viewModel.refreshDeviceRuntimeState(deviceId)
    }
    // The owner's unbind waits for the member load it started, so the choice of heir is made from
    // the current list. Keyed on both, so a load that ends before a frame shows it still clears.
    LaunchedEffect(awaitingOwnerMemberCheck.value, isMembersLoading) {
        if (awaitingOwnerMemberCheck.value && !isMembersLoading) awaitingOwnerMemberCheck.value = false
    }

    // DeviceDetailContent returns the Scaffold's content lambda, which receives the inner padding.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(device?.name ?: stringResource(R.string.device_detail_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.device_back),
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceBright),
            )
        },
        content = DeviceDetailContent(
            status = status,
            device = device,
            members = members,
            deviceId = deviceId,
            appViewModel = viewModel,
            context = context,
            onRename = onRename,
            onProvisionWifi = onNavigateToWifiProvisioning,
            onClean = { showCleanSheet = true },
            onViewHistory = onViewHistory,
            loadingMemberDeviceIds = loadingMemberDeviceIds,
            memberErrors = memberErrors,
            showTransferSheet = showTransferSheet,
            revokingMemberIds = revokingMemberIds,
            revokeMemberError = revokeMemberError,
            memberToRevoke = memberToRevoke,
            currentDeviceError = currentDeviceError,
            unbindError = unbindError,
            forceReplacementSelection = forceReplacementSelection,
            forceTransferSelection = forceTransferSelection,
            replacementRefreshRequired = replacementRefreshRequired,
            unbindResolutionVersion = unbindResolutionVersion,
            awaitingOwnerMemberCheck = awaitingOwnerMemberCheck,
            showUnbindDialog = showUnbindDialog,
        ),
    )

    // Confirming clears memberToRevoke first, so the dialog closes at once; only a failure is
    // handled here, through revokeMemberError.
    memberToRevoke.value?.let { member ->
        RevokeMemberDialog(
            member = member,
            onConfirm = {
                memberToRevoke.value = null
                viewModel.revokeDeviceMember(deviceId, member.userDeviceId.orEmpty()) { result ->
                    result.onFailure {
                        revokeMemberError.value =
                            it.userMessageOr(context.getString(R.string.device_remove_member_failed))
                    }
                }
            },
            onDismiss = { memberToRevoke.value = null },
        )
    }
    // Cleared only by dismissing this dialog; a later failure replaces the message.
    revokeMemberError.value?.let {
        ErrorDialog(
            title = stringResource(R.string.device_remove_member_failed_title),
            message = it,
            onDismiss = { revokeMemberError.value = null },
        )
    }

    if (showTransferSheet.value) {
        // The sheet stays open until the transfer succeeds. A failure keeps it open and sets
        // transferError, whose dialog shows over it. isTransferring comes from the view model's
        // busy id set.
        TransferOwnershipSheet(
            candidates = transferCandidates(members),
            isTransferring = deviceId in transferringDeviceIds,
            onConfirm = { userDeviceId ->
                viewModel.transferDeviceOwnership(deviceId, userDeviceId) { result ->
                    result.onSuccess { showTransferSheet.value = false }
                        .onFailure {
                            transferError = it.userMessageOr(context.getString(R.string.device_transfer_failed))
                        }
                }
            },
            onDismiss = { showTransferSheet.value = false },
        )
    }
    transferError?.let {
        ErrorDialog(
            title = stringResource(R.string.device_transfer_failed_title),
            message = it,
            onDismiss = { transferError = null },
        )
    }

    if (showUnbindDialog.value) {
        // A missing device or role counts as not owner, because isOwner compares against true.
        // isRefreshing is true while either the device list or this device's members are loading.
        // onRefresh clears the last error and reloads both lists, and only a successful device
        // reload lifts replacementRefreshRequired.
        UnbindDeviceDialog(
            device = device,
            otherDevices = devices.filter { it.id != deviceId },
            candidates = transferCandidates(members),
            isOwner = device?.role?.isOwner == true,
            isCheckingMembers = awaitingOwnerMemberCheck.value,
            membersError = memberErrors[deviceId],
            isUnbinding = deviceId in unbindingDeviceIds,
            isRefreshing = isLoadingDevices || isMembersLoading,
            unbindError = unbindError.value,
            forceReplacementSelection = forceReplacementSelection.value,
            forceTransferSelection = forceTransferSelection.value,
            replacementRefreshRequired = replacementRefreshRequired.value,
            resolutionVersion = unbindResolutionVersion.intValue,
            onRefresh = {
                unbindError.value = null
                viewModel.refreshDevicesAsync { result ->
                    result.onSuccess { replacementRefreshRequired.value = false }
                        .onFailure { unbindError.value = context.getString(R.string.device_refresh_list_failed) }
                }
                viewModel.refreshDeviceMembers(deviceId)
            },
            onConfirm = { replacementDeviceId, transferOwnerToUserDeviceId ->
                unbindError.value = null
                viewModel.unbindDevice(
                    deviceId = deviceId,
                    replacementDeviceId = replacementDeviceId,
                    transferOwnerToUserDeviceId = transferOwnerToUserDeviceId,
                ) { result ->
                    result.onSuccess {
                        // The device no longer exists after a successful unbind, so the dialog
                        // closes and the screen navigates back.
                        showUnbindDialog.value = false
                        onBack()
                    }.onFailure { error ->
                        unbindError.value = error.userMessageOr(context.getString(R.string.device_unbind_failed))
                        // The server names the choice it still needs in its error code.
                        val code = (error as? ApiException)?.errorCode.orEmpty()
                        // A code containing both words sets both flags. An error that is not an
                        // ApiException, or has no code, matches neither check and only shows the
                        // message. A replacement error also marks the device list stale until a
                        // refresh succeeds.
                        if ("replacement" in code) {
                            forceReplacementSelection.value = true
                            replacementRefreshRequired.value = true
                        }
                        // Reloads members so that the heir list the dialog now forces is current.
                        if ("transfer" in code) {
                            forceTransferSelection.value = true
                            viewModel.refreshDeviceMembers(deviceId)
                        }
                    }
                }
            },
            onDismiss = { showUnbindDialog.value = false },
        )
    }

    if (showCleanSheet) {
        // No endpoint runs a cleaning program, so a choice only closes the sheet.
        ModalBottomSheet(onDismissRequest = { showCleanSheet = false }) {
            CleanSelectorSheet(
                onSelect = { showCleanSheet = false },
                onDismiss = { showCleanSheet = false },
            )
        }
    }
}
