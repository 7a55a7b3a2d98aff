/*
 * Reads the language table from the app's assets once and serves lookups by id; getLanguage
 * returns null for an id with no row.
 */
package com.fenrorex.universal.utils

import android.content.Context
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import org.json.JSONArray
import org.json.JSONObject

object ConfigUtils {
    private const val LANGUAGE_FILE = "languages.json"
    private var languages: Map<Int, Language>? = null

    fun getLanguage(context: Context, langId: Int): Language? = loadLanguages(context)[langId]

    @Synchronized
    private fun loadLanguages(context: Context): Map<Int, Language> {
        languages?.let { return it }
        // A read or parse error propagates and nothing is cached, so the next call tries again.
        val text = context.assets.open(LANGUAGE_FILE).bufferedReader().use { it.readText() }
        val rows = JSONArray(text)
        // If two rows share an id, associate keeps the later one.
        val table = (0 until rows.length()).map { rows.getJSONObject(it) }.associate {
            it.getInt("id") to Language(it.getInt("id"), it.getString("code"),
                provider(it, "recognition"), provider(it, "synthesis"), provider(it, "translation"))
        }
        Logger.d("language table: ${table.size} languages")
        languages = table
        return table
    }

    /**
     * A row without the job's key gets a null provider.
     */
    private fun provider(row: JSONObject, job: String) =
        if (row.has(job)) Language.Provider(row.getInt(job)) else null
}
