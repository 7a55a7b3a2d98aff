/*
 * Defines the two recognizer mode values and gives the encoder's audio format ids local names for
 * the recognizer model.
 */
package com.fenrorex.model.ai

import com.fenrorex.library.codec.Encoder

object AIConstants {
    /* recognizer mode */
    const val RECOGNIZER_MODE_SHORT = 0
    const val RECOGNIZER_MODE_STREAM = 1

    val AUDIO_ENCODE_MP3 = Encoder.AUDIO_FORMAT_MP3
    val AUDIO_ENCODE_WAV = Encoder.AUDIO_FORMAT_WAV
    val AUDIO_ENCODE_AAC = Encoder.AUDIO_FORMAT_AAC
    val AUDIO_ENCODE_AMR = Encoder.AUDIO_FORMAT_AMR

}
