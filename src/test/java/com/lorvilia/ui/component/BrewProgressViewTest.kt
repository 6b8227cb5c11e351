/*
 * Drives BrewProgressView with a BrewProgress held in Compose state, then swaps it for a copy that
 * reports the second step as active. Before any report, the header shows the waiting text and
 * "Extract" appears only once, from the rail. Once hasReportedProgress is set and currentStepIndex
 * points at the espresso step, the waiting text disappears and a second "Extract" node appears.
 * Nodes are matched by their rendered English text.
 */
package com.lorvilia.ui.component

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorvilia.R
import com.lorvilia.localization.uiText
import com.lorvilia.model.BrewProgress
import com.lorvilia.model.BrewStep
import com.lorvilia.model.DrinkOrder
import com.lorvilia.model.DrinkType
import com.lorvilia.model.StepStatus
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BrewProgressViewTest {

    @get:Rule
    val composeRule = createComposeRule()

    @Test
    fun railHeaderWaitsThenFollowsTheReportedStep() {
        // Each step carries an action key next to its localized title; the copy below changes only
        // statuses, so the actions stay in plan order.
        val steps = listOf(
            BrewStep(uiText(R.string.brew_step_grind_beans), action = "grind_beans"),
            BrewStep(uiText(R.string.brew_step_brew_espresso), action = "brew_espresso"),
            BrewStep(uiText(R.string.brew_step_eject_grounds), action = "eject_grounds"),
        )
        val order = DrinkOrder(deviceId = "d1", drinkType = DrinkType.ESPRESSO, coffeeAmount = 40)
        var progress by mutableStateOf(BrewProgress(order = order, steps = steps))
        composeRule.setContent { BrewProgressView(progress = progress) }

        composeRule.onNodeWithText("Making your Espresso").assertExists()
        composeRule.onNodeWithText("Waiting to start").assertExists()
        // Only the rail's own node carries the short label while nothing is reported.
        composeRule.onAllNodesWithText("Extract").assertCountEquals(1)

        // Statuses, currentStepIndex and hasReportedProgress are changed together, as a real
        // report would change them.
        progress = progress.copy(
            steps = listOf(
                steps[0].copy(status = StepStatus.DONE),
                steps[1].copy(status = StepStatus.ACTIVE),
                steps[2],
            ),
            currentStepIndex = 1,
            hasReportedProgress = true,
        )
        composeRule.onNodeWithText("Waiting to start").assertDoesNotExist()
        // Two nodes now: the rail's label, plus the header's label for index 1, the espresso step.
        composeRule.onAllNodesWithText("Extract").assertCountEquals(2)
    }
}
