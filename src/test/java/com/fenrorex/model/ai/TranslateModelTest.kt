/*
 * Checks TranslateModel against engines that reply with "[source>target] text", here from en-US to
 * fr-FR. creator fixes session 5 and destination 3, and lets each test decide what onResult does,
 * by default queuing the reply. The tests cover start and startSynch, replies reaching their own
 * callbacks while earlier requests are pending, and invalid settings.
 */
package com.fenrorex.model.ai

import com.fenrorex.model.ai.translate.ICallback
import com.fenrorex.model.ai.translate.TranslateModel
import com.fenrorex.model.ai.translate.TranslateReply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.InvalidParameterException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TranslateModelTest {
    private val replies = LinkedBlockingQueue<TranslateReply>()

    private fun creator(srcLangId: Int, text: String = "good morning", onResult: (TranslateReply) -> Unit = { replies.add(it) }) =
        TranslateModel.creator(RuntimeEnvironment.getApplication()).session(5).srcLangId(srcLangId).dstLangId(3)
            .text(text).callback(object : ICallback {
                override fun onResult(result: TranslateReply?) {
                    onResult(result!!)
                }

                override fun onError(state: Int, session: Int) {}
            })

    @Test
    fun translatesOnTheWorkerAndOnTheCallersThread() {
        val model = creator(1).build()
        // The reply holds session 5, source 1, destination 3 and the translated text.
        val expected = TranslateReply(5, 1, 3, "[en-US>fr-FR] good morning")
        assertTrue(model.start())
        assertEquals(expected, replies.poll(5, TimeUnit.SECONDS))
        assertEquals(expected, model.startSynch())
        model.destroy()
    }

    @Test
    fun eachPendingRequestAnswersItsOwnCallback() {
        val gate = CountDownLatch(1)
        val mine = LinkedBlockingQueue<TranslateReply>()
        // This callback blocks until gate opens, so the next two requests are started while this
        // one is still pending.
        val model = creator(1, "wait") { gate.await() }.build()
        model.start()
        creator(1, "first") { mine.add(it) }.build().start()
        creator(1, "second").build().start()
        gate.countDown()
        // Each reply reaches the callback of the model that sent it.
        assertEquals("[en-US>fr-FR] first", mine.poll(5, TimeUnit.SECONDS)?.resultText)
        assertEquals("[en-US>fr-FR] second", replies.poll(5, TimeUnit.SECONDS)?.resultText)
        model.destroy()
    }

    @Test
    fun invalidSettingsAreRefused() {
        // With an unknown source language, start returns false and startSynch returns null.
        val model = creator(99).build()
        assertFalse(model.start())
        assertNull(model.startSynch())
        model.destroy()
        // A negative language id and empty text are refused already in build.
        for (property in listOf(creator(-1), creator(1, ""))) {
            try {
                property.build()
                throw AssertionError("no InvalidParameterException")
            } catch (e: InvalidParameterException) {
            }
        }
    }
}
