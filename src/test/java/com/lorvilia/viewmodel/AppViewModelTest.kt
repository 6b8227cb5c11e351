/*
 * Exercises AppViewModel against a reset backend: restoring a session at startup, refreshing and
 * switching devices, dropping a stale bean response, binding and renaming, text and voice chat
 * turns, CloudVoiceRecorder's errors, and logout. Sessions and bindings are set up through a
 * LorviLiaRepository before the view model is built, so it starts from the saved token. Suspending
 * calls run on viewModelScope and are awaited by idling the main looper with short sleeps.
 * Microphone input comes from ShadowAudioRecord fed with generated PCM and is cleared after each
 * test.
 */
package com.lorvilia.viewmodel

import android.app.Application
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.lorvilia.TestBackend
import com.lorvilia.model.ChatMessage
import com.lorvilia.network.LorviLiaRepository
import com.lorvilia.voice.CloudVoiceRecorder
import com.lorvilia.voice.VoiceRecordingError
import com.lorvilia.voice.VoiceRecordingException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var repository: LorviLiaRepository

    @Before
    fun setUp() {
        TestBackend.reset()
        // Signs in and binds before a view model exists, and later reads the saved token to check
        // what the view model stored or cleared.
        repository = LorviLiaRepository(app)
    }

    @After
    fun tearDown() {
        // The shadow's source is not per test, so clearing it keeps a later test from reading an
        // earlier feed.
        ShadowAudioRecord.clearSource()
    }

    /** Runs [block] on the main thread's view-model scope, as the screens do, idling until it ends. */
    private fun <T> AppViewModel.run(block: suspend AppViewModel.() -> T): T {
        // Null means the block has not finished. runCatching also captures a throw, which
        // getOrThrow then rethrows on the test thread instead of inside the scope.
        var result: Result<T>? = null
        viewModelScope.launch { result = runCatching { block() } }
        awaitMain { result != null }
        return result!!.getOrThrow()
    }

    private fun awaitMain(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        // The condition is checked before the first idle, so a condition that already holds
        // returns at once. Waiting gives up after fifteen seconds.
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** A user signed in earlier with these machines bound: the app starts from the saved session. */
    private fun restoredViewModel(user: String, vararg pairCodes: String): AppViewModel {
        runBlocking {
            repository.loginWithGoogle(user)
            // Codes are bound in order. Binding 246810 first is what makes lv-espresso-01 the
            // current device in the tests.
            pairCodes.forEach { repository.bindDevice(it) }
        }
        // Waits until startup leaves CHECKING, so callers see either AUTHENTICATED or
        // UNAUTHENTICATED.
        return AppViewModel(app).also { vm ->
            awaitMain { vm.startupAuthState.value != StartupAuthState.CHECKING }
        }
    }

    @Test
    fun startupRestoresASavedSessionAndOtherwiseAsksForSignIn() {
        val signedOut = AppViewModel(app)
        // Without a saved session the state is already UNAUTHENTICATED right after construction,
        // with no waiting.
        assertEquals(StartupAuthState.UNAUTHENTICATED, signedOut.startupAuthState.value)
        assertFalse(signedOut.isLoggedIn.value)

        val vm = restoredViewModel("alice", "246810")
        assertEquals(StartupAuthState.AUTHENTICATED, vm.startupAuthState.value)
        assertTrue(vm.isLoggedIn.value)
        assertEquals(listOf("lv-espresso-01"), vm.devices.value.map { it.id })
        assertEquals("lv-espresso-01", vm.currentDevice.value.id)
    }

    @Test
    fun deviceRefreshAndSwitchSetTheCurrentDeviceAndItsBean() {
        val vm = restoredViewModel("alice", "246810", "135790")
        // forceRefreshDeviceContext returns a Result of its own, so the value is unwrapped twice:
        // once from run and once from the call.
        vm.run { forceRefreshDeviceContext(refreshBeanStatus = true) }.getOrThrow()
        assertEquals("lv-espresso-01", vm.currentDevice.value.id)
        assertEquals("lv-espresso-01", vm.currentDeviceBean.value?.deviceId)

        var switched: Result<Unit>? = null
        // The callback form reports the server's answer, and switched stays null until then.
        vm.setCurrentDevice("lv-drip-02") { switched = it }
        awaitMain { switched != null }
        assertTrue(switched!!.isSuccess)
        assertEquals("lv-drip-02", vm.currentDevice.value.id)
        // The isCurrent flags follow the list order: espresso false, drip true.
        assertEquals(listOf(false, true), vm.devices.value.map { it.isCurrent })
        // The espresso machine's bean is not shown for the new current machine.
        assertTrue(vm.currentDeviceBean.value?.deviceId != "lv-espresso-01")
    }

    @Test
    fun beanResponseForTheMachineSwitchedAwayFromIsDropped() {
        val vm = restoredViewModel("alice", "246810", "135790")
        // Lets the start's own loads settle, then shows the drip machine and its bean.
        vm.run { forceRefreshDeviceContext(refreshBeanStatus = true) }.getOrThrow()
        // Device objects are taken from the list by id because the switches below pass a Device,
        // not an id.
        val (espresso, drip) = listOf("lv-espresso-01", "lv-drip-02").map { id -> vm.devices.value.first { it.id == id } }
        vm.setCurrentDevice(drip)
        // Loads the drip machine's bean first, so the displayed bean belongs to drip before the
        // overlapping request starts.
        vm.run { refreshCurrentDeviceBean() }
        vm.setCurrentDevice(espresso)
        var bean: Result<Any?>? = null
        // The request for the espresso machine is sent; its answer waits for the main thread.
        vm.viewModelScope.launch { bean = vm.refreshCurrentDeviceBean() }
        // Switches back before the main looper has run the espresso response, so that response
        // arrives for a machine that is no longer current.
        vm.setCurrentDevice(drip)
        awaitMain { bean != null }

        // The call still returns its bean, but the displayed bean stays the drip machine's.
        assertNotNull(bean!!.getOrThrow())
        assertEquals("lv-drip-02", vm.currentDeviceBean.value?.deviceId)
    }

    @Test
    fun bindThenRenameShowsTheNamedMachineAsCurrent() {
        val vm = restoredViewModel("alice", "246810")
        val bound = vm.run { bindDevice("975310") }.getOrThrow()
        assertEquals("lv-cold-03", bound.id)
        // The current device may change after bindDevice returns, so the test waits for it rather
        // than asserting at once.
        awaitMain { vm.currentDevice.value.id == "lv-cold-03" }
        assertEquals(2, vm.devices.value.size)

        val renamed = vm.run { renameDevice("lv-cold-03", "Porch cold brew") }.getOrThrow()
        assertEquals("Porch cold brew", renamed.name)
        assertEquals("Porch cold brew", vm.devices.value.first { it.id == "lv-cold-03" }.name)
        assertEquals("Porch cold brew", vm.currentDevice.value.name)
        assertEquals("Porch cold brew", runBlocking { repository.getDevice("lv-cold-03") }.name)

        // 000000 matches no machine: the bind fails and the current device stays lv-cold-03.
        assertTrue(vm.run { bindDevice("000000") }.isFailure)
        assertEquals("lv-cold-03", vm.currentDevice.value.id)
    }

    @Test
    fun textTurnShowsTheQuestionAndTheReply() {
        val vm = restoredViewModel("alice", "246810")
        vm.run { sendChatText("Is the machine ready?") }.getOrThrow()

        // filterIsInstance keeps only text bubbles and skips any other kind of chat item.
        val texts = vm.chatMessages.value.filterIsInstance<ChatMessage.Text>()
        assertEquals(listOf(true, false), texts.map { it.isUser })
        assertEquals("Is the machine ready?", texts[0].text)
        // The reply is passed as the assertion message, so a failure prints what the reply
        // actually said.
        assertTrue(texts[1].text, texts[1].text.contains("Kitchen espresso is ready"))
        assertNotNull(vm.chatConversationId.value)
        assertFalse(vm.isChatSending.value)
    }

    /** Feeds [pcm] to the microphone once, then answers reads with no bytes; true once all is read. */
    private fun feedMicrophone(pcm: ByteArray): () -> Boolean {
        // The source and the returned check both read this counter, which advances as the recorder
        // reads.
        var position = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                // Hands over at most what was asked for and what is left. For 41,600 bytes of PCM
                // and a read of 4,096 bytes, the last read gets the final 640 bytes.
                val count = minOf(size, pcm.size - position)
                // Once everything has been fed, reads return 0 after a 2 ms pause, so the
                // recorder's read loop does not spin.
                if (count <= 0) {
                    Thread.sleep(2)
                    return 0
                }
                System.arraycopy(pcm, position, audioData, offset, count)
                position += count
                return count
            }
        })
        return { position >= pcm.size }
    }

    /** 16 kHz mono 16-bit PCM: a tone for each (start, end) span in ms, silence elsewhere. */
    private fun pcm(totalMs: Int, vararg tones: Pair<Int, Int>): ByteArray {
        // 16 kHz gives 16 samples per millisecond: 1,300 ms makes 20,800 samples, or 41,600 bytes
        // at two bytes each.
        val samples = totalMs * 16
        val buffer = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until samples) {
            val ms = i / 16
            val loud = tones.any { (start, end) -> ms in start until end }
            // Tone samples are a sine of amplitude 8,000 stepping 0.17 rad per sample, and silence
            // is zero. Samples are written little-endian as 16-bit PCM expects.
            buffer.putShort(if (loud) (8_000 * sin(i * 0.17)).toInt().toShort() else 0)
        }
        return buffer.array()
    }

    private fun record(recorder: CloudVoiceRecorder, pcm: ByteArray) =
        feedMicrophone(pcm).let { fed ->
            recorder.start().getOrThrow()
            // stop() runs only after the source has been drained, so the recording holds every
            // byte that was fed.
            awaitMain(fed)
            recorder.stop().getOrThrow()
        }

    @Test
    fun voiceTurnGoesFromRecordedAudioToTranscriptAndReply() {
        val vm = restoredViewModel("alice", "246810")
        assertTrue(vm.ensureVoiceInteractionReady(includeDeviceDelivery = true))
        val recorder = CloudVoiceRecorder(app)
        // Two tones, from 0 to 500 ms and from 800 to 1,300 ms, separated by 300 ms of silence.
        val audio = record(recorder, pcm(1_300, 0 to 500, 800 to 1_300))
        assertEquals("wav", audio.format)
        assertEquals(1.3, audio.durationSec!!, 0.05)

        vm.run { sendChatAudio(audio) }.getOrThrow()
        val texts = vm.chatMessages.value.filterIsInstance<ChatMessage.Text>()
        assertEquals(2, texts.size)
        // The user bubble shows the transcript, which gives the duration and the count of phrases.
        assertEquals("Voice message: 1.3 s, 2 phrases", texts[0].text)
        assertTrue(texts[0].isUser)
        assertTrue(texts[1].text.startsWith("You said \"Voice message: 1.3 s, 2 phrases\"."))

        // Audio without speech is answered with an error: the turn shows it and fails.
        val silence = record(recorder, pcm(800))
        val failed = vm.run { sendChatAudio(silence) }
        assertTrue(failed.isFailure)
        // The last message is the user's own turn, which carries the error text.
        val last = vm.chatMessages.value.last() as ChatMessage.Text
        assertTrue(last.isUser)
        assertTrue(last.text, last.text.contains("No speech was heard"))
        assertFalse(vm.isChatSending.value)
    }

    @Test
    fun recorderReportsWhyThereIsNoAudio() {
        val recorder = CloudVoiceRecorder(app)
        // cancel() with nothing recording does not throw, and a later stop() reports
        // NO_ACTIVE_RECORDING.
        recorder.cancel()
        assertEquals(VoiceRecordingError.NO_ACTIVE_RECORDING, recorder.stop().reason())

        val tooShort = feedMicrophone(pcm(100, 0 to 100))
        recorder.start().getOrThrow()
        assertTrue(recorder.isRecording)
        awaitMain(tooShort)
        assertEquals(VoiceRecordingError.TOO_SHORT, recorder.stop().reason())
        assertFalse(recorder.isRecording)

        // 61 seconds of tone (1,952,000 bytes) exceeds the recorder's maximum, so stop() reports
        // TOO_LONG.
        feedMicrophone(pcm(61_000, 0 to 61_000)).let { fed ->
            recorder.start().getOrThrow()
            awaitMain(fed)
        }
        assertEquals(VoiceRecordingError.TOO_LONG, recorder.stop().reason())

        recorder.start().getOrThrow()
        // Cancelling a running recording ends it without producing audio. The second cancel must
        // be a harmless no-op.
        recorder.cancel()
        assertFalse(recorder.isRecording)
        recorder.cancel()
    }

    /**
     * The cast fails the test if the result succeeded or holds an exception of another type.
     */
    private fun Result<*>.reason() = (exceptionOrNull() as VoiceRecordingException).reason

    @Test
    fun logoutClearsTheAccountsState() {
        val vm = restoredViewModel("alice", "246810")
        vm.run { sendChatText("Is the machine ready?") }.getOrThrow()
        // The token is read before logout to prove a session existed, which is what makes the
        // later null check meaningful.
        val token = repository.savedAccessToken()

        vm.run { logout() }
        assertFalse(vm.isLoggedIn.value)
        assertEquals(StartupAuthState.UNAUTHENTICATED, vm.startupAuthState.value)
        assertTrue(vm.devices.value.isEmpty())
        // After logout the current device is a placeholder object rather than null, so callers can
        // still read its id and online flag.
        assertEquals("", vm.currentDevice.value.id)
        assertFalse(vm.currentDevice.value.online)
        assertTrue(vm.chatMessages.value.isEmpty())
        assertNull(vm.currentDeviceBean.value)
        assertNull(repository.savedAccessToken())
        assertNotNull(token)
    }
}
