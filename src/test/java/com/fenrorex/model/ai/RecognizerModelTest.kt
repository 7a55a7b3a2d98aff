/*
 * Drives RecognizerModel end to end under Robolectric with a PcmMicrophone that plays a one-second
 * 440 Hz tone. The engines report the language code and the milliseconds of voiced audio instead
 * of a transcript. The shared callback puts replies in a blocking queue and errors and volumes in
 * synchronized lists, because they arrive on engine and recorder threads. The tests cover short
 * and stream modes, an engine that reads the microphone itself, engines that refuse until
 * initModel, a silent recording, invalid settings and the demo's MP3 file. Models made through
 * build are destroyed in tearDown.
 */
package com.fenrorex.model.ai

import android.os.Environment
import com.fenrorex.model.ai.demo.RecognizerTest
import com.fenrorex.model.ai.recognizer.ICallback
import com.fenrorex.model.ai.recognizer.IVolumeCallback
import com.fenrorex.model.ai.recognizer.RecognizerModel
import com.fenrorex.model.ai.recognizer.RecognizerReply
import com.fenrorex.model.ai.synthesis.SynthesisModel
import com.fenrorex.model.ai.synthesis.SynthesisReply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.InvalidParameterException
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import com.fenrorex.model.ai.synthesis.ICallback as SynthesisCallback

@RunWith(RobolectricTestRunner::class)
class RecognizerModelTest {
    private val context = RuntimeEnvironment.getApplication()
    private val replies = LinkedBlockingQueue<RecognizerReply>()
    private val errors: MutableList<Int> = Collections.synchronizedList(ArrayList())
    private val volumes: MutableList<Int> = Collections.synchronizedList(ArrayList())
    /**
     * The tone is 32000 bytes, all well above the engines' silence level of 500 RMS, hence "1000
     * ms of speech".
     */
    private val microphone = PcmMicrophone(PcmMicrophone.tone(1000))
    private val callback = object : ICallback {
        override fun onResult(reply: RecognizerReply?) {
            // A null reply throws here, on whichever thread delivered it.
            replies.add(reply!!)
        }

        override fun onEncodeFile(path: String?) {}

        override fun onError(state: Int) {
            errors.add(state)
        }
    }

    private fun creator(langId: Int, mode: Int = AIConstants.RECOGNIZER_MODE_SHORT) =
        RecognizerModel.creator(context).session(7).langId(langId).recognizerMode(mode).callback(callback)
            .volumeCallback(object : IVolumeCallback {
                override fun onVolume(volume: Int) {
                    volumes.add(volume)
                }
            })

    /**
     * This holds only the last model made through build; models made any other way are not
     * destroyed.
     */
    private var model: RecognizerModel? = null

    private fun build(property: RecognizerModel.Property) = property.build().also { model = it }

    /** Starts, plays the tone into the microphone, stops, and returns the reply. */
    private fun recognize(property: RecognizerModel.Property, mic: PcmMicrophone = microphone): RecognizerReply? {
        // play() gives false if the recorder has not read the whole tone within 10 seconds. The
        // reply comes only after stop, and poll gives null after 5 seconds.
        val model = build(property)
        assertTrue(model.start())
        assertTrue(mic.play())
        model.stop()
        return replies.poll(5, TimeUnit.SECONDS)
    }

    @After
    fun tearDown() {
        model?.destroy()
    }

    @Test
    fun shortModeRecognisesTheMicrophoneAndSavesTheAudio() {
        val path = File(context.cacheDir, "short.wav").path
        val reply = recognize(creator(1).saveFile(true).encodeWay(AIConstants.AUDIO_ENCODE_WAV).filePath(path))
        // The expected reply is session 7, language 1, not stream mode, the voiced length, and the
        // saved path.
        assertEquals(RecognizerReply(7, 1, false, "en-US: 1000 ms of speech", path), reply)
        // Volume is 20·log10 of a chunk's RMS. The tone's RMS of about 5657 gives about 75;
        // silence gives 0.
        assertTrue(volumes.max() > 70)
        // The file holds a 44-byte WAV header plus the 32000 bytes of tone. Silence recorded
        // before and after the tone can make it longer.
        assertTrue(File(path).length() >= 44 + 32000)
        assertEquals(listOf<Int>(), errors)
    }

