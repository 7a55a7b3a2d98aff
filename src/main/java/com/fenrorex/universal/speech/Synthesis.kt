/*
 * A single worker thread, started lazily, takes queued SynthesisData in order. Callers register
 * engines and callbacks first, then queue tasks with putSynthesis, or call startSynthesis to
 * replace whatever was queued. For each task the worker reports onStarted, then the audio bytes
 * and the file path, then onFinished; a refusal or failure is reported through onError with a code
 * instead. The volatile current field links caller and worker: stopSynthesis clears it, so the
 * running task drops its result and ends its playback, although the engine call itself still runs
 * to its end.
 */
package com.fenrorex.universal.speech

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.SparseArray
import com.fenrorex.logger.Logger
import com.fenrorex.universal.EngineException
import java.io.File
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue

/** Runs synthesis tasks one after another, each on the engine registered under its language's synthesis provider id. */
object Synthesis {
    const val AUDIO_MP3 = 1
    const val AUDIO_PCM = 2
    /**
     * These codes reach onError for an unexpected RuntimeException (6001) and for an IOException
     * while reading the engine's audio file (6002).
     */
    const val ERROR_EXCEPTION = 6001
    const val ERROR_AUDIO = 6002
    /**
     * Playback assumes AUDIO_PCM is 16 kHz mono 16-bit, which is 32 bytes per millisecond.
     */
    private const val SAMPLE_RATE = 16000

    /**
     * Keyed by the provider id in Language.synthesis; registering an id a second time replaces the
     * earlier engine.
     */
    private val engines = SparseArray<ISynthesis>()
    private val tasks = LinkedBlockingQueue<SynthesisData>()
    private var callback: ISynthesisCallback? = null
    private var audioCallback: ITTSAudioCallback? = null
    @Volatile
    private var autoPlay = true
    /**
     * Holds the task the worker is running, or null after stopSynthesis. It is compared by
     * identity, so a stop or a newer task makes the running one give up.
     */
    @Volatile
    private var current: SynthesisData? = null
    /**
     * Guarded by the object's lock. It is recreated on the first putSynthesis after destroy.
     */
    private var worker: Thread? = null

    fun register(id: Int, engine: ISynthesis) {
        engines.put(id, engine)
    }

    fun callback(callback: ISynthesisCallback) {
        this.callback = callback
    }

    fun ttsAudioCallback(callback: ITTSAudioCallback) {
        audioCallback = callback
    }

    fun autoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    /**
     * Pending tasks are dropped and the running task loses its audio before data is queued.
     */
    fun startSynthesis(data: SynthesisData) {
        stopSynthesis()
        putSynthesis(data)
    }

    @Synchronized
    fun putSynthesis(data: SynthesisData) {
        if (worker == null) {
            worker = Thread({
                try {
                    // take() blocks while the queue is empty. Only an interrupt ends this loop.
                    while (true) synthesize(tasks.take())
                } catch (e: InterruptedException) {
                    Logger.d("synthesis worker stopped")
                }
            }, "Synthesis").apply { start() }
        }
        tasks.put(data)
    }

    fun stopSynthesis() {
        // This does not interrupt the worker. An engine call already under way finishes, and its
        // result is then discarded by the identity checks in synthesize and play.
        tasks.clear()
        current = null
    }

    @Synchronized
    fun destroy() {
        stopSynthesis()
        // The worker stops at its next take(). Because the engines are cleared, any later task
        // fails with NO_ENGINE (5007) until engines are registered again.
        worker?.interrupt()
        worker = null
        engines.clear()
    }

    private fun synthesize(data: SynthesisData) {
        current = data
        callback?.onStarted(data.session)
        try {
            // A language without a synthesis provider looks up -1, so it gets NO_ENGINE unless an
            // engine was registered under -1.
            val engine = engines.get(data.language.synthesis?.provider ?: -1)
                ?: throw EngineException(EngineException.NO_ENGINE)
            val (audioType, path) = engine.synthesize(data)
            val audio = File(path).readBytes()
            // If the task was stopped or replaced while the engine ran, it ends silently, with no
            // audio, no onFinished and no error.
            if (current !== data) return
            // Any audio type other than AUDIO_MP3 is delivered as PCM.
            if (audioType == AUDIO_MP3) callback?.onMP3Audio(audio) else callback?.onPCMAudio(audio)
            audioCallback?.onTTSAudio(data.session, audioType, path)
            // MP3 is never played here. play blocks the worker until all the PCM is written or the
            // task is stopped.
            if (autoPlay && audioType == AUDIO_PCM) play(data, audio)
            // onFinished is skipped when stopSynthesis came during playback.
            if (current === data) callback?.onFinished()
        } catch (e: EngineException) {
            // Errors carry the task's session and are reported even if the task was stopped in the
            // meantime.
            callback?.onError(data.session, e.code)
        } catch (e: IOException) {
            Logger.e("synthesis audio failure: $e")
            callback?.onError(data.session, ERROR_AUDIO)
        } catch (e: RuntimeException) {
            Logger.e("synthesis exception: $e")
            callback?.onError(data.session, ERROR_EXCEPTION)
        }
    }

    private fun play(data: SynthesisData, audio: ByteArray) {
        // Each write is at most one minimum buffer, so the stop check runs between chunks. For
        // example, 25600 bytes with a 1280-byte buffer take 20 writes.
        val bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val track = AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM)
        track.play()
        var offset = 0
        // stopSynthesis() ends the playback between two writes
        while (offset < audio.size && current === data) {
            val written = track.write(audio, offset, minOf(bufferSize, audio.size - offset))
            // AudioTrack returns a negative error code on failure. That, or a zero count, ends
            // playback instead of looping.
            if (written <= 0) break
            offset += written
        }
        track.stop()
        track.release()
    }
}
