/*
 * Covers the jobs of a signed-in user whose kitchen machine is bound and current. These include
 * the tabs, the home recommendation, changing beans by search, barcode and camera, brewing,
 * stopping a brew, favourites, text and voice chat, chat history and brew records. UI steps go
 * through AppRule, and results are checked on the server through the repository, using the machine
 * id kept in kitchen. The voice test gives ShadowAudioRecord a generated PCM clip. tearDown clears
 * that source so later tests do not read it.
 */
package com.lorvilia.jobs

import android.Manifest
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.lorvilia.R
import com.lorvilia.network.BrewRequest
import com.lorvilia.ui.component.ShadowProcessCameraProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Signed in, the kitchen espresso (Santos beans in it) bound and current. */
@RunWith(RobolectricTestRunner::class)
class SignedInJobsTest {
    @get:Rule
    val app = AppRule()

    /**
     * The kitchen machine's id on the server, used for every repository call in this class.
     */
    private val kitchen = "lv-espresso-01"

    private fun brews() = runBlocking { app.repository.listRecentBrews(kitchen) }

    private fun home() = app.node(app.string(R.string.home_brew_recommended))

    /**
     * Types into the last editable field in the tree.
     */
    private fun type(text: String) = app.compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(text)

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    @Test
    fun bottomTabsOpenEachScreenAroundTheTalkButton() {
        home()
        app.node(app.string(R.string.chat_record))
        app.tab(R.string.chat)
        app.node(app.string(R.string.chat_input_placeholder))
        app.tab(R.string.beans)
        app.node(app.string(R.string.beans_title))
        app.tab(R.string.profile)
        app.node(app.string(R.string.profile_logout))
        app.tab(R.string.home)
        home()
    }

    @Test
    fun homeShowsTheMachineTheRecommendationAndTheBeanDetails() {
        app.node(app.string(R.string.home_badge_ready))
        app.node(app.string(R.string.home_recommendation_title, "Santos Natural"))
        app.tap("Santos Natural")
        app.node(app.string(R.string.beans_metric_acidity))
    }

    @Test
    fun beansChangeByTextAndBarcodeSearchAndSaveToTheMachine() {
        app.tab(R.string.beans)
        app.node(app.string(R.string.beans_used_in, "Kitchen espresso"))
        app.tap(app.string(R.string.home_action_change_bean))
        // The search field is found by matching its text against the search content-description
        // string.
        app.compose.onNode(hasSetTextAction() and hasText(app.string(R.string.search_bag_cd))).performTextInput("yirga")
        app.tap(app.string(R.string.action_search))
        app.node("Yirgacheffe Kochere")
        app.tap(app.string(R.string.beans_enter_manually))
        app.node(app.string(R.string.barcode))
        app.compose.onNode(hasSetTextAction() and hasText(app.string(R.string.barcode))).performTextInput("6901234567915")
        // The search button is the node whose content description is that same string.
        app.tap(app.compose.onNode(hasContentDescription(app.string(R.string.search_bag_cd))))
        app.tap("Huila Pink Bourbon")
        app.tap(app.string(R.string.beans_save))
        // Waits until the server stores the chosen bean for the machine.
        app.until { runBlocking { app.repository.getDeviceBean(kitchen) }?.beanCatalogId == "bean-huila" }
    }

