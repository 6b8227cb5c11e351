/*
 * Shows who shares a machine and provides the dialogs and bottom sheet the device screen opens
 * from that list: a revoke confirmation, an ownership-transfer picker and a plain error dialog.
 * Every value arrives from the caller as a parameter, and every action leaves through a callback,
 * so none of these composables changes data itself. Only the transfer sheet keeps local state,
 * which is the id the user has picked. Revocations in progress are held by the caller as a set of
 * userDeviceIds, and each member row checks that set to show a spinner instead of its remove
 * button. MemberChoices and ChoiceRow build the radio rows that both the transfer sheet and the
 * unbind dialog use.
 */
package com.lorvilia.ui.screen.device.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lorvilia.R
import com.lorvilia.model.DeviceMember
import com.lorvilia.ui.component.InlineNoticeCard
import com.lorvilia.ui.component.InlineNoticeTone
import com.lorvilia.ui.theme.BlueSoft as blueSoft
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary

/** Members who can take the machine over: regular members the server lets receive ownership. */
internal fun transferCandidates(members: List<DeviceMember>): List<DeviceMember> =
    members.filter { !it.role.isOwner && it.canReceiveOwnership && !it.userDeviceId.isNullOrBlank() }

/**
 * Who shares the machine. Only an owner (canManageMembers) gets the remove buttons, and only on
 * members the owner may revoke, and the ownership transfer; everyone else sees the list alone.
 */
@Composable
internal fun DevicePeopleSection(
    canManageMembers: Boolean,
    members: List<DeviceMember>,
    isMembersLoading: Boolean,
    membersError: String?,
    onManageMembers: () -> Unit,
    revokingMemberIds: Set<String>,
    onRevokeMember: (DeviceMember) -> Unit,
) {
    // The title sits outside the card, so it stays visible whatever the card holds: an error, a
    // spinner or the rows.
    SectionTitle(stringResource(R.string.device_members_title))
    DetailCard {
        // The error notice is added above the rows rather than replacing them, so members loaded
        // earlier stay listed beside a later failure.
        membersError?.let {
            InlineNoticeCard(
                title = stringResource(R.string.device_members_unavailable_title),
                message = it,
                tone = InlineNoticeTone.ERROR,
            )
        }
        // The spinner appears only while nothing is known yet; a reload that already has members
        // keeps showing the old rows, so the list does not blank out on each refresh.
        if (isMembersLoading && members.isEmpty()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Text(
                    text = stringResource(R.string.device_checking_members),
                    style = MaterialTheme.typography.bodyMedium,
                    color = onSurfaceVariant,
                )
            }
        }
        // A row counts as revoking when its userDeviceId is in revokingMemberIds, and a null id
        // never matches. The remove button needs both the screen-wide canManageMembers and the
        // member's own isRevocableByOwner.
        members.forEach { member ->
            MemberRow(
                member = member,
                canRevoke = canManageMembers && member.isRevocableByOwner,
                isRevoking = member.userDeviceId in revokingMemberIds,
                onRevoke = { onRevokeMember(member) },
            )
        }
        // The list includes the user, so one entry means nobody else shares the machine.
        if (!isMembersLoading && membersError == null && members.size <= 1) {
            // Because the test is size <= 1, this text also shows for an empty list after a load
            // that succeeded. It stays hidden while loading or on error, so it never contradicts
            // the spinner or the error notice.
            Text(
                text = stringResource(R.string.device_no_other_members),
                style = MaterialTheme.typography.bodyMedium,
                color = onSurfaceVariant,
            )
        }
        // This button only calls onManageMembers; showing TransferOwnershipSheet is left to the
        // caller.
        if (canManageMembers) {
            TextButton(onClick = onManageMembers) {
                Text(stringResource(R.string.device_transfer_ownership), color = primary)
            }
        }
    }
}

/**
 * Lays out one member as avatar, name and role label, then a trailing control that is a spinner, a
 * remove button or nothing.
 */
