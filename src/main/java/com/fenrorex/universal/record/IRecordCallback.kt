/*
 * Receives Recorder's start, error and finish events and each captured PCM chunk.
 */
package com.fenrorex.universal.record

interface IRecordCallback {

    fun onAudio(audio: ByteArray)

    fun onStarted()

    fun onError(code: Int)

    fun onFinish()
}
