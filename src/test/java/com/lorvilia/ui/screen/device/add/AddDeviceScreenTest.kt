/*
 * Checks the pair-code field on AddDeviceScreen: non-digits are dropped, input stops at six
 * digits, and the bind button is enabled only for a full code. The fake keystore is installed
 * before the view model is created. Text input appends, so the second entry continues from
 * "12345".
 */
package com.lorvilia.ui.screen.device.add

import android.app.Application
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lorvilia.FakeAndroidKeyStore
import com.lorvilia.viewmodel.AppViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddDeviceScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun pairCodeKeepsSixDigitsAndOnlyAFullCodeBinds() {
        FakeAndroidKeyStore.install()
        val viewModel = AppViewModel(ApplicationProvider.getApplicationContext<Application>(), sessionRefresher = null)
        rule.setContent { AddDeviceScreen(viewModel = viewModel, onBack = {}, onSuccess = {}) }
        val field = rule.onNode(hasSetTextAction())

        field.performTextInput("12a-345")
        // "12a-345" loses the letter and the dash, leaving five digits.
        field.assert(hasText("12345"))
        rule.onNodeWithText("Bind machine").assertIsNotEnabled()

        field.performTextInput("6789")
        // "12345" plus "6789" would make nine digits; only the first six are kept.
        field.assert(hasText("123456"))
        rule.onNodeWithText("Bind machine").assertIsEnabled()
    }
}
