/*
 * Decides from caller-owned state which choices an unbind needs, and shows a confirmation that
 * collects them. The picked replacement machine and the picked heir are the only local state. Each
 * is checked against the current lists on every recomposition and ignored once it is no longer
 * listed, so refreshed data can invalidate it without clearing it. Confirm is enabled only when no
 * unbind, member check or refresh is running and every required choice is valid. It sends null for
 * any choice that is not required. The dialog never closes itself, and loading, retry and error
 * states only change its text and buttons.
 */
package com.lorvilia.ui.screen.device.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.lorvilia.model.Device
import com.lorvilia.model.DeviceMember
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant

/**
 * Confirms an unbind and gathers what the server needs for it: which machine becomes current when
 * the current one goes (while others remain), and, for an owner leaving members behind, who
 * takes ownership. The force flags ask for a choice the server demanded although the local lists
 * did not call for one. Selections reset whenever resolutionVersion changes, i.e. on each opening.
 */
@Composable
internal fun UnbindDeviceDialog(
    device: Device?,
    otherDevices: List<Device>,
    candidates: List<DeviceMember>,
    isOwner: Boolean,
    isCheckingMembers: Boolean,
    membersError: String?,
    isUnbinding: Boolean,
    isRefreshing: Boolean,
    unbindError: String?,
    forceReplacementSelection: Boolean,
    forceTransferSelection: Boolean,
    replacementRefreshRequired: Boolean,
    resolutionVersion: Int,
    onRefresh: () -> Unit,
    onConfirm: (replacementDeviceId: String?, transferOwnerToUserDeviceId: String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both selections share the same key, so one change of resolutionVersion, for example from 3
    // to 4, sets both back to null together.
    var replacementId by remember(resolutionVersion) { mutableStateOf<String?>(null) }
    var heirId by remember(resolutionVersion) { mutableStateOf<String?>(null) }
    // A null device counts as not current.
    val isCurrent = device?.isCurrent == true
    // A current machine with no others needs no replacement, since there is nothing to switch to.
    // The force flag demands a choice anyway; if otherDevices is empty then, no row can be picked
    // and Confirm stays disabled.
    val needsReplacement = (isCurrent && otherDevices.isNotEmpty()) || forceReplacementSelection
    // Non-owners never need a transfer, even when forced. An owner with no candidates needs one
    // only when forced; Confirm then stays disabled because no heir can be picked.
    val needsTransfer = isOwner && (candidates.isNotEmpty() || forceTransferSelection)
    // A choice made before a refresh counts only while it is still in the refreshed list.
    val replacementGone = replacementId != null && otherDevices.none { it.id == replacementId }
    val heirGone = heirId != null && candidates.none { it.userDeviceId == heirId }
    // takeUnless turns a stale pick into null, so its radio shows unselected and Confirm is
    // blocked. replacementId and heirId keep the old value, which is what drives the warnings
    // below.
    val validReplacement = replacementId.takeUnless { replacementGone }
    val validHeir = heirId.takeUnless { heirGone }
    // Example: the current machine has two others and the user is an owner with candidates. Both
    // choices are then needed, so picking only the replacement leaves Confirm disabled.
    val canConfirm = !isUnbinding && !isCheckingMembers && !isRefreshing &&
        (!needsReplacement || validReplacement != null) &&
        (!needsTransfer || validHeir != null)

    // Back and outside taps are ignored while unbinding, so the dialog stays open until the
    // running request reports back.
    AlertDialog(
        onDismissRequest = { if (!isUnbinding) onDismiss() },
        title = { Text(stringResource(R.string.device_unbind_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = when {
                        // This check must come before the general current case, or a current
                        // machine with no others would get the ordinary current-machine message.
                        isCurrent && otherDevices.isEmpty() -> stringResource(R.string.device_unbind_last_message)
                        isCurrent -> stringResource(R.string.device_unbind_current_message)
                        else -> stringResource(R.string.device_unbind_named_message, device?.name.orEmpty())
                    },
                    color = onSurface,
                )
                // While members are being checked, the spinner replaces the retry prompt, and the
                // transfer section below is hidden as well.
                if (isCheckingMembers) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        Text(stringResource(R.string.device_checking_members), color = onSurfaceVariant)
                    }
                } else if (isOwner && membersError != null) {
                    // The retry prompt is shown only to owners, matching needsTransfer, which is
                    // false for everyone else.
                    Text(stringResource(R.string.device_members_retry_message), color = onSurfaceVariant)
                    // The button is disabled while refreshing, so repeated taps do not call
                    // onRefresh again until isRefreshing clears.
                    TextButton(onClick = onRefresh, enabled = !isRefreshing) {
                        Text(stringResource(R.string.device_refresh_members))
                    }
                }
                if (needsTransfer && !isCheckingMembers) {
                    Text(stringResource(R.string.device_transfer_required), style = MaterialTheme.typography.labelLarge)
                    if (candidates.isEmpty()) {
                        Text(stringResource(R.string.device_no_other_active_members), color = onSurfaceVariant)
                    }
                    // This warning appears with the list; the stale member's radio shows
                    // unselected because validHeir, not heirId, is passed.
                    if (heirGone) {
                        Text(stringResource(R.string.device_members_changed), color = MaterialTheme.colorScheme.error)
                    }
                    MemberChoices(
                        members = candidates,
                        selectedId = validHeir,
                        enabled = !isUnbinding,
                        onSelect = { heirId = it },
                    )
                }
                if (needsReplacement) {
                    Text(stringResource(R.string.device_replacement_title), style = MaterialTheme.typography.labelLarge)
                    Text(stringResource(R.string.device_replacement_required), color = onSurfaceVariant)
                    // The warning also shows when the caller sets replacementRefreshRequired, even
                    // if the local pick is still listed.
                    if (replacementGone || replacementRefreshRequired) {
                        Text(stringResource(R.string.device_replacement_invalid), color = MaterialTheme.colorScheme.error)
                    }
                    otherDevices.forEach { other ->
                        ChoiceRow(
                            label = other.name,
                            selected = other.id == validReplacement,
                            enabled = !isUnbinding,
                            onClick = { replacementId = other.id },
                        )
                    }
                    // The refresh button appears only when the caller asks for it, and its label
                    // switches to the refreshing text while a refresh runs.
                    if (replacementRefreshRequired) {
                        TextButton(onClick = onRefresh, enabled = !isRefreshing) {
                            Text(
                                stringResource(
                                    if (isRefreshing) R.string.device_refreshing_list else R.string.device_refresh_list,
                                ),
                            )
                        }
                    }
                }
                // A failed unbind is shown inside the dialog, so the user can change the choices
                // and confirm again without reopening it.
                unbindError?.let {
                    Text(
                        text = stringResource(R.string.device_unbind_failed_title),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.error,
                    )
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onConfirm(
                        validReplacement.takeIf { needsReplacement },
                        validHeir.takeIf { needsTransfer },
                    )
                },
                enabled = canConfirm,
            ) {
                if (isUnbinding) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    // The confirm label names the ownership transfer whenever one is needed, so
                    // the user sees that confirming does both.
                    Text(
                        text = stringResource(
                            if (needsTransfer) R.string.device_transfer_and_remove else R.string.device_confirm_unbind,
                        ),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isUnbinding) {
                Text(stringResource(R.string.device_cancel))
            }
        },
    )
}
