/*
 * Runs translation requests on engines registered by provider id, chosen by the source language.
 * putTask queues a request; once start has run, one worker thread takes the requests in order and
 * passes each result to the callback. synchTranslate instead runs one request on the caller's
 * thread with no callback. destroy interrupts the worker and drops waiting requests, after which
 * start may create a new worker.
 */
package com.fenrorex.universal.translate

import android.content.Context
import android.util.SparseArray
import com.fenrorex.logger.Logger
import com.fenrorex.universal.EngineException
import com.fenrorex.universal.entity.translate.TransRequest
import com.fenrorex.universal.entity.translate.TransRespone
import java.util.concurrent.LinkedBlockingQueue

/** Translates requests on the engine registered under the source language's translation provider id. */
class Translate(context: Context) {
    companion object {
        const val ERROR_EXCEPTION = 7001
    }

    private val engines = SparseArray<ITranslate>()
    private val tasks = LinkedBlockingQueue<TransRequest>()
    @Volatile
    private var callback: ITranslateCallback? = null
    private var worker: Thread? = null

    fun register(id: Int, engine: ITranslate) {
        engines.put(id, engine)
    }

    fun callback(callback: ITranslateCallback) {
        this.callback = callback
    }

    @Synchronized
    fun start() {
        if (worker != null) return
        worker = Thread({
            try {
                while (true) {
                    val request = tasks.take()
                    // A refused or failed request yields null and has already been reported, so
                    // onResult is skipped.
                    translate(request, callback)?.let { callback?.onResult(it) }
                }
            } catch (e: InterruptedException) {
                Logger.d("translate worker stopped")
            }
        }, "Translate").apply { start() }
    }

    fun putTask(request: TransRequest) {
        tasks.put(request)
    }

    /**
     * Errors are only logged here; the caller just sees null.
     */
    fun synchTranslate(request: TransRequest): TransRespone? = translate(request, null)

    @Synchronized
    fun destroy() {
        worker?.interrupt()
        worker = null
        tasks.clear()
    }

    private fun translate(request: TransRequest, callback: ITranslateCallback?): TransRespone? {
        try {
            // A source language with no translation provider, or with an unregistered id, is
            // refused as NO_ENGINE.
            val engine = engines.get(request.srcLang.translation?.provider ?: -1)
                ?: throw EngineException(EngineException.NO_ENGINE)
            return engine.translate(request)
        } catch (e: EngineException) {
            Logger.w("translate refused: ${e.code}")
            callback?.onError(request.session, e.code)
        } catch (e: RuntimeException) {
            Logger.e("translate exception: $e")
            callback?.onException(request.session, ERROR_EXCEPTION)
        }
        return null
    }
}
