package com.fenrorex.universal.speech

import com.fenrorex.universal.entity.language.Language

/** A recognition engine; it reports through the callback given to [start]. */
interface IRecognition {

    fun start(mode: Int, language: Language, callback: IRecognitionCallback)

    /** type 1 begins a short segment, 2 carries its audio, 3 ends it */
    fun writeShortAudio(type: Int, session: Int, audio: ByteArray?)

    fun writeStreamAudio(audio: ByteArray)

    fun stop()
}
