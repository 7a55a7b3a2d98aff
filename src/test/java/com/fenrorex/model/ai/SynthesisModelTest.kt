/*
 * Exercises SynthesisModel under Robolectric by turning every callback into a string in one
 * blocking queue. Each test can then assert the exact order of started, audio, finished and error
 * events, waiting up to 5 seconds for each. creator gives each session its own .wav path in the
 * cache directory and turns autoPlay off. Languages 4 and 5 produce PCM and language 1 MP3.
 * tearDown calls destroy on a freshly built model instead of one a test kept.
 */
package com.fenrorex.model.ai

import com.fenrorex.model.ai.synthesis.ICallback
import com.fenrorex.model.ai.synthesis.SynthesisModel
import com.fenrorex.model.ai.synthesis.SynthesisReply
import com.fenrorex.universal.speech.ISynthesis
import com.fenrorex.universal.speech.Synthesis
import com.fenrorex.universal.speech.SynthesisData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack
import java.io.File
import java.security.InvalidParameterException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class SynthesisModelTest {
    private val context = RuntimeEnvironment.getApplication()
    private val events = LinkedBlockingQueue<String>()
    /**
     * This runs inside onStarted on the worker, before the engine is called, so a test can queue
     * or stop tasks from there.
     */
    private var whenStarted: (Int) -> Unit = {}
    private val callback = object : ICallback {
        override fun onAudio(reply: SynthesisReply?) {
            events.add("audio $reply")
        }

        override fun onStarted(session: Int) {
            whenStarted(session)
            events.add("started $session")
        }

        override fun onFinished(session: Int) {
            events.add("finished $session")
        }

        override fun onError(state: Int, session: Int) {
            events.add("error $state $session")
        }
    }

    private fun path(name: String) = File(context.cacheDir, name).path

    private fun creator(langId: Int, session: Int, text: String = "hi there") = SynthesisModel.creator(context)
        .langId(langId).text(text).session(session).audioPath(path("s$session.wav")).autoPlay(false).callback(callback)

    /**
     * Gives null when no event arrives within 5 seconds.
     */
    private fun next() = events.poll(5, TimeUnit.SECONDS)

    @After
    fun tearDown() {
        creator(4, 0).build().destroy()
    }

    @Test
    fun synthesisDeliversPcmOrMp3ByEngine() {
        assertTrue(creator(4, 3).build().start())
        assertEquals("started 3", next())
        // Language 4 writes PCM (type 2) to the session's path with .pcm in place of .wav.
        assertEquals("audio ${SynthesisReply(3, 4, 2, path("s3.pcm"))}", next())
        assertEquals("finished 3", next())
        // This is 3200 bytes, or 100 ms of 16 kHz 16-bit audio, for each of the 8 characters in
        // "hi there".
        assertEquals(8 * 3200L, File(path("s3.pcm")).length())
        // No open descriptor of this process may still point at the PCM file, so the writer must
        // have closed it.
        assertTrue(File("/proc/self/fd").listFiles()!!.none { it.canonicalPath == File(path("s3.pcm")).canonicalPath })
        // the cloud engines answer with MP3
        assertTrue(creator(1, 4).build().start())
        assertEquals("started 4", next())
        // MP3 is type 1 with a .mp3 path, and the file's first byte must be 0xFF.
        assertEquals("audio ${SynthesisReply(4, 1, 1, path("s4.mp3"))}", next())
        assertEquals(0xFF, File(path("s4.mp3")).readBytes()[0].toInt() and 0xFF)
    }

    @Test
    fun queuedTasksRunInOrderAndStopEndsTheCurrentOne() {
        // a task queued while another runs leaves that one's settings alone
        whenStarted = { if (it == 1) creator(5, 2).build().putTask() }
        creator(5, 1).build().start()
        // putTask queues session 2 behind session 1 without clearing anything, so both run fully,
        // in order.
        assertEquals(listOf(1, 2).flatMap { listOf("started $it", "audio ${SynthesisReply(it, 5, 2, path("s$it.pcm"))}", "finished $it") },
            List(6) { next() })
        // The stop comes through another model during session 5's onStarted. Its audio is then
        // discarded, so the next event is session 6 starting, not 5's audio or finish.
        whenStarted = { if (it == 5) creator(5, 5).build().stop() }
        creator(5, 5).build().start()
        assertEquals("started 5", next())
        creator(5, 6).build().putTask()
        assertEquals("started 6", next())
    }

    @Test
    fun anEngineFailureIsReportedAndLaterTasksStillRun() {
        // The model is built first, so that the test's own registration under 8, the provider
        // serving language 4, comes after any made while building.
        creator(4, 1).build()
        Synthesis.register(8, object : ISynthesis {
            override fun synthesize(data: SynthesisData) = throw IllegalStateException("engine failure")
        })
        creator(4, 1).build().start()
        creator(5, 2).build().putTask()
        // A RuntimeException from the engine becomes error 6001, and the worker goes on to the
        // next task.
        assertEquals(listOf("started 1", "error 6001 1", "started 2"), List(3) { next() })
    }

    @Test
    fun autoPlayWritesThePcmToAnAudioTrack() {
        val played = AtomicInteger()
        // Counts the bytes written to any AudioTrack.
        ShadowAudioTrack.addAudioDataListener { _, audio, _ -> played.addAndGet(audio.size) }
        creator(4, 1, "abc").autoPlay(true).build().start()
        // Drains events until finished or a timeout.
        while (next() !in listOf("finished 1", null)) continue
        creator(4, 2).autoPlay(false).build().start()
        while (next() !in listOf("finished 2", null)) continue
        // Only the autoPlay task is played: "abc" gives 3 * 3200 bytes, and the second task adds
        // none.
        assertEquals(3 * 3200, played.get())
    }

    @Test
    fun invalidSettingsAreRefused() {
        // An unknown language passes build, but start returns false.
        assertFalse(creator(99, 1).build().start())
        for (property in listOf(creator(-1, 1), creator(4, 1, ""))) {
            try {
                property.build()
                throw AssertionError("no InvalidParameterException")
            } catch (e: InvalidParameterException) {
            }
        }
    }
}
