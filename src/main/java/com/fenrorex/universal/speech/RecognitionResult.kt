/*
 * A recognition engine's result for one session; only text can be reassigned.
 */
package com.fenrorex.universal.speech

import com.fenrorex.universal.entity.language.Language

data class RecognitionResult(
    val session: Int,
    val language: Language,
    val stream: Boolean,
    var text: String?,
    val last: Boolean
)
