/*
 * Runs speech recognition through the shared Recognition dispatcher. It feeds the recognizer
 * microphone audio from Recorder unless the language's provider captures audio itself, and it can
 * also encode the same audio to a file. One instance lives in the companion object: creator
 * returns its inner Property, which callers configure fluently and check with build before calling
 * start. In short mode, audio goes in segments marked 1 (open), 2 (data) and 3 (close), and a new
 * segment opens whenever a last result or error 10118 arrives while isRecognizing is set. Text
 * builds up in resultText and reaches the caller as one RecognizerReply only after recognition has
 * stopped.
 */
package com.fenrorex.model.ai.recognizer

import android.content.Context
import android.text.TextUtils

import com.fenrorex.ai.local.asr.GGFreeRecognize
import com.fenrorex.google.speech.GoogleRecognition
import com.fenrorex.library.cloud.MonoRecognition
import com.fenrorex.library.codec.Encoder
import com.fenrorex.library.iflytek.IflytekRecognition
import com.fenrorex.logger.Logger
import com.fenrorex.microsoft.recognizer.MicrosoftRecognition
import com.fenrorex.model.ai.AIConstants
import com.fenrorex.model.ai.IModel
import com.fenrorex.model.ai.IProperty
import com.fenrorex.nuance.NuanceRecognition
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.record.IRecordCallback
import com.fenrorex.universal.record.Recorder
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.Recognition
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.utils.ConfigUtils

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.security.InvalidParameterException

class RecognizerModel private constructor(context: Context): IModel<RecognizerModel.Property> {

    companion object {

        /**
         * This is the single shared instance; release and destroy clear it so that the next
         * creator call builds a new one.
         */
        private var recognizerModel: RecognizerModel? = null
        /**
         * The context is held weakly; once it is collected, creator discards the old instance and
         * getLanguage returns null.
         */
        private var contextRef: WeakReference<Context>? = null

        /**
         * Creates the instance with double-checked locking and returns its Property. An instance
         * that already exists keeps its earlier Property values, so callers should set every field
         * they depend on.
         */
        fun creator(context: Context): Property {
            if (contextRef?.get() == null) release()
            if (null == recognizerModel) {
                synchronized(RecognizerModel::class.java) {
                    if (null == recognizerModel) {
                        recognizerModel = RecognizerModel(context)
                    }
                }
            }
            return recognizerModel?.mProperty!!
        }

        private fun release() {
            recognizerModel?.destroy()
            recognizerModel = null
        }
    }

    private val mProperty = Property()
    private var mEncoder: Encoder? = null

    /**
     * True from a successful startRecognizer until the next stop or exception; the callbacks use
     * it to choose between opening another segment and delivering the final reply.
     */
    private var isRecognizing = false
    /**
     * Collects text across segments and gets a fresh buffer on each successful start.
     */
    private var resultText: StringBuffer? = null
    /**
     * Stamped when recognition stops, so the final onResult can log the time from stop to reply.
     */
    private var recognizerStopTime: Long = System.currentTimeMillis()

    override fun start(): Boolean {
        Logger.d("start recognition, $mProperty")
        // The recorder and encoder run only when this class supplies the audio. If the encoder
        // fails, everything stops and start returns false; otherwise start returns true, even when
        // startRecognizer then reports 5006 through the callback.
        if (!isUseMic()) {
            startRecorder()
            if (mProperty.saveFile) {
                val state = startEncoder()
                if (state != 0) {
                    stop()
                    return false
                }
            }
        }
        startRecognizer()
        return true
    }

    override fun stop(): Boolean {
        Logger.d("stop recognition")
        // Audio input stops before stopRecognizer writes the closing marker 3.
        stopRecorder()
        stopEncoder()
        stopRecognizer()
        return true
    }

    override fun cancel() = false

    /**
     * Besides stopping, this clears the shared instance, so the next creator call registers the
     * engines again.
     */
    override fun destroy() {
        stop()
        Recognition.destroy()
        recognizerModel = null
    }

    // these providers capture the audio themselves, so the recorder is not started
    private fun isUseMic(): Boolean {
        val language = getLanguage()
        // A missing language or recognition config yields -1, which selects the recorder path.
        val provider = language?.recognition?.provider ?: -1
        return provider == 8 ||
                provider == 9 ||
                provider == 21
    }

    private fun getLanguage(): Language? {
        val context = contextRef?.get()
        if (context == null) {
            Logger.w("context is null")
            return null
        }
        return ConfigUtils.getLanguage(context, mProperty.langId)
    }


