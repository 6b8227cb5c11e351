/*
 * Checks that BrewConfirmCard's start button follows isActionReady while Cancel stays usable the
 * whole time. The readiness flag is Compose state held outside setContent, so assigning it
 * recomposes the card with a new label and enablement. The confirm and cancel lambdas only bump
 * the counters that the assertions read. The start button is found by its label, and that label
 * itself switches with readiness, so each lookup also proves which state is on screen.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorvilia.model.DrinkOrder
import com.lorvilia.model.DrinkType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BrewConfirmCardTest {

    @get:Rule
    val composeRule = createComposeRule()

    private val order = DrinkOrder(deviceId = "d1", drinkType = DrinkType.LATTE, coffeeAmount = 40, milkAmount = 160)

    @Test
    fun startButtonIsOffUntilTheMachineIsReady() {
        // A mutableStateOf and not a plain var, so the later assignment triggers recomposition
        // instead of leaving the first composition on screen.
        var ready by mutableStateOf(false)
        var confirms = 0
        var cancels = 0
        // The card is taller than the test window, so it scrolls and each button is scrolled to.
        composeRule.setContent {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                BrewConfirmCard(
                    order = order,
                    beanTitle = "Kitchen",
                    baselineRecipe = null,
                    onConfirm = { confirms++ },
                    onCancelRequest = { cancels++ },
                    isActionReady = ready,
                    actionPendingLabelText = if (ready) "Cup is ready, start brewing" else "Checking status…",
                )
            }
        }

        // The click is still dispatched to the disabled button; the zero count shows that
        // onConfirm was not invoked.
        composeRule.onNodeWithText("Checking status…").performScrollTo().assertIsNotEnabled().performClick()
        assertEquals(0, confirms)
        // Cancel stays available while waiting.
        composeRule.onNodeWithText("Cancel").performScrollTo().assertIsEnabled().performClick()
        assertEquals(1, cancels)

        // The compose rule waits for recomposition before the next lookup, so the waiting label is
        // gone and the ready label can be found.
        ready = true
        composeRule.onNodeWithText("Cup is ready, start brewing").performScrollTo().assertIsEnabled().performClick()
        assertEquals(1, confirms)
    }
}
