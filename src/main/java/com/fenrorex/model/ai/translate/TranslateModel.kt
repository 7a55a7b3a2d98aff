/*
 * Wraps one shared Translate engine, with five providers registered, behind a process-wide model
 * set up through its Property builder. Callers get the Property from creator(), set the fields,
 * call build() to check them, then start() on the returned model. start() turns the fields into a
 * TransRequest and queues it with the callback. Each engine result or error goes to the oldest
 * queued callback.
 */
package com.fenrorex.model.ai.translate

import android.content.Context
import android.text.TextUtils

import com.fenrorex.baidu.translate.BaiduTranslate
import com.fenrorex.google.translate.GoogleTranslate
import com.fenrorex.library.cloud.MonoTranslate
import com.fenrorex.logger.Logger
import com.fenrorex.microsoft.translate.MicrosoftTranslate
import com.fenrorex.model.ai.IModel
import com.fenrorex.model.ai.IProperty
import com.fenrorex.universal.entity.translate.TransRequest
import com.fenrorex.universal.entity.translate.TransRespone
import com.fenrorex.universal.translate.ITranslateCallback
import com.fenrorex.universal.translate.Translate
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.youdao.translate.YoudaoTranslate

import java.lang.ref.WeakReference
import java.security.InvalidParameterException
import java.util.LinkedList

class TranslateModel private constructor(context: Context) : IModel<TranslateModel.Property> {

    companion object {

        /**
         * Held weakly so the model does not keep a context alive; a cleared reference makes the
         * next creator() call rebuild the model.
         */
        private var contextRef: WeakReference<Context?>? = null
        private var translateModel: TranslateModel? = null

        /**
         * Only the first call after a release uses the given context; later calls return the
         * existing Property, so every caller shares and overwrites the same settings.
         */
        fun creator(context: Context): Property {
            if (contextRef?.get() == null) {
                release()
            }
            // The outer test skips locking once the model exists; the inner test stops two threads
            // that both saw null from building twice.
            if (translateModel == null) {
                synchronized(TranslateModel::class.java) {
                    if (translateModel == null) {
                        translateModel = TranslateModel(context)
                    }
                }
            }
            return translateModel!!.mProperty
        }

        private fun release() {
            translateModel?.destroy()
            translateModel = null
        }

    }

    private val mTranslate: Translate = Translate(context)
    private val translateCallback: ITranslateCallback
    private val mProperty = Property()
    // the callback of each request on the worker's queue, in its order
    private val callbacks = LinkedList<ICallback?>()


    init {
        Logger.i("create translate model")
        contextRef = WeakReference(context)
        mTranslate.register(3, BaiduTranslate(context))
        mTranslate.register(5, YoudaoTranslate(context))
        mTranslate.register(4, MonoTranslate())
        mTranslate.register(2, MicrosoftTranslate(context))
        mTranslate.register(1, GoogleTranslate(context))
        mTranslate.start()
        // Every outcome, errors and exceptions included, takes exactly one queued callback, so
        // replies are paired with requests by arrival order, not by session.
        translateCallback = object : ITranslateCallback {
            override fun onResult(result: TransRespone) {
                Logger.d("translate time:${System.currentTimeMillis() - translateStartTime}")
                pending()?.onResult(getReply(result))
            }

            override fun onError(session: Int, code: Int) {
                Logger.w("translate error : $code, session: $session")
                // The code is passed first and the session second, the reverse of the order this
                // handler receives them in.
                pending()?.onError(code, session)
            }

            override fun onException(session: Int, code: Int) {
                Logger.e("translate exception : $code, session: $session")
                pending()?.onError(code, session)
            }
        }
    }

    /**
     * Reset on each start(), so the time logged in onResult runs from the latest start, which need
     * not be the request being answered.
     */
    private var translateStartTime = System.currentTimeMillis()

    override fun start(): Boolean {
        val request = getRequest()
        if (request != null) {
            mTranslate.callback(translateCallback)
            // The callback is queued before putTask so a fast reply never polls an empty queue; a
            // null callback is still queued to keep positions aligned.
            synchronized(callbacks) { callbacks.add(mProperty.callback) }
            mTranslate.putTask(request)
            Logger.d("TransRequest: $request")
            translateStartTime = System.currentTimeMillis()
        } else {
            Logger.w("translate request is null")
        }
        return request != null
    }

    override fun cancel(): Boolean {
        return false
    }

    override fun stop(): Boolean {
        return false
    }

    override fun destroy() {
        mTranslate.destroy()
        translateModel = null
    }

    /**
     * Skips the callback queue; returns null when no request can be built or synchTranslate
     * returns null.
     */
    fun startSynch(): TranslateReply? {
        return getRequest()?.let {
            mTranslate.synchTranslate(it)?.run {
                getReply(this)
            }
        }
    }

    /**
     * poll() yields null both for a queued null callback and for an empty queue, and the ?.
     * callers then drop the result.
     */
    private fun pending() = synchronized(callbacks) { callbacks.poll() }

    /**
     * A response language with no value maps to id -1, matching the Property defaults.
     */
    private fun getReply(respone: TransRespone?) =
        respone?.run { TranslateReply(session, srcLang?.id ?: -1, dstLang?.id ?: -1, text) }

    private fun getRequest(): TransRequest? {
        var request: TransRequest? = null
        contextRef?.get()?.run {
            val srcLang = ConfigUtils.getLanguage(this, mProperty.srcLangId)
            if (srcLang != null) {
                val dstLang = ConfigUtils.getLanguage(this, mProperty.dstLangId)
                request = if (dstLang != null) {
                    // text must already be set; build() checks this before start() is called.
                    TransRequest(mProperty.session, srcLang, dstLang, mProperty.text!!)
                } else {
                    Logger.w("translate, no support language ${mProperty.dstLangId}")
                    null
                }
            } else {
                Logger.w("translate, no support language ${mProperty.srcLangId}")
            }
        } ?: Logger.w("translate, invalid context")
        return request
    }

    private fun build(): TranslateModel {
        checkProperty()
        return this
    }

    /**
     * Ids below zero, including the -1 defaults, and null or empty text throw
     * InvalidParameterException.
     */
    private fun checkProperty() {
        if (mProperty.srcLangId < 0) {
            throw InvalidParameterException("Invalid source language id = ${mProperty.srcLangId}")
        }
        if (mProperty.dstLangId < 0) {
            throw InvalidParameterException("Invalid traget language id = ${mProperty.dstLangId}")
        }
        if (TextUtils.isEmpty(mProperty.text)) {
            throw InvalidParameterException("Invalid translate text = ${mProperty.text}")
        }
    }

    /**
     * The model's single Property holds the settings that each later start() or startSynch()
     * reads, so values persist between requests until set again.
     */
    inner class Property : IProperty {

        var session: Int = 0
            private set
        var srcLangId: Int = -1
            private set
        var dstLangId: Int = -1
            private set
        var text: String? = null
            private set
        var callback: ICallback? = null
            private set

        fun session(session: Int): Property {
            this.session = session
            return this
        }

        fun srcLangId(langId: Int): Property {
            this.srcLangId = langId
            return this
        }

        fun dstLangId(langId: Int): Property {
            this.dstLangId = langId
            return this
        }

        fun text(text: String): Property {
            this.text = text
            return this
        }

        fun callback(callback: ICallback?): Property {
            this.callback = callback
            return this
        }

        /**
         * Checks the settings and returns the outer model, on which start() or startSynch() is
         * then called.
         */
        fun build() = this@TranslateModel.build()
    }
}
