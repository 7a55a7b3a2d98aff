/*
 * Result passed to onAudio: session, language, audio type and copied path.
 */
package com.fenrorex.model.ai.synthesis

data class SynthesisReply(val session: Int, val langId: Int, val audioType: Int, val audioPath: String?)
