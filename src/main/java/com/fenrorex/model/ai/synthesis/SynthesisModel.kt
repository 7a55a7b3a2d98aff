/*
 * Process-wide text-to-speech front end. Callers get its Property builder from creator, set
 * language, text, session, output path and listener, then call build to validate and start or
 * putTask. Each request stores a snapshot of the builder in mSessions, keyed by session id, so
 * later builder changes do not alter queued work. The shared Synthesis object reports lifecycle
 * events to synthesisCallback and audio files to audioCallback. Both callbacks look up the
 * snapshot by session and forward to its ICallback, and the entry is dropped when that session
 * finishes or errors.
 */
package com.fenrorex.model.ai.synthesis

import android.content.Context
import android.text.TextUtils
import android.util.SparseArray
import com.fenrorex.ai.local.tts.GGFreeSynthesis
import com.fenrorex.google.speech.GoogleSynthesis
import com.fenrorex.google.speech.GoogleSynthesisV2
import com.fenrorex.library.cloud.MonoSynthesis
import com.fenrorex.library.iflytek.IflytekSynthesis
import com.fenrorex.logger.Logger
import com.fenrorex.microsoft.speech.MicrosoftSynthesis
import com.fenrorex.model.ai.IModel
import com.fenrorex.model.ai.IProperty
import com.fenrorex.nuance.NuanceSynthesis
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.Synthesis
import com.fenrorex.universal.speech.SynthesisData
import com.fenrorex.universal.utils.ConfigUtils
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.lang.ref.WeakReference
import java.security.InvalidParameterException

class SynthesisModel private constructor(context: Context) : IModel<SynthesisModel.Property> {

    /**
     * The single builder handed out by creator; start and putTask read its current values, so they
     * decide each new request.
     */
    private val mProperty: Property = Property()

    private val mSynthesis: Synthesis = Synthesis
    /**
     * Request snapshots by session id; a repeated id overwrites the older entry, and entries leave
     * only on finish or error.
     */
    private val mSessions: SparseArray<Property> = SparseArray()

    /**
     * Reset only by start, so the time logged on finish for a task queued with putTask counts from
     * the last start call.
     */
    private var synthesisStartTime: Long = System.currentTimeMillis()

    companion object {
        // Set only in init; a later creator call with another context does not replace it while
        // the first one is still reachable.
        private var contextRef: WeakReference<Context>? = null
        private var synthesisModel: SynthesisModel? = null
        fun creator(context: Context): Property {
            // A collected context leaves getRequest unable to build requests, so the old instance
            // is destroyed and a new one is made with this context; on the first call release does
            // nothing.
            if (contextRef?.get() == null) {
                release()
            }
            if (synthesisModel == null) {
                synchronized(SynthesisModel::class.java) {
                    if (synthesisModel == null) {
                        synthesisModel = SynthesisModel(context)
                    }
                }
            }
            return synthesisModel!!.mProperty
        }


        private fun release() {
            synthesisModel?.destroy()
            synthesisModel = null
        }
    }

    override fun start(): Boolean {
        // Re-attached on every start so lifecycle events keep coming back to this model.
        mSynthesis.callback(synthesisCallback)

        val request = getRequest()
        request?.let {
            synthesisStartTime = System.currentTimeMillis()
            // Stored before starting so that onStarted for this session can already find its
            // snapshot.
            mSessions.put(mProperty.session, mProperty.copy())
            Logger.d("start synthesis, request: $it")
            mSynthesis.autoPlay(mProperty.isAutoPlay)
            mSynthesis.startSynthesis(it)
        }

        // False when the context is gone or no language config exists for langId; nothing is
        // started then.
        return request != null
    }

    override fun stop(): Boolean {
        Logger.d("stop synthesis")
        mSynthesis.stopSynthesis()
        return true
    }

    override fun cancel(): Boolean {
        return false
    }

    override fun destroy() {
        Logger.d("destroy synthesis")
        mSynthesis.destroy()
        // contextRef stays set, so the next creator call builds a new model with the old context
        // if it is still alive.
        synthesisModel = null
    }

    /**
     * Queues a request behind the current one; unlike start, it sets neither autoplay nor the
     * start time.
     */
    fun putTask(): Boolean {
        val request = getRequest()
        request?.let {
            mSessions.put(mProperty.session, mProperty.copy())
            mSynthesis.putSynthesis(it)
        }
        return request != null
    }

    /**
     * Requires text to be set, as build checks; text!! throws when it was never set.
     */
    private fun getRequest(): SynthesisData? {
        return contextRef?.get()?.let {
            ConfigUtils.getLanguage(it, mProperty.langId)?.let {
                SynthesisData(it, mProperty.text!!, session = mProperty.session)
            }
        }
    }

    private val synthesisCallback = object : ISynthesisCallback {

        // onFinished carries no session id, so the most recently started session is remembered
        // here and is the one credited with the finish.
        private var current: Int = -1

        override fun onStarted(session: Int) {
            this.current = session
            mSessions.get(session)?.let {
                it.callback?.onStarted(session)
            }
        }

        override fun onError(session: Int, code: Int) {
            Logger.w("synthesis error : $code, sessoion : $session")
            mSessions.get(session)?.let {
                it.callback?.onError(code, session)
                // A failed session is forgotten, so later audio or finish events for it find
                // nothing.
                mSessions.remove(session)
            }
        }

        override fun onFinished() {
            val property = mSessions.get(current)
            if (property != null) {
                property.callback?.onFinished(current)
                Logger.d("synthesis time:" + (System.currentTimeMillis() - synthesisStartTime))
                mSessions.remove(current)
            } else {
                Logger.d("synthesis finish, property is null")
            }
        }

        override fun onPCMAudio(audio: ByteArray) {
        }

        override fun onMP3Audio(audio: ByteArray) {
        }

        override fun onPaused() {
        }

        override fun onResumed() {
        }
    }

