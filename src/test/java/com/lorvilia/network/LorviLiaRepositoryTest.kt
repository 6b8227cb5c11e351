/*
 * Runs LorviLiaRepository under Robolectric against the backend that TestBackend provides. The
 * tests cover sign-in and session storage, the single refresh and retry after a 401, ending a
 * session on a terminal refresh failure, server error bodies, mapping of device and member JSON,
 * and the voice chat's event stream. Each test starts from a reset backend and a new repository.
 * The backend's expireAccessTokens and revokeSessions calls drive the failure paths.
 */
package com.lorvilia.network

import androidx.test.core.app.ApplicationProvider
import com.lorvilia.TestBackend
import com.lorvilia.model.ChatMessage
import com.lorvilia.model.DeviceBlockingReason
import com.lorvilia.model.DeviceRole
import com.lorvilia.model.DrinkType
import com.lorvilia.stubs.backend.BackendStandIn
import com.lorvilia.voice.SpeechRecognitionLanguage
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LorviLiaRepositoryTest {
    private lateinit var backend: BackendStandIn
    private lateinit var repository: LorviLiaRepository

    @Before
    fun setUp() {
        // Reset for every test, so bound devices and sessions from one test never reach the next.
        backend = TestBackend.reset()
        repository = LorviLiaRepository(ApplicationProvider.getApplicationContext())
    }

    /**
     * Builds a token in JWT form: a URL-safe, unpadded base64 header and claims, plus a fixed
     * third part. The sign-in below reads its display name from the name claim.
     */
    private fun idToken(subject: String, name: String = subject): String {
        val encode = { json: String -> Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray()) }
        return encode("""{"alg":"none"}""") + "." + encode("""{"sub":"$subject","name":"$name","email":"$subject@example.com"}""") + ".sig"
    }

    /**
     * Runs the suspend block and returns the ApiException it has to throw; any other outcome fails
     * the test.
     */
    private fun <T> failure(block: suspend () -> T): ApiException =
        assertThrows(ApiException::class.java) { runBlocking { block() } }

    @Test
    fun signInSavesTheSessionThatLaterCallsCarry() = runBlocking {
        val session = repository.loginWithGoogle(idToken("alice", name = "Alice"))
        assertEquals("Alice", session.user.displayName)
        assertEquals(session.accessToken, repository.savedAccessToken())
        // A token that was just issued is not close to expiry.
        assertFalse(repository.isAccessTokenExpiringSoon())
        repository.bindDevice("246810")
        assertEquals(listOf("lv-espresso-01"), repository.listDevices().map { it.id })

        // A second sign-in replaces the saved session: the new token is stored, and the new user
        // sees none of alice's devices.
        val wechat = repository.loginWithWechat("bob.1")
        assertEquals(wechat.accessToken, repository.savedAccessToken())
        assertTrue(repository.listDevices().isEmpty())
    }

    @Test
    fun unauthorizedCallRefreshesOnceAndRetries() = runBlocking {
        repository.loginWithGoogle(idToken("alice"))
        val firstToken = repository.savedAccessToken()
        var refreshes = 0
        // The repository calls this refresher on a 401. Here it counts its calls and renews the
        // session through refreshSession.
        repository.setAccessTokenRefresher {
            refreshes++
            repository.refreshSession()
            true
        }
        backend.expireAccessTokens()
        // This single call first gets a 401, triggers the refresh, and then succeeds on the retry
        // with the renewed token.
        repository.bindDevice("246810")
        assertEquals(1, refreshes)
        assertNotEquals(firstToken, repository.savedAccessToken())

        // A refresher that cannot renew leaves the first 401 to the caller, without a retry loop.
        backend.expireAccessTokens()
        repository.setAccessTokenRefresher {
            refreshes++
            false
        }
        // When the refresher returns false, the first 401 reaches the caller with its
        // token_expired code.
        assertEquals("token_expired", failure { repository.listDevices() }.errorCode)
        // The count goes from 1 to 2: one refresh attempt for this call, with no loop.
        assertEquals(2, refreshes)
    }

    @Test
    fun terminalRefreshFailureEndsTheSession() = runBlocking {
        repository.loginWithGoogle(idToken("alice"))
        // The generation tags this sign-in, so a refresh failure can name the session it belonged
        // to.
        val generation = repository.currentSessionGeneration()
        var refreshFailure: ApiException? = null
        // As AppViewModel's refresher does: a terminal failure clears the session it is tagged with.
        repository.setAccessTokenRefresher {
            runCatching { repository.refreshSession() }
                .onFailure { error ->
                    refreshFailure = error as ApiException
                    if (error.isTerminalRefreshFailure) error.sessionGeneration?.let(repository::clearSessionIfGeneration)
                }
                .isSuccess
        }
        // Revoked sessions make the refresh itself fail, and expired tokens make the next call
        // need one.
        backend.revokeSessions()
        backend.expireAccessTokens()

        // The caller still sees the original unauthorized error. The refresher's own failure
        // carries session_revoked and the generation of the session it tried to renew.
        assertTrue(failure { repository.listDevices() }.isUnauthorized)
        assertEquals("session_revoked", refreshFailure?.errorCode)
        assertEquals(generation, refreshFailure?.sessionGeneration)
        // Clearing the session removed the saved token and moved the generation on.
        assertNull(repository.savedAccessToken())
        assertNotEquals(generation, repository.currentSessionGeneration())
    }

    @Test
    fun errorBodyReachesTheUserAsTheServersMessage() = runBlocking {
        repository.loginWithGoogle(idToken("alice"))
        // The backend knows no machine with this pair code, so the bind fails with 404.
        val error = failure { repository.bindDevice("000000") }
        assertEquals(404, error.statusCode)
        assertEquals("invalid_pair_code", error.errorCode)
        // userMessageOr returns the message from the server's error body rather than the fallback.
        assertEquals("No machine has the pair code 000000", error.userMessageOr("fallback"))
    }

    @Test
    fun deviceJsonMapsToDevicesWithTheirBlockingReasons() = runBlocking {
        repository.loginWithGoogle(idToken("alice"))
        // Binds three machines, one per pair code, which the backend reports in different states.
        listOf("246810", "135790", "975310").forEach { repository.bindDevice(it) }
        val devices = repository.listDevices().associateBy { it.id }

        val espresso = devices.getValue("lv-espresso-01")
        assertTrue(espresso.isCurrent)
        assertEquals(DeviceRole.OWNER, espresso.role)
        assertTrue(espresso.canBrew(DrinkType.LATTE))
        val drip = devices.getValue("lv-drip-02")
        // The drip machine reports only water as missing, and marks its list as complete.
        assertEquals(listOf(DeviceBlockingReason.WATER), drip.blockingReasons)
        assertTrue(drip.blockingReasonsComplete)
        // Missing water blocks drip coffee.
        assertFalse(drip.canBrew(DrinkType.DRIP_COFFEE))
        assertEquals(600, drip.capabilities?.dripCoffeeMethod?.maxBrewDurationSeconds)
        val cold = devices.getValue("lv-cold-03")
        assertFalse(cold.online)
        // The cold brew machine is offline, so it is refused outright.
        assertFalse(cold.canBrew(DrinkType.COLD_BREW))

        val state = repository.getDeviceState("lv-drip-02")
        assertEquals(listOf(DeviceBlockingReason.WATER), state.blockingReasons)
        // The state endpoint reports every reason as observed, while only water is actually
        // blocking.
        assertEquals(DeviceBlockingReason.entries.toSet(), state.observedBlockingReasons)
        assertFalse(state.stale)
    }

    @Test
    fun onlyMembersCanBeRevokedByTheOwner() = runBlocking {
        // bob binds first and becomes the owner. Switching to carol keeps the same backend, so her
        // bind joins bob's machine as a member.
        repository.loginWithWechat("bob")
        repository.bindDevice("246810")
        repository.loginWithWechat("carol")
        repository.bindDevice("246810")
        val members = repository.listDeviceMembers("lv-espresso-01").associateBy { it.displayName }
        // The owner is not revocable by the owner; only the later member is. The display names
        // come back as "WeChat" plus the sign-in name.
        assertFalse(members.getValue("WeChat bob").isRevocableByOwner)
        assertTrue(members.getValue("WeChat carol").isRevocableByOwner)
    }

    @Test
    fun streamedVoiceTurnIsParsedIntoItsEvents() = runBlocking {
        repository.loginWithGoogle(idToken("alice"))
        repository.bindDevice("246810")
        val events = mutableListOf<ChatStreamEvent>()
        // Events reach the callback in stream order, while the call itself returns the final
        // response.
        val response = repository.sendAudioChatTurnStream(pcm(tones = 2), null, SpeechRecognitionLanguage.English) { events += it }

        // The turn opens with its conversation id, then comes the transcript, then the terminal
        // reply, then TurnDone, which repeats the reply, the conversation and the device.
        val conversationId = (events[0] as ChatStreamEvent.TurnStarted).conversationId
        // The backend's transcript describes the audio it received: one second holding two loud
        // phrases.
        assertEquals(ChatStreamEvent.Transcribed("Voice message: 1.0 s, 2 phrases"), events[1])
        val reply = events[2] as ChatStreamEvent.AssistantMessage
        assertTrue(reply.isTerminal)
        assertEquals(ChatStreamEvent.TurnDone(reply.text, conversationId, "lv-espresso-01"), events[3])
        assertEquals(reply.text, response.reply)
        // The finished turn is saved: the latest history is this conversation, with the user's
        // transcript first and the reply second.
        val history = repository.loadLatestChatHistory()!!
        assertEquals(conversationId, history.conversationId)
        assertEquals(
            listOf(true to "Voice message: 1.0 s, 2 phrases", false to reply.text),
            history.messages.map { (it as ChatMessage.Text).isUser to it.text },
        )

        // Silence has no speech: the error event is passed on and the turn fails with its message.
        events.clear()
        val silent = failure { repository.sendAudioChatTurnStream(pcm(tones = 0), conversationId, SpeechRecognitionLanguage.Auto) { events += it } }
        assertEquals("no_speech", silent.errorCode)
        // The error event comes last, so no TurnDone follows it.
        assertEquals(ChatStreamEvent.Error("No speech was heard"), events.last())
    }

    @Test
    fun streamCutAfterTheTerminalMessageCompletesOtherwiseItIsIncomplete() = runBlocking {
        val events = mutableListOf<ChatStreamEvent>()
        // The stream ends right after a terminal assistant_message and has no turn_done. The
        // parser still completes, and emits its own TurnDone with a null device.
        val done = parseChatSseWithTerminalGrace(
            sse("turn_started" to """{"conversation_id":"c1"}""", "assistant_message" to """{"text":"Hi","is_terminal":true}"""),
        ) { events += it }
        assertEquals("Hi", done.reply)
        assertEquals(ChatStreamEvent.TurnDone("Hi", "c1", null), events.last())

        val cut = failure {
            // A non-terminal message followed by the end of the stream is an incomplete turn.
            parseChatSseWithTerminalGrace(sse("assistant_message" to """{"text":"Hm","is_terminal":false}""")) {}
        }
        assertEquals("voice_stream_incomplete", cut.errorCode)
    }

    /**
     * Joins the pairs into server-sent event text: each event is an event line and a data line,
     * closed by a blank line.
     */
    private fun sse(vararg events: Pair<String, String>) =
        events.joinToString("") { (name, data) -> "event: $name\ndata: $data\n\n" }.toResponseBody()

    /** One second of 16 kHz mono PCM holding [tones] short 440 Hz tones apart from each other. */
    private fun pcm(tones: Int): ChatAudioPayload {
        // 16 000 samples of 16-bit PCM take 32 000 bytes, written little-endian.
        val buffer = ByteBuffer.allocate(32_000).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until 16_000) {
            // Samples are loud in alternating quarter-second blocks, 0–3999 and 8000–11999. The
            // test i / 8000 < tones keeps only the first blocks: 2 gives both, 1 gives the first,
            // 0 gives silence.
            val loud = (i / 4_000) % 2 == 0 && i / 8_000 < tones
            // A 440 Hz sine with amplitude 8000, well inside the 16-bit range.
            buffer.putShort(if (loud) (8_000 * sin(i * 2 * Math.PI * 440 / 16_000)).toInt().toShort() else 0)
        }
        // A duration of 1.0 matches 16 000 samples at 16 kHz.
        return ChatAudioPayload(Base64.getEncoder().encodeToString(buffer.array()), "pcm16", 1.0)
    }
}
