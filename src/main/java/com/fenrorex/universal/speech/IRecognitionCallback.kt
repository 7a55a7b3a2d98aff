/*
 * Receives a recognition engine's results, speech begin and end, audio, volume, errors and
 * completion.
 */
package com.fenrorex.universal.speech

interface IRecognitionCallback {

    fun onError(code: Int)

    fun onResult(result: RecognitionResult)

    fun onBeginSpeech()

    fun onAudio(audio: ByteArray)

    fun onEndSpeech()

    fun onException(code: Int)

    fun onFinished()

    fun onVolume(volume: Int)
}
