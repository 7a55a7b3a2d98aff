/*
 * Holds a synthesis job: language, text and session, which defaults to 0.
 */
package com.fenrorex.universal.speech

import com.fenrorex.universal.entity.language.Language

data class SynthesisData(val language: Language, val text: String, val session: Int = 0)
