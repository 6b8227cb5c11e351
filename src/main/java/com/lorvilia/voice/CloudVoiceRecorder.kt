/*
 * Captures microphone audio as raw PCM on a background thread and, when stopped, wraps it in a WAV
 * header and base64 for a chat payload. start opens an AudioRecord and launches readLoop, which
 * appends chunks to the shared pcm buffer while holding its lock. stop and cancel both go through
 * finishRecording, which ends the loop, waits for the thread and releases the recorder. stop then
 * applies the length rules before it builds the payload. A recording is active exactly while
 * audioRecord is non-null.
 */
package com.lorvilia.voice

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import com.lorvilia.network.ChatAudioPayload
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Records the microphone (16 kHz mono 16-bit PCM) for a voice turn; recognition happens on the
 * server, so the audio is handed over whole as a base64 WAV file.
 */
class CloudVoiceRecorder(@Suppress("UNUSED_PARAMETER") context: Context) {
    /**
     * Shared between the reader thread and the caller; every access locks on this object.
     */
    private val pcm = ByteArrayOutputStream()
    private var audioRecord: AudioRecord? = null
    private var readerThread: Thread? = null
    /**
     * Volatile because one thread writes these flags and the other reads them.
     */
    @Volatile private var reading = false
    @Volatile private var exceededMaxDuration = false

    /**
     * True from a successful start until finishRecording clears audioRecord.
     */
    val isRecording: Boolean
        get() = audioRecord != null

    /** Starts recording; a recording already running goes on. */
    @SuppressLint("MissingPermission")
    fun start(): Result<Unit> {
        if (isRecording) return Result.success(Unit)
        val minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        if (minBufferSize <= 0) {
            return Result.failure(VoiceRecordingException(VoiceRecordingError.UNSUPPORTED))
        }
        // At least 3200 bytes, since 16000 / 10 * 2 is a tenth of a second of 16-bit mono audio; a
        // larger platform minimum wins.
        val bufferSize = maxOf(minBufferSize, SAMPLE_RATE / 10 * BYTES_PER_SAMPLE)
        val record = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize)
        } catch (e: Exception) {
            return Result.failure(VoiceRecordingException(VoiceRecordingError.INITIALIZATION_FAILED, e))
        }
        try {
            // check throws IllegalStateException on a bad state, which lands in the catch below;
            // that catch releases the record so the microphone is not left held.
            check(record.state == AudioRecord.STATE_INITIALIZED)
            record.startRecording()
            check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING)
        } catch (e: Exception) {
            record.release()
            return Result.failure(VoiceRecordingException(VoiceRecordingError.INITIALIZATION_FAILED, e))
        }
        // Buffer and flags are reset before the thread starts, and reading is set true first so
        // the loop does not exit on its first test.
        synchronized(pcm) { pcm.reset() }
        exceededMaxDuration = false
        reading = true
        audioRecord = record
        readerThread = Thread({ readLoop(record, bufferSize) }, "voice-recorder").also { it.start() }
        return Result.success(Unit)
    }

    /** Stops recording and gives its audio; fails with the reason when there is none to send. */
    fun stop(): Result<ChatAudioPayload> {
        // finishRecording joins the reader first, so no chunk is written after the bytes are taken
        // below.
        if (!finishRecording()) {
            return Result.failure(VoiceRecordingException(VoiceRecordingError.NO_ACTIVE_RECORDING))
        }
        val audio = synchronized(pcm) { pcm.toByteArray().also { pcm.reset() } }
        // The rate is 32000 bytes per second: 9600 bytes give 300 ms, which is just long enough,
        // and 9599 bytes give 299 ms.
        val durationMs = audio.size * 1000L / (SAMPLE_RATE * BYTES_PER_SAMPLE)
        return when {
            // TOO_LONG is checked first, so an over-long recording never reports TOO_SHORT.
            exceededMaxDuration -> Result.failure(VoiceRecordingException(VoiceRecordingError.TOO_LONG))
            durationMs < MIN_DURATION_MS -> Result.failure(VoiceRecordingException(VoiceRecordingError.TOO_SHORT))
            else -> Result.success(
                ChatAudioPayload(
                    data = Base64.encodeToString(wav(audio), Base64.NO_WRAP),
                    format = FORMAT,
                    durationSec = durationMs / 1000.0,
                ),
            )
        }
    }

    /** Like [stop], off the main thread, throwing [VoiceRecordingException] on failure. */
    suspend fun stopAndGetAudio(): ChatAudioPayload = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO because finishRecording may block for up to a second while
        // joining the reader.
        stop().getOrThrow()
    }

    /** Drops the running recording, if any; safe to call at any time. */
    fun cancel() {
        // The return value is ignored; with no recording running, this only clears the buffer.
        finishRecording()
        synchronized(pcm) { pcm.reset() }
    }

    private fun finishRecording(): Boolean {
        val record = audioRecord ?: return false
        // audioRecord is cleared first, so isRecording turns false and a second call returns
        // false.
        audioRecord = null
        reading = false
        // Any exception from record.stop() is swallowed, so the join and the release still run.
        runCatching { record.stop() }
        readerThread?.join(READER_JOIN_TIMEOUT_MS)
        readerThread = null
        // Release comes after the join, once the reader is no longer reading from the record.
        record.release()
        return true
    }

    private fun readLoop(record: AudioRecord, bufferSize: Int) {
        val buffer = ByteArray(bufferSize)
        // 60000 * 16000 / 1000 * 2 = 1,920,000 bytes; the intermediate value 960,000,000 still
        // fits in an Int.
        val maxBytes = MAX_DURATION_MS * SAMPLE_RATE / 1000 * BYTES_PER_SAMPLE
        while (reading) {
            val count = record.read(buffer, 0, buffer.size)
            // A negative count is an AudioRecord error code and ends the loop.
            if (count < 0) break
            synchronized(pcm) {
                // Audio past the longest turn is not kept; stop() reports TOO_LONG instead.
                if (pcm.size() + count > maxBytes) {
                    // The whole chunk is dropped, not trimmed, and the flag stays set until the
                    // next start.
                    exceededMaxDuration = true
                } else {
                    pcm.write(buffer, 0, count)
                }
            }
        }
    }

    /** A 44-byte RIFF/WAVE header in front of the PCM samples. */
    private fun wav(pcmBytes: ByteArray): ByteArray {
        val header = ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray())
            // RIFF chunk size counts everything after this field: the 36 remaining header bytes
            // plus the samples.
            putInt(36 + pcmBytes.size)
            put("WAVE".toByteArray())
            put("fmt ".toByteArray())
            // The fmt chunk holds a 16-byte body, PCM format 1, one channel, 16000 Hz, a byte rate
            // of 32000, a block align of 2 and 16 bits per sample.
            putInt(16)
            putShort(1)
            putShort(1)
            putInt(SAMPLE_RATE)
            putInt(SAMPLE_RATE * BYTES_PER_SAMPLE)
            putShort(BYTES_PER_SAMPLE.toShort())
            putShort(16)
            put("data".toByteArray())
            putInt(pcmBytes.size)
        }
        return header.array() + pcmBytes
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        const val BYTES_PER_SAMPLE = 2
        const val FORMAT = "wav"
        const val WAV_HEADER_SIZE = 44
        /** Below this there is nothing to recognise. */
        const val MIN_DURATION_MS = 300L
        /** Above the UI's 58 s hold cap, so only a runaway recording reaches it. */
        const val MAX_DURATION_MS = 60_000
        /**
         * Upper bound on how long finishRecording waits for the reader thread.
         */
        const val READER_JOIN_TIMEOUT_MS = 1_000L
    }
}
