/*
 * Holds a finished recognition's session, language, stream flag, text and audio path.
 */
package com.fenrorex.model.ai.recognizer

data class RecognizerReply(
    val session: Int,
    val langId: Int,
    val stream: Boolean,
    val text: String?,
    val audioPath: String?
)