    private fun startRecognizer() {
        // Cleared first so that an unknown language falls through to the 5006 error below.
        isRecognizing = false
        Recognition.callback(recognizerCallback)
        getLanguage()?.let {
            Recognition.startRecognition(mProperty.recognizerMode, it)
            // Opens the first short segment before any recorder audio arrives.
            againRecognizer()
            resultText = StringBuffer()
            isRecognizing = true
        } ?: run { Logger.w("invalid language id ${mProperty.langId}") }
        if (!isRecognizing) {
            mProperty.callback?.onError(5006)
            stop()
        }
    }

    private fun againRecognizer() {
        // Only short mode needs an open segment; stream mode writes audio directly.
        when (mProperty.recognizerMode) {
            AIConstants.RECOGNIZER_MODE_SHORT -> {
                Logger.i("short recognizer audio start")
                // 1: begin a short audio segment
                Recognition.writeShortAudio(1, mProperty.session, null)
            }
        }
    }

    private fun stopRecognizer() {
        // The guard lets repeated stop calls, such as stop inside a callback after an earlier
        // stop, skip the end marker and stopRecognition.
        if (isRecognizing) {
            isRecognizing = false
            when (mProperty.recognizerMode) {
                // 3: end the short audio segment
                AIConstants.RECOGNIZER_MODE_SHORT ->
                    Recognition.writeShortAudio(3, mProperty.session, null)
            }
            recognizerStopTime = System.currentTimeMillis()
            Recognition.stopRecognition()
        }
    }

    private fun startRecorder() {
        Recorder.setCallback(recordCallback)
        if (!Recorder.isRecording()) {
            Recorder.startRecord()
        }
    }

    private fun stopRecorder() {
        Recorder.stopRecord()
    }

