/*
 * Keeps a table of recognition engines keyed by provider id and routes calls to one active engine.
 * startRecognition stops the active engine, picks the one for the language's recognition provider
 * and starts it with the stored callback. Audio writes and stop then go to that engine until the
 * next start or stopRecognition.
 */
package com.fenrorex.universal.speech

import android.util.SparseArray
import com.fenrorex.logger.Logger
import com.fenrorex.universal.EngineException
import com.fenrorex.universal.entity.language.Language

/** Hands recognition to the engine registered under the language's recognition provider id. */
object Recognition {
    private val engines = SparseArray<IRecognition>()
    private var callback: IRecognitionCallback? = null
    @Volatile
    private var engine: IRecognition? = null

    fun register(id: Int, engine: IRecognition) {
        engines.put(id, engine)
    }

    fun callback(callback: IRecognitionCallback) {
        this.callback = callback
    }

    fun startRecognition(mode: Int, language: Language) {
        // Without a callback the call is ignored and the active engine keeps running.
        val callback = callback ?: return
        engine?.stop()
        // A language with no recognition provider looks up -1; any unregistered id yields null.
        engine = engines.get(language.recognition?.provider ?: -1)
        engine?.start(mode, language, callback) ?: run {
            Logger.w("no recognition engine for language ${language.id}")
            callback.onError(EngineException.NO_ENGINE)
        }
    }

    fun writeShortAudio(type: Int, session: Int, audio: ByteArray?) {
        engine?.writeShortAudio(type, session, audio)
    }

    fun writeStreamAudio(audio: ByteArray) {
        engine?.writeStreamAudio(audio)
    }

    fun stopRecognition() {
        engine?.stop()
        engine = null
    }

    fun destroy() {
        stopRecognition()
        engines.clear()
    }
}