    private val audioCallback: ITTSAudioCallback = object : ITTSAudioCallback {
        override fun onTTSAudio(session: Int, audioType: Int, audioPath: String) {
            // Sessions that already finished or failed have no snapshot, so late audio for them is
            // dropped.
            mSessions.get(session)?.let { property ->
                var reply: SynthesisReply? = null
                var path: String? = property.audioPath
                // swap the target file extension for the audio type
                if (audioType == Synthesis.AUDIO_MP3) {
                    // Example: audioPath /x/out.wav with AUDIO_MP3 becomes /x/out.mp3; a path
                    // without a dot is kept unchanged.
                    if (!TextUtils.isEmpty(path) && path!!.contains(".")) {
                        path = path.substring(0, path.lastIndexOf(".")) + ".mp3"
                    }
                } else if (audioType == Synthesis.AUDIO_PCM) {
                    if (!TextUtils.isEmpty(path) && path!!.contains(".")) {
                        path = path.substring(0, path.lastIndexOf(".")) + ".pcm"
                    }
                }

                // With no audioPath nothing is copied and onAudio is not called at all.
                if (!TextUtils.isEmpty(path)) {
                    val srcFile = File(audioPath)
                    if (srcFile.exists()) {
                        val dstFile = File(path)
                        // Appends rather than overwrites, so several chunks for one session
                        // collect in one file, after any content already at that path.
                        if (appendFile(srcFile, dstFile)) {
                            reply = SynthesisReply(session, property.langId, audioType, dstFile.path)
                        } else {
                            Logger.w("copy synthesis audio file failure, source: $audioPath , target: ${property.audioPath}")
                        }
                    } else {
                        Logger.w("invalid synthesis audio file $audioPath")
                    }
                    // Receives null when the source file is missing or the copy failed.
                    property.callback?.onAudio(reply)
                }
            }
        }
    }

    init {
        contextRef = WeakReference(context)
        // Each engine is registered under its own integer key in the shared Synthesis object.
        mSynthesis.register(0, IflytekSynthesis(context))
        mSynthesis.register(1, GoogleSynthesis(context))
        mSynthesis.register(2, MicrosoftSynthesis(context))
        mSynthesis.register(4, MonoSynthesis(context))
        mSynthesis.register(8, NuanceSynthesis(context))
        mSynthesis.register(9, GGFreeSynthesis(context))
        mSynthesis.register(11, GoogleSynthesisV2(context))
        mSynthesis.ttsAudioCallback(audioCallback)
        mSynthesis.callback(synthesisCallback)

    }


    private fun appendFile(srcFile: File, dstFile: File): Boolean {
        var readStream: InputStream? = null
        var rwDst: RandomAccessFile? = null

        try {
            if (srcFile.exists()) {
                if (!dstFile.exists()) {
                    // Missing parent folders are made first, because createNewFile fails without
                    // them.
                    if (!dstFile.parentFile.exists())
                        dstFile.parentFile.mkdirs()
                    dstFile.createNewFile()
                }

                rwDst = RandomAccessFile(dstFile, "rw")
                // Seeking to the current length makes every write land after the existing bytes.
                rwDst.seek(rwDst.length())
                readStream = FileInputStream(srcFile)
                val buf = ByteArray(8 * 1024)
                var rdSize = readStream.read(buf)
                // Copies in pieces of up to 8 KiB; read returns -1 at end of stream, which ends
                // the loop.
                while (rdSize > 0) {
                    rwDst.write(buf, 0, rdSize)
                    rdSize = readStream.read(buf)
                }
                return true
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                readStream?.close()
                rwDst?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return false
    }

    /**
     * Inner so that build can reach the owning model; every setter returns this for chaining.
     */
    inner class Property : IProperty {
        var langId: Int = -1
            private set

        var text: String? = null
            private set

        var isAutoPlay: Boolean = true
            private set

        var audioPath: String? = null
            private set

        /**
         * Defaults to 0, so requests that never call session share one slot in mSessions.
         */
        var session: Int = 0
            private set

        var callback: ICallback? = null
            private set

        var isFinish: Boolean = false

        // each queued session keeps the settings it was started with
        internal fun copy() = Property().also {
            // isFinish is not carried over; each copy starts with false.
            it.langId = langId; it.text = text; it.isAutoPlay = isAutoPlay
            it.audioPath = audioPath; it.session = session; it.callback = callback
        }

        fun autoPlay(autoPlay: Boolean): Property {
            isAutoPlay = autoPlay
            return this
        }

        fun audioPath(path: String?): Property {
            audioPath = path
            return this
        }

        fun text(text: String): Property {
            this.text = text
            return this
        }

        fun langId(langId: Int): Property {
            this.langId = langId
            return this
        }

        fun session(session: Int): Property {
            this.session = session
            return this
        }

        fun callback(callback: ICallback): Property {
            this.callback = callback
            return this
        }

        /**
         * Validates the builder and returns the model, ready for start or putTask.
         */
        fun build(): SynthesisModel {
            return this@SynthesisModel.build()
        }
    }

    private fun build(): SynthesisModel {
        // Rejects the default langId of -1 or any negative id, and null or empty text, before a
        // request can be made.
        if (mProperty.langId < 0)
            throw InvalidParameterException("Invalid synthesis language id = ${mProperty.langId}")
        if (TextUtils.isEmpty(mProperty.text))
            throw InvalidParameterException("Invalid synthesis text = ${mProperty.text}")
        return this
    }
}
