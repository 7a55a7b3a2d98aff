/*
 * Runs a host app's whole round trip against the engines on the classpath. It translates a text
 * asynchronously and then synchronously, synthesises it to a file, and then feeds a PCM file to
 * the demo recognizer through a simulated microphone. System properties choose the inputs: text,
 * src, dst, tts and asr default to "good morning", 1, 3, 4 and 1, and pcm defaults to the
 * synthesised tts.pcm. The test prints results instead of asserting, and each wait is limited to
 * 10 seconds, so a missing callback cannot hang the run.
 */
package com.fenrorex.model.ai

import com.fenrorex.model.ai.demo.RecognizerTest
import com.fenrorex.model.ai.recognizer.RecognizerReply
import com.fenrorex.model.ai.synthesis.SynthesisModel
import com.fenrorex.model.ai.synthesis.SynthesisReply
import com.fenrorex.model.ai.translate.TranslateModel
import com.fenrorex.model.ai.translate.TranslateReply
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import com.fenrorex.model.ai.synthesis.ICallback as SynthesisCallback
import com.fenrorex.model.ai.translate.ICallback as TranslateCallback

/** The README's example: a host app's calls, run under Robolectric by `mvn test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val text = System.getProperty("text", "good morning")
        // This must come before the models are used; language 0's engines refuse with 10111 until
        // it has run.
        AIModel.initModel(context)

        val translator = TranslateModel.creator(context).session(1).text(text)
            .srcLangId(Integer.getInteger("src", 1)).dstLangId(Integer.getInteger("dst", 3))
            .callback(object : TranslateCallback {
                override fun onResult(result: TranslateReply?) = println("translated: $result")
                override fun onError(state: Int, session: Int) = println("translate error $state")
            }).build()
        translator.start()
        // The asynchronous reply prints whenever the worker delivers it, so the two lines may come
        // in either order.
        println("translated synchronously: ${translator.startSynch()}")

        val synthesised = CountDownLatch(1)
        // autoPlay(false) keeps the audio from being played. The latch is released on finish or on
        // error, so the wait ends either way.
        SynthesisModel.creator(context).langId(Integer.getInteger("tts", 4)).text(text).session(2).autoPlay(false)
            .audioPath(File(context.cacheDir, "tts.wav").path)
            .callback(object : SynthesisCallback {
                override fun onAudio(reply: SynthesisReply?) = println("synthesised: $reply")
                override fun onStarted(session: Int) {}
                override fun onFinished(session: Int) = synthesised.countDown()
                override fun onError(state: Int, session: Int) = println("synthesis error $state").also { synthesised.countDown() }
            }).build().start()
        synthesised.await(10, TimeUnit.SECONDS)

        // the microphone plays the PCM file: by default the synthesised speech
        val microphone = PcmMicrophone(File(System.getProperty("pcm", File(context.cacheDir, "tts.pcm").path)).readBytes())
        val recognised = CountDownLatch(1)
        val recognizer = object : RecognizerTest(context) {
            override fun onRecognizerResult(recognizerReply: RecognizerReply) {
                println("recognised: $recognizerReply")
                recognised.countDown()
            }
        }
        // The recognizer must be listening before play(), which blocks until the recorder has read
        // the whole file. stop() then ends the segment.
        recognizer.start(Integer.getInteger("asr", 1))
        microphone.play()
        recognizer.stop()
        // The result arrives after stop, so the test waits for it before destroy.
        recognised.await(10, TimeUnit.SECONDS)
        recognizer.destroy()
    }
}
