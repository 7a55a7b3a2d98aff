/*
 * Stand-in for the vendor speech recognition engines (iFlytek, Google, Microsoft, Mono cloud, Nuance, GGFree),
 * whose servers and native engines can't be had here. It can't transcribe: the text it reports is computed
 * from the audio, how long a segment held sound above the silence threshold.
 */
package com.fenrorex.stubs

import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.record.IRecordCallback
import com.fenrorex.universal.record.Recorder
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.log10
import kotlin.math.sqrt

open class StandInRecognition(
    // engines that capture the microphone themselves
    private val useMic: Boolean = false,
    // the vendor SDK's own start-up check; until it passes, the engine refuses with NOT_READY
    private val ready: () -> Boolean = { true }
) : IRecognition {
    companion object {
        const val NO_SPEECH = 10118
        const val NOT_READY = 10111
        private const val SILENCE_RMS = 500.0
        private const val BYTES_PER_MS = 32
    }

    private var callback: IRecognitionCallback? = null
    private var language: Language? = null
    private var stream = false
    private var session = 0
    private var open = false
    private var voicedBytes = 0

    override fun start(mode: Int, language: Language, callback: IRecognitionCallback) {
        if (!ready()) {
            callback.onError(NOT_READY)
            return
        }
        this.callback = callback
        this.language = language
        stream = mode == 1
        session = 0
        open = stream
        voicedBytes = 0
        if (useMic) {
            Recorder.setCallback(object : IRecordCallback {
                override fun onAudio(audio: ByteArray) = write(audio)
                override fun onStarted() {}
                override fun onError(code: Int) = callback.onError(code)
                override fun onFinish() {}
            })
            Recorder.startRecord()
        }
    }

    override fun writeShortAudio(type: Int, session: Int, audio: ByteArray?) {
        if (callback == null) return
        this.session = session
        when (type) {
            1 -> if (!open) {
                open = true
                voicedBytes = 0
            }
            2 -> if (!useMic && audio != null) write(audio)
            3 -> finish()
        }
    }

    override fun writeStreamAudio(audio: ByteArray) {
        if (!useMic) write(audio)
    }

    override fun stop() {
        if (useMic) Recorder.stopRecord()
        if (stream) finish()
        callback = null
    }

    @Synchronized
    private fun write(audio: ByteArray) {
        val callback = callback ?: return
        val samples = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        var energy = 0.0
        for (i in 0 until samples.remaining()) energy += samples[i].toDouble() * samples[i]
        val rms = sqrt(energy / maxOf(samples.remaining(), 1))
        callback.onVolume(if (rms < 1) 0 else (20 * log10(rms)).toInt())
        if (open && rms > SILENCE_RMS) voicedBytes += audio.size
    }

    @Synchronized
    private fun finish() {
        val callback = callback ?: return
        if (!open) return
        open = false
        if (voicedBytes == 0) {
            callback.onError(NO_SPEECH)
        } else {
            val text = "${language?.code}: ${voicedBytes / BYTES_PER_MS} ms of speech"
            callback.onResult(RecognitionResult(session, language!!, stream, text, true))
        }
    }
}
