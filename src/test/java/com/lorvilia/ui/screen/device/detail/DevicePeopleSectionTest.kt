/*
 * Renders DevicePeopleSection for three members (an owner, a regular member and a member without a
 * userDeviceId) and checks which actions appear. With management allowed, only Ben gets a Remove
 * button and is the only transfer candidate; the owner and the member without an id get neither.
 * Without management the names still show but no actions do. onRevokeMember receives the member
 * object itself, so the test reads its id.
 */
package com.lorvilia.ui.screen.device.detail

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorvilia.model.DeviceMember
import com.lorvilia.model.DeviceRole
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DevicePeopleSectionTest {
    @get:Rule
    val rule = createComposeRule()

    private val members = listOf(
        DeviceMember(userDeviceId = "ud-1", displayName = "Ada", role = DeviceRole.OWNER),
        DeviceMember(userDeviceId = "ud-2", displayName = "Ben", canReceiveOwnership = true),
        // Without a user-device id the server could not be told whom to act on.
        DeviceMember(userDeviceId = null, displayName = "Cy", canReceiveOwnership = true),
    )

    /**
     * Shared setup; only the manage flag and the revoke callback differ between the tests.
     */
    private fun show(canManageMembers: Boolean, onRevokeMember: (DeviceMember) -> Unit = {}) {
        rule.setContent {
            Column {
                DevicePeopleSection(
                    canManageMembers = canManageMembers,
                    members = members,
                    isMembersLoading = false,
                    membersError = null,
                    onManageMembers = {},
                    revokingMemberIds = emptySet(),
                    onRevokeMember = onRevokeMember,
                )
            }
        }
    }

    @Test
    fun ownerMayRemoveAndHandOverToRegularMembersOnly() {
        var revoked: DeviceMember? = null
        show(canManageMembers = true) { revoked = it }

        // One Remove button for three members: none for the owner and none for Cy.
        rule.onAllNodesWithText("Remove").assertCountEquals(1)
        rule.onNodeWithText("Remove").performClick()
        assertEquals("ud-2", revoked?.userDeviceId)
        rule.onNodeWithText("Transfer ownership").assertExists()
        // transferCandidates is called directly; it leaves out the owner and also Cy, whose id is
        // null although canReceiveOwnership is true.
        assertEquals(listOf("ud-2"), transferCandidates(members).map { it.userDeviceId })
    }

    @Test
    fun memberSeesThePeopleButNoActions() {
        show(canManageMembers = false)

        rule.onNodeWithText("Ben").assertExists()
        rule.onAllNodesWithText("Remove").assertCountEquals(0)
        rule.onNodeWithText("Transfer ownership").assertDoesNotExist()
    }
}
