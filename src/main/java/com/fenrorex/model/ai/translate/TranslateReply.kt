/*
 * Result of one translation; missing language ids arrive as -1.
 */
package com.fenrorex.model.ai.translate

data class TranslateReply(val session: Int, val srcLangId: Int, val dstLangId: Int, val resultText: String?)