    /**
     * Building a PcmMicrophone makes it the recorder's source, and each plays only once, so the
     * second call needs a new one. Language 4's engine records on its own, so the model writes it
     * no audio.
     */
    @Test
    fun streamModeAndMicrophoneEngines() {
        // stream mode carries no session to the engine
        assertEquals(RecognizerReply(0, 3, true, "fr-FR: 1000 ms of speech", null),
            recognize(creator(3, AIConstants.RECOGNIZER_MODE_STREAM).session(0)))
        // Nuance captures the microphone itself
        assertEquals(RecognizerReply(7, 4, false, "de-DE: 1000 ms of speech", null),
            recognize(creator(4), PcmMicrophone(PcmMicrophone.tone(1000))))
    }

    @Test
    fun iflytekEnginesRefuseUntilInitModel() {
        val model = build(creator(0))
        // Before initModel, start() still returns true. The refusal, 10111, comes through the
        // callback, and no reply follows.
        assertTrue(model.start())
        model.stop()
        assertEquals(listOf(10111), errors)
        assertTrue(replies.isEmpty())
        val synthesisErrors = LinkedBlockingQueue<String>()
        val synthesis = SynthesisModel.creator(context).langId(0).text("a").session(9).callback(object : SynthesisCallback {
            override fun onAudio(reply: SynthesisReply?) {}
            override fun onStarted(session: Int) {}
            override fun onFinished(session: Int) {}
            override fun onError(state: Int, session: Int) {
                synthesisErrors.add("$state $session")
            }
        }).build()
        assertTrue(synthesis.start())
        // Synthesis for language 0 refuses the same way, with session 9.
        assertEquals("10111 9", synthesisErrors.poll(5, TimeUnit.SECONDS))
        synthesis.destroy()
        AIModel.initModel(context)
        assertEquals("zh-CN: 1000 ms of speech", recognize(creator(0))?.text)
    }

    /**
     * The microphone is never played, so only silence reaches the recorder. The engine reports
     * 10118, and the model still delivers a reply with empty text.
     */
    @Test
    fun silentMicrophoneDeliversTheTextSoFar() {
        val model = build(creator(1))
        assertTrue(model.start())
        Thread.sleep(100)
        model.stop()
        assertEquals(listOf(10118), errors)
        assertEquals(RecognizerReply(7, 1, false, "", null), replies.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun invalidSettingsAreRefused() {
        // Unknown language 99 passes build but fails at start, reported through the callback as
        // 5006.
        build(creator(99)).start()
        assertEquals(listOf(5006), errors)
        // start() returns false for saveFile without a filePath, and for an unknown encodeWay.
        assertFalse(creator(1).saveFile(true).build().start())
        assertFalse(creator(1).saveFile(true).filePath(File(context.cacheDir, "x").path).encodeWay(99).build().start())
        // A negative language id and mode 5 are refused already in build.
        assertThrowsInvalid { creator(-1).build() }
        assertThrowsInvalid { creator(1, 5).build() }
    }

    private fun assertThrowsInvalid(block: () -> Unit) {
        try {
            block()
            throw AssertionError("no InvalidParameterException")
        } catch (e: InvalidParameterException) {
        }
    }

    @Test
    fun demoSavesTheRecognisedAudioAsMp3() {
        val results = LinkedBlockingQueue<RecognizerReply>()
        val demo = object : RecognizerTest(context) {
            override fun onRecognizerResult(recognizerReply: RecognizerReply) {
                results.add(recognizerReply)
            }
        }
        demo.start(1)
        assertTrue(microphone.play())
        demo.stop()
        demo.destroy()
        // The demo runs session 0 and saves to fenrorex/stt.mp3 on external storage. The file must
        // begin with an MPEG frame sync: 0xFF, then a byte whose top three bits are set.
        val mp3 = File(Environment.getExternalStorageDirectory(), "fenrorex/stt.mp3")
        assertEquals(RecognizerReply(0, 1, false, "en-US: 1000 ms of speech", mp3.path), results.poll(5, TimeUnit.SECONDS))
        val head = mp3.readBytes()
        assertEquals(0xFF, head[0].toInt() and 0xFF)
        assertEquals(0xE0, head[1].toInt() and 0xE0)
    }
}