    /**
     * Returns 0 on success, 2003 for an empty file path, 3004 when building throws
     * IllegalArgumentException, and otherwise the result of Encoder.start. If the context is gone,
     * it returns 0 without creating an encoder, so recognition goes on without a file.
     */
    private fun startEncoder(): Int {
        var state = 0
        if (mProperty.saveFile) {
            if (TextUtils.isEmpty(mProperty.filePath)) {
                state = 2003
            } else {
                try {
                    contextRef?.get()?.let { context ->
                        try {
                            val file = File(mProperty.filePath)
                            // Any old file at the target path is deleted before the encoder writes
                            // a new one.
                            if (file.exists()) file.delete()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        mEncoder = Encoder.build(context, mProperty.encodeWay)
                            .sampleRate(Encoder.SAMPLE_RATE_16K)
                            .channel(Encoder.CHANNEL_ONE)
                            .fileSavePath(mProperty.filePath!!)
                            .callback(object : Encoder.Callback{
                                // Encoder errors are passed to the caller but do not stop
                                // recognition.
                                override fun onError(errorCode: Int) {
                                    mProperty.callback?.onError(errorCode)
                                }
                            })
                        state = mEncoder!!.start()
                    }
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                    state = 3004
                }
            }
        }
        return state
    }

    private fun stopEncoder() {
        // Clearing mEncoder stops recordCallback from passing audio to a destroyed encoder.
        mEncoder?.let {
            it.destroy()
            mEncoder = null
        }
    }

    private val recognizerCallback = object : IRecognitionCallback {

        override fun onError(code: Int) {
            Logger.w("recognition error : $code")
            // While still recognizing, 10118 only opens a new short segment, so recognition
            // carries on.
            if (isRecognizing && code == 10118) {
                againRecognizer()
            } else {
                mProperty.callback?.onError(code)
                stop()
                if (code == 10118) {
                    val isStream = mProperty.recognizerMode == AIConstants.RECOGNIZER_MODE_STREAM
                    val text = resultText?.toString() ?: ""
                    val endResult = RecognizerReply(mProperty.session, mProperty.langId, isStream, text, mProperty.filePath)
                    mProperty.callback?.onResult(endResult)
                }
            }
        }

        override fun onResult(result: RecognitionResult) {
            val text = result.text
            // Empty texts are skipped, so only real text goes into the buffer.
            if (!TextUtils.isEmpty(text)) resultText?.append(text)
            Logger.d("RecognitionResult: $result")
            // A last result while still recognizing ends just one segment. The reply is sent only
            // for a last result that arrives after stop has cleared isRecognizing. For example,
            // segment texts "hello " and "world" followed by stop give the reply text "hello
            // world".
            if (result.last) {
                if (isRecognizing) {
                    againRecognizer()
                } else {
                    result.text = resultText.toString()
                    Logger.i("onResult text：${result.text}")
                    val time = System.currentTimeMillis() - recognizerStopTime
                    Logger.d("onRecognizer time: $time")
                    // Session, language and stream come from the result, while audioPath comes
                    // from the current Property.
                    val endResult = RecognizerReply(result.session, result.language.id, result.stream, resultText.toString(), mProperty.filePath)
                    mProperty.callback?.onResult(endResult)
                }
            }
        }

        override fun onBeginSpeech() {
        }

        override fun onAudio(audio: ByteArray) {
        }

        override fun onEndSpeech() {
        }

        override fun onException(code: Int) {
            Logger.e("recognition exception : $code")
            // Cleared before stop, so stopRecognizer skips the end marker and stopRecognition, and
            // only the recorder and encoder are shut down.
            isRecognizing = false
            mProperty.callback?.onError(code)
            stop()
        }

        override fun onFinished() {
        }

        override fun onVolume(volume: Int) {
            mProperty.volumeCallback?.onVolume(volume)
        }
    }

    private val recordCallback = object : IRecordCallback {

        override fun onAudio(audio: ByteArray) {
            // In short mode each recorder chunk is written with marker 2 into the session's open
            // segment; in stream mode it is passed straight through.
            when (mProperty.recognizerMode) {
                // 2: write audio into the current short segment
                AIConstants.RECOGNIZER_MODE_SHORT -> Recognition.writeShortAudio(2, mProperty.session, audio)
                AIConstants.RECOGNIZER_MODE_STREAM -> Recognition.writeStreamAudio(audio)
            }
            // The same chunks go to the encoder when a file is wanted, so the file gets the audio
            // that was sent to recognition.
            if (mProperty.saveFile) {
                mEncoder?.putAudio(audio)
            }
        }

        override fun onStarted() {
        }

        // Recorder errors are reported but do not stop recognition.
        override fun onError(code: Int) {
            mProperty.callback?.onError(code)
        }

        override fun onFinish() {
        }
    }

    init {
        // Sets the companion's weak context, which creator, getLanguage and startEncoder read.
        contextRef = WeakReference(context)
        // Each engine is registered under an integer id; 8 and 9 are among the providers that
        // isUseMic treats as capturing their own audio.
        Recognition.register(0, IflytekRecognition(context))
        Recognition.register(4, MonoRecognition(context))
        Recognition.register(2, MicrosoftRecognition(context))
        Recognition.register(1, GoogleRecognition(context))
        Recognition.register(8, NuanceRecognition(context))
        Recognition.register(
            9,
            GGFreeRecognize(context)
        )
        Recognition.callback(recognizerCallback)
    }

    /**
     * An inner class, so build can reach the outer model. Fields are read-only from outside and
     * are set through fluent methods that each return this.
     */
    inner class Property : IProperty {

        var session: Int = 0
            private set
        /**
         * The -1 defaults for mode and langId make build throw until both are set.
         */
        var recognizerMode: Int = -1
            private set
        var callback: ICallback? = null
            private set
        var volumeCallback: IVolumeCallback? = null
            private set
        /**
         * Java callers see the getter as isSaveFile.
         */
        @get:JvmName("isSaveFile")
        var saveFile: Boolean = false
            private set
        var filePath: String? = null
            private set
        var encodeWay: Int = 0
            private set
        var langId: Int = -1
            private set

        fun session(session: Int): Property {
            this.session = session
            return this
        }

        fun encodeWay(way: Int): Property {
            encodeWay = way
            return this
        }

        fun langId(langId: Int): Property {
            this.langId = langId
            return this
        }

        fun filePath(filePath: String): Property {
            this.filePath = filePath
            return this
        }

        fun saveFile(save: Boolean): Property {
            saveFile = save
            return this
        }

        fun recognizerMode(mode: Int): Property {
            recognizerMode = mode
            return this
        }

        fun callback(callback: ICallback): Property {
            this.callback = callback
            return this
        }

        fun volumeCallback(callback: IVolumeCallback?): Property {
            this.volumeCallback = callback
            return this
        }

        fun build(): RecognizerModel {
            return this@RecognizerModel.build()
        }

        override fun toString(): String {
            return "Property(session=$session, recognizerMode=$recognizerMode, saveFile=$saveFile, filePath=$filePath, encodeWay=$encodeWay, langId=$langId)"
        }
    }

    /**
     * Throws InvalidParameterException for a negative langId or for a mode other than short or
     * stream; for example, recognizerMode(2) fails. Otherwise it returns this unchanged.
     */
    private fun build(): RecognizerModel {
        if (mProperty.langId < 0)
            throw InvalidParameterException("Invalid recognizer language id = ${mProperty.langId}")
        when (mProperty.recognizerMode) {
            AIConstants.RECOGNIZER_MODE_STREAM, AIConstants.RECOGNIZER_MODE_SHORT -> {}
            else -> {
                throw InvalidParameterException("Invalid recognizer mode = ${mProperty.recognizerMode}")
            }
        }
        return this
    }
}
