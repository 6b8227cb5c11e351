/*
 * Checks the language handling of the legal screens with Compose under Robolectric. The terms
 * document shows English by default and switches to Chinese through its in-screen 中文 control.
 * Under a zh resource qualifier, the privacy center lists its four documents in Chinese and
 * reports which one was tapped.
 */
package com.lorvilia.ui.screen.legal

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorvilia.legal.LegalDocumentType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LegalScreensTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun documentFollowsTheAppLanguageAndSwitches() {
        rule.setContent { LegalDocumentScreen(documentType = LegalDocumentType.TERMS, onBack = {}) }
        rule.onNodeWithText("Terms of Service").assertExists()

        rule.onNodeWithText("中文").performClick()
        rule.onNodeWithText("用户服务协议").assertExists()
        // The English title must be gone, not merely joined by the Chinese one.
        rule.onNodeWithText("Terms of Service").assertDoesNotExist()
    }

    @Test
    @Config(qualifiers = "zh")
    fun chineseAppListsAndOpensTheChineseDocuments() {
        // Holds the type passed to onOpenDocument and stays null unless an entry is clicked.
        var opened: LegalDocumentType? = null
        rule.setContent { PrivacyCenterScreen(onOpenDocument = { opened = it }, onBack = {}) }
        listOf("用户服务协议", "隐私政策", "EEA / 英国隐私补充", "美国州隐私补充").forEach {
            rule.onNodeWithText(it).assertExists()
        }
        rule.onNodeWithText("美国州隐私补充").performClick()
        assertEquals(LegalDocumentType.US_PRIVACY, opened)
    }
}
