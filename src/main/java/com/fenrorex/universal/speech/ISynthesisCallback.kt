/*
 * Receives synthesis events: start and errors per session, PCM or MP3 audio, pause, resume and
 * finish.
 */
package com.fenrorex.universal.speech

interface ISynthesisCallback {

    fun onStarted(session: Int)

    fun onError(session: Int, code: Int)

    fun onFinished()

    fun onPCMAudio(audio: ByteArray)

    fun onMP3Audio(audio: ByteArray)

    fun onPaused()

    fun onResumed()
}
