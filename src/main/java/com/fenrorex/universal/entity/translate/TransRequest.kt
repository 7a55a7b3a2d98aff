/*
 * Holds one translation job: session, source and target languages, and text.
 */
package com.fenrorex.universal.entity.translate

import com.fenrorex.universal.entity.language.Language

data class TransRequest(val session: Int, val srcLang: Language, val dstLang: Language, val text: String)
