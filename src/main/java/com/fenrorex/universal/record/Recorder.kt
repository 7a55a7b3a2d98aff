/*
 * Captures the microphone and hands chunks of it to one registered callback. startRecord starts an
 * AudioRecord, reports onStarted and runs a reader thread that loops while recording is set; when
 * the loop ends, that thread stops and releases the recorder and calls onFinish. stopRecord clears
 * the flag and waits for that thread.
 */
package com.fenrorex.universal.record

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.fenrorex.logger.Logger

/** Records the microphone as 16 kHz mono 16-bit PCM on its own thread. */
object Recorder {
    private const val SAMPLE_RATE = 16000
    private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
    private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
    // 40 ms of audio a read
    private const val READ_SIZE = 1280
    const val ERROR_INIT = 1001
    const val ERROR_START = 1002

    @Volatile
    private var callback: IRecordCallback? = null
    @Volatile
    private var recording = false
    @Volatile
    private var thread: Thread? = null

    fun setCallback(callback: IRecordCallback?) {
        this.callback = callback
    }

    fun isRecording() = recording

    @Synchronized
    fun startRecord() {
        if (recording) return
        // At least four reads of room, 5120 bytes, or the platform minimum if that is larger.
        val bufferSize = maxOf(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING), READ_SIZE * 4)
        val record = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize)
        } catch (e: RuntimeException) {
            Logger.e("create AudioRecord failure: $e")
            null
        }
        // A null record, left by a constructor exception, also fails this check and reports
        // ERROR_INIT.
        if (record?.state != AudioRecord.STATE_INITIALIZED) {
            record?.release()
            callback?.onError(ERROR_INIT)
            return
        }
        try {
            record.startRecording()
        } catch (e: IllegalStateException) {
            Logger.e("start AudioRecord failure: $e")
        }
        // Catches both a thrown start failure, which is only logged above, and a start that leaves
        // the record idle.
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            record.release()
            callback?.onError(ERROR_START)
            return
        }
        recording = true
        callback?.onStarted()
        thread = Thread({
            val buffer = ByteArray(READ_SIZE)
            while (recording) {
                val read = record.read(buffer, 0, buffer.size)
                // Copied because buffer is reused by the next read.
                if (read > 0) callback?.onAudio(buffer.copyOf(read))
            }
            record.stop()
            record.release()
            callback?.onFinish()
        }, "Recorder").apply { start() }
    }

    fun stopRecord() {
        recording = false
        val running = thread
        thread = null
        // Skips the join when called on the reader thread, such as inside onAudio, since a thread
        // waiting for itself never returns.
        if (running != null && running !== Thread.currentThread()) running.join()
    }
}
