/*
 * Stand-in for the vendor speech synthesis engines (iFlytek, Google, Microsoft, Mono cloud, Nuance, GGFree),
 * whose servers and native engines can't be had here. It renders the text as 16 kHz mono 16-bit PCM,
 * a 100 ms tone for each character and 100 ms of silence for each space, into the app's cache folder;
 * the cloud engines deliver it as MP3 through the library's Encoder.
 */
package com.fenrorex.stubs

import android.content.Context
import com.fenrorex.library.codec.Encoder
import com.fenrorex.universal.EngineException
import com.fenrorex.universal.speech.ISynthesis
import com.fenrorex.universal.speech.Synthesis
import com.fenrorex.universal.speech.SynthesisData
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

open class StandInSynthesis(
    private val context: Context,
    private val mp3: Boolean = false,
    // the vendor SDK's own start-up check; until it passes, the engine refuses with NOT_READY
    private val ready: () -> Boolean = { true }
) : ISynthesis {
    companion object {
        const val NOT_READY = 10111
        private const val SAMPLES_PER_CHAR = 1600
    }

    override fun synthesize(data: SynthesisData): Pair<Int, String> {
        if (!ready()) throw EngineException(NOT_READY)
        val pcm = ByteBuffer.allocate(data.text.length * SAMPLES_PER_CHAR * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (char in data.text) {
            val frequency = 200.0 + char.code % 64 * 10
            for (i in 0 until SAMPLES_PER_CHAR) {
                pcm.putShort(if (char.isWhitespace()) 0 else (8000 * sin(2 * PI * frequency * i / 16000)).toInt().toShort())
            }
        }
        val name = "tts_${data.session}"
        if (!mp3) {
            val file = File(context.cacheDir, "$name.pcm")
            file.writeBytes(pcm.array())
            return Synthesis.AUDIO_PCM to file.path
        }
        val file = File(context.cacheDir, "$name.mp3")
        val encoder = Encoder.build(context, Encoder.AUDIO_FORMAT_MP3).fileSavePath(file.path)
        val state = encoder.start()
        if (state != 0) throw EngineException(state)
        encoder.putAudio(pcm.array())
        encoder.destroy()
        return Synthesis.AUDIO_MP3 to file.path
    }
}
