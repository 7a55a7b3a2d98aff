/*
 * Receives, per session, the type and path of synthesized audio.
 */
package com.fenrorex.universal.speech

interface ITTSAudioCallback {
    /** audioType: 1 = MP3, 2 = PCM */
    fun onTTSAudio(session: Int, audioType: Int, audioPath: String)
}
