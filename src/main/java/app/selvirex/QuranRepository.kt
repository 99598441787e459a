/*
 * Reads the app's bundled assets: a pipe-separated verse file is parsed into QuranVerse records,
 * and two JSON string arrays supply the English and vocalized Arabic surah names. The companion
 * functions need only a Context, not a repository instance. splitBismillahIfPresent lets callers
 * show the BISMILLAH prefix of a verse apart from the rest of its text.
 */
package app.selvirex

import android.content.Context
import org.json.JSONArray

class QuranRepository(private val context: Context) {

    companion object {
        const val BISMILLAH = "\u0628\u0650\u0633\u0652\u0645\u0650 \u0671\u0644\u0644\u0651\u064e\u0647\u0650 \u0671\u0644\u0631\u0651\u064e\u062d\u0652\u0645\u064e\u0640\u0670\u0646\u0650 \u0671\u0644\u0631\u0651\u064e\u062d\u0650\u064a\u0645\u0650"

        fun loadSurahNamesEn(context: Context): List<String> {
            val json = context.assets.open("surah_names_en.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
            val arr = JSONArray(json)
            return (0 until arr.length()).map { arr.getString(it) }
        }

        fun loadSurahNamesArVocalized(context: Context): List<String> {
            val json = context.assets.open("surah_names_ar_vocalized.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
            val arr = JSONArray(json)
            return (0 until arr.length()).map { arr.getString(it) }
        }

        /**
         * Surahs 1 and 9 are never split. Otherwise both halves are non-null only when the trimmed
         * text starts with BISMILLAH: "BISMILLAH  abc" gives (BISMILLAH, "abc"), and anything else
         * gives (null, null).
         */
        fun splitBismillahIfPresent(surah: Int, verseText: String): Pair<String?, String?> {
            if (surah == 1 || surah == 9) return null to null
            val trimmed = verseText.trim()
            return if (trimmed.startsWith(BISMILLAH)) {
                BISMILLAH to trimmed.removePrefix(BISMILLAH).trimStart()
            } else null to null
        }
    }

    fun loadVerses(): List<QuranVerse> {
        // 6500 only presizes the list, which still grows if the file has more lines.
        val list = ArrayList<QuranVerse>(6500)
        context.assets.open("quran_uthmani.txt").bufferedReader(Charsets.UTF_8).useLines { lines ->
            for (line in lines) {
                if (line.isBlank()) continue
                if (line.startsWith("#")) continue
                // Each line is "surah|ayah|text"; a leading byte-order mark is dropped first.
                val parts = line.trimStart('\uFEFF').split('|', limit = 3)
                // With limit 3, any further '|' stays inside the text field, and lines with fewer
                // than three fields are skipped silently.
                if (parts.size != 3) continue
                // Leading zeros are dropped first, so "002" parses as 2, while "000" becomes
                // empty, fails to parse and skips the line.
                val s = parts[0].trim().trimStart('0').toIntOrNull() ?: continue
                val a = parts[1].trim().toIntOrNull() ?: continue
                val t = parts[2].trim()
                list.add(QuranVerse(s, a, t))
            }
        }
        // Throws instead of returning an empty list when the asset is empty or no line parsed.
        if (list.isEmpty()) throw IllegalArgumentException("No verses loaded from assets/quran_uthmani.txt")
        return list
    }
}