@Composable
private fun MemberRow(
    member: DeviceMember,
    canRevoke: Boolean,
    isRevoking: Boolean,
    onRevoke: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        MemberAvatar(member.avatarUrl)
        // weight(1f) gives the name column whatever width the avatar and trailing control leave,
        // so the trailing control keeps its place at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(member.displayName, style = MaterialTheme.typography.bodyLarge, color = onSurface)
            // The role label has only two values: the owner label when role.isOwner is true,
            // otherwise the member label.
            Text(
                text = stringResource(
                    if (member.role.isOwner) R.string.device_owner_role else R.string.device_member_role,
                ),
                style = MaterialTheme.typography.bodySmall,
                color = onSurfaceVariant,
            )
        }
        when {
            // isRevoking is tested first, so a member being removed shows the spinner even when
            // canRevoke is true. The remove button therefore cannot be tapped again while its
            // request runs.
            isRevoking -> CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            canRevoke -> TextButton(onClick = onRevoke) {
                Text(stringResource(R.string.device_remove), color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/**
 * Draws a 36 dp circle on blueSoft. A null or blank avatarUrl falls back to the Person icon;
 * otherwise Coil loads the URL, cropped to fill the circle.
 */
@Composable
private fun MemberAvatar(avatarUrl: String?) {
    // The icon and the image share one description, so a screen reader announces the avatar the
    // same way whether or not a picture loaded.
    val description = stringResource(R.string.device_member_avatar)
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(blueSoft),
        contentAlignment = Alignment.Center,
    ) {
        if (avatarUrl.isNullOrBlank()) {
            Icon(Icons.Default.Person, contentDescription = description, tint = primary)
        } else {
            AsyncImage(
                model = avatarUrl,
                contentDescription = description,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(36.dp),
            )
        }
    }
}

/** Asks before a member loses access to the machine. */
@Composable
internal fun RevokeMemberDialog(
    member: DeviceMember,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The dialog never hides itself: Confirm, Cancel and tapping outside only call the callbacks,
    // and the caller must stop composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.device_remove_member_title)) },
        text = { Text(stringResource(R.string.device_remove_member_message, member.displayName)) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(stringResource(R.string.device_confirm_remove), color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.device_cancel)) }
        },
    )
}

/**
 * The owner picks the member who becomes owner; the owner stays on as a regular member. Nothing is
 * preselected, so the transfer needs a deliberate choice.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TransferOwnershipSheet(
    candidates: List<DeviceMember>,
    isTransferring: Boolean,
    onConfirm: (userDeviceId: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The selection is remembered without a key, so it lasts only while the sheet stays in
    // composition. A sheet composed again starts with nothing picked.
    var selectedId by remember { mutableStateOf<String?>(null) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = stringResource(R.string.device_transfer_title),
                style = MaterialTheme.typography.titleLarge,
                color = onSurface,
            )
            Text(
                text = stringResource(R.string.device_transfer_message),
                style = MaterialTheme.typography.bodyMedium,
                color = onSurfaceVariant,
            )
            if (candidates.isEmpty()) {
                Text(
                    text = stringResource(R.string.device_no_transfer_candidates),
                    style = MaterialTheme.typography.bodyMedium,
                    color = onSurface,
                )
            } else {
                Text(
                    text = stringResource(R.string.device_choose_new_owner),
                    style = MaterialTheme.typography.labelLarge,
                    color = onSurfaceVariant,
                )
                // The choices are disabled while isTransferring is true, so the picked member
                // cannot change under a running request.
                MemberChoices(
                    members = candidates,
                    selectedId = selectedId,
                    enabled = !isTransferring,
                    onSelect = { selectedId = it },
                )
            }
            // The button also requires the picked id to still be among the candidates. For
            // example, if "a" was picked and a refresh leaves only "b", the button turns off while
            // selectedId still holds "a", and it stays off until "b" is picked.
            Button(
                onClick = { selectedId?.let(onConfirm) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = selectedId != null && candidates.any { it.userDeviceId == selectedId } && !isTransferring,
                shape = RoundedCornerShape(12.dp),
            ) {
                // The spinner takes the label's place while transferring; the button is disabled
                // then anyway.
                if (isTransferring) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text(stringResource(R.string.device_confirm_transfer))
                }
            }
            // Cancel stays enabled during a transfer; it only reports the dismissal through
            // onDismiss.
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text(stringResource(R.string.device_cancel))
            }
        }
    }
}

/** Radio rows, one per member, keyed by the member's userDeviceId. */
@Composable
internal fun MemberChoices(
    members: List<DeviceMember>,
    selectedId: String?,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    // A row is selected only when the member's id equals selectedId exactly. Tapping a row reports
    // that id through onSelect and changes nothing locally, so the caller must store it and pass
    // it back.
    members.forEach { member ->
        val id = member.userDeviceId.orEmpty()
        ChoiceRow(
            label = member.displayName,
            selected = id == selectedId,
            enabled = enabled,
            onClick = { onSelect(id) },
        )
    }
}

/**
 * The whole row is selectable with the radio role, so a tap anywhere on it selects the option, and
 * accessibility services treat the row as a single radio button.
 */
@Composable
internal fun ChoiceRow(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null so the RadioButton takes no clicks of its own. The row's selectable
        // modifier handles every tap, and there is only one click target.
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Text(
            text = label,
            modifier = Modifier.padding(start = 10.dp),
            style = MaterialTheme.typography.bodyLarge,
            color = onSurface,
        )
    }
}

/** A failure the user should read before going on; OK only closes it. */
@Composable
internal fun ErrorDialog(title: String, message: String, onDismiss: () -> Unit) {
    // Tapping outside and tapping Done both call onDismiss; the dialog offers no other action.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_done)) }
        },
    )
}