    @Test
    fun beansScanABagsBarcodeWithTheCameraAndSaveTheBeanToTheMachine() {
        shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA)
        // Set before the scanner opens, so the camera reports this barcode once scanning starts.
        ShadowProcessCameraProvider.pointAt("6901234567922")
        app.tab(R.string.beans)
        app.tap(app.string(R.string.home_action_change_bean))
        app.tap(app.string(R.string.beans_scan_title))
        app.tap("Sumatra Mandheling")
        app.tap(app.string(R.string.beans_save))
        app.until { runBlocking { app.repository.getDeviceBean(kitchen) }?.beanCatalogId == "bean-mandheling" }
    }

    @Test
    fun brewTheRecommendedRecipeThenGiveFeedback() {
        app.tap(app.string(R.string.home_brew_recommended))
        app.tap(app.string(R.string.brew_start_with_cup))
        app.node(app.string(R.string.brew_feedback_question))
        app.tap(app.string(R.string.taste_sour))
        // Feedback is done once the server marks the brew's tuning as applied. single() also
        // checks that exactly one brew was recorded.
        app.until { brews().firstOrNull()?.tuningStatus == "applied" }
        assertEquals("completed", brews().single().status)
    }

    @Test
    fun favouritesOpenADrinkEditItAndBrewOne() {
        app.tap(app.string(R.string.home_action_usual_drinks))
        app.tap(app.string(R.string.favorite_edit))
        app.tap(app.string(R.string.favorite_espresso))
        app.tap(app.string(R.string.favorite_edit))
        app.node(app.string(R.string.favorite_edit_title))
        app.tap(app.string(R.string.favorite_save))
        app.tap(app.string(R.string.favorite_make_one))
        app.tap(app.string(R.string.brew_start_with_cup))
        // Making one from the edited favourite brews its recipe, which the server records on the
        // newest brew.
        app.until { brews().firstOrNull()?.recipeKey == "santos-espresso" }
    }

    @Test
    fun stopABrew() {
        app.tap(app.string(R.string.home_brew_recommended))
        // The stand-in's machine moves one step on at each of the app's polls (every 300 ms).
        app.tap(app.string(R.string.brew_start_with_cup), settle = false)
        app.tap(app.string(R.string.brew_stop), settle = false)
        app.tap(app.string(R.string.brew_stop_action), settle = false)
        app.until { brews().firstOrNull()?.status == "stopped" }
    }

    @Test
    fun textChatGetsTheBuddysReply() {
        app.tab(R.string.chat)
        app.node(app.string(R.string.chat_input_placeholder))
        type("Is the machine ready?")
        app.tap(app.string(R.string.chat_send))
        app.until { app.viewShows("Kitchen espresso is ready") }
    }

    @Test
    fun holdToTalkSendsAVoiceTurnToChat() {
        shadowOf(app.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 1.5 s of 16 kHz PCM: two spoken phrases around a pause.
        val pcm = ByteBuffer.allocate(24_000 * 2).order(ByteOrder.LITTLE_ENDIAN)
        // i / 16 turns a sample index into milliseconds. From 100 to 600 ms and from 900 to 1400
        // ms a sine of amplitude 8000 plays, and the rest is silence. This gives two phrases with
        // a 300 ms pause between them.
        repeat(24_000) { i -> pcm.putShort(if (i / 16 in 100..600 || i / 16 in 900..1400) (8_000 * sin(i * 0.17)).toInt().toShort() else 0) }
        var position = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Hands out the clip in the reader's chunk sizes. Once the clip is used up, it returns
            // 0 after a 2 ms sleep, so the reading loop does not spin.
            override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                val count = minOf(size, pcm.capacity() - position)
                if (count <= 0) return 0.also { Thread.sleep(2) }
                System.arraycopy(pcm.array(), position, audioData, offset, count)
                position += count
                return count
            }
        })
        val mic = app.node(app.string(R.string.chat_record))
        // Holding the press starts recording; the finger is lifted only after every byte has been
        // read.
        mic.performTouchInput { down(center) }
        app.node(app.string(R.string.voice_release_to_send))
        app.until { position == pcm.capacity() }
        // Gives the recorder half a second to process the last audio before the release.
        Thread.sleep(500)
        mic.performTouchInput { up() }
        // The voice bubble reports the clip's 1.5 s length and its two phrases.
        app.node("Voice message: 1.5 s, 2 phrases")
        app.until { app.viewShows("Kitchen espresso is ready") }
    }

    @Test
    fun chatHistoryIsRestoredWhenChatOpens() {
        home()
        // Sent through the repository rather than the UI, so the history is already on the server
        // when chat opens.
        runBlocking { app.repository.sendChatTurn("Good morning", conversationId = null) }
        app.tab(R.string.chat)
        app.node("Good morning")
    }

    @Test
    fun recordsListAMachinesBrewsAndOpenOne() {
        runBlocking {
            val command = app.repository.brewDevice(kitchen, BrewRequest(recipeKey = "santos-espresso"))
            // Busy-waits on the server until the brew command completes, so the record exists
            // before the UI looks for it.
            while (app.repository.getCommand(command.msgId).status != "completed") Unit
        }
        app.tap(app.string(R.string.device_manage))
        app.tap("Kitchen espresso")
        app.tap(app.string(R.string.device_view_history))
        // A substring match finds the record's row, whose text holds more than the recipe name.
        app.tap("Santos espresso", substring = true)
        app.node(app.string(R.string.record_id))
    }
}
