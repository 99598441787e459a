/*
 * Keeps the reader's resume page and a single bookmark in SharedPreferences, and writes a prebuilt
 * pagination cache as one JSON file in the app's files directory. hasPageCache counts the file as
 * present only if it parses and carries the current CACHE_VERSION. savePageCache writes that
 * version with the data, and loadPageCache reads it back without checking it, so callers should
 * check hasPageCache first.
 */
package app.selvirex

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class PageStore(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("quran_prefs", Context.MODE_PRIVATE)

    /**
     * A new File is built on each access; it always points to filesDir/page_cache.json.
     */
    private val cacheFile: File
        get() = File(context.filesDir, "page_cache.json")

    fun hasPageCache(): Boolean {
        val file = cacheFile
        if (!file.exists()) return false
        return runCatching {
            val json = JSONObject(file.readText())
            // A file that is missing, unparsable or from another CACHE_VERSION gives false, so
            // raising the constant makes old caches count as absent.
            json.optInt("cacheVersion", 0) == CACHE_VERSION
        }.getOrDefault(false)
    }

    fun saveResumePage(page: Int) {
        // commit() writes synchronously on the calling thread, and its success result is ignored.
        prefs.edit().putInt("resume_page", page).commit()
    }

    fun saveBookmark(name: String, page: Int) {
        prefs.edit().putString("bookmark_name", name).putInt("bookmark_page", page).commit()
    }

    fun loadBookmark(): Pair<String, Int>? {
        // Only bookmark_page decides whether a bookmark exists, and a missing name falls back to a
        // fixed default label.
        if (!prefs.contains("bookmark_page")) return null
        return Pair(prefs.getString("bookmark_name", "إشارة مرجعية") ?: "إشارة مرجعية", prefs.getInt("bookmark_page", 0))
    }

    fun loadResumePage(): Int? {
        // The contains check returns null when nothing was saved, so a saved page 0 is not
        // mistaken for that.
        return if (prefs.contains("resume_page")) prefs.getInt("resume_page", 0) else null
    }

    fun savePageCache(cache: PageCache) {
        val obj = JSONObject().apply {
            put("cacheVersion", CACHE_VERSION)
            put("pageStartsVerse", JSONArray(cache.pageStartsVerse))
            put("pageStartsWord", JSONArray(cache.pageStartsWord))
            put("continuesNext", JSONArray(cache.continuesNext))
            put("surahToPage", JSONObject(cache.surahToPage))
            put("juzToPage", JSONObject(cache.juzToPage))
            put("surahNames", JSONArray(cache.surahNames))
        }
        cacheFile.writeText(obj.toString())
    }

    fun loadPageCache(): PageCache {
        // This throws if the file is missing or any key is absent.
        val obj = JSONObject(cacheFile.readText())
        return PageCache(
            pageStartsVerse = obj.getJSONArray("pageStartsVerse").let { array -> List(array.length()) { array.getInt(it) } },
            pageStartsWord = obj.getJSONArray("pageStartsWord").let { array -> List(array.length()) { array.getInt(it) } },
            continuesNext = obj.getJSONArray("continuesNext").let { array -> List(array.length()) { array.getBoolean(it) } },
            surahToPage = obj.getJSONObject("surahToPage").keys().asSequence().associateWith { obj.getJSONObject("surahToPage").getInt(it) },
            juzToPage = obj.getJSONObject("juzToPage").keys().asSequence().associateWith { obj.getJSONObject("juzToPage").getInt(it) },
            surahNames = obj.getJSONArray("surahNames").let { array -> List(array.length()) { array.getString(it) } }
        )
    }

    companion object {
        private const val CACHE_VERSION = 10
    }
}
