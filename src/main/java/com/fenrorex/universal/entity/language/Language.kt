package com.fenrorex.universal.entity.language

/** A row of the language table: its code and the engine (provider id) that serves it for each job. */
data class Language(
    val id: Int,
    val code: String,
    val recognition: Provider?,
    val synthesis: Provider?,
    val translation: Provider?
) {
    data class Provider(val provider: Int)
}
