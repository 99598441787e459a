/*
 * Parses a bundled JSON asset on a background thread into a map from integer pairs to ordered
 * string lists, published through data. preload starts at most one load at a time; data stays null
 * until that thread finishes.
 */
package app.selvirex

import android.content.Context

import org.json.JSONObject

object WbwStore {

    @Volatile
    var data: Map<Pair<Int, Int>, List<String>>? = null
        private set

    @Volatile
    private var loading = false

    fun preload(context: Context) {
        val app = context.applicationContext
        synchronized(this) {
            // Skips when already loaded or loading, so repeated calls never start a second thread.
            if (data != null || loading) return
            loading = true
        }
        Thread {
            // A missing asset or malformed JSON yields an empty map, so data still becomes
            // non-null.
            data = try {
                parse(app)
            } catch (e: Exception) {
                emptyMap()
            }
            synchronized(this) { loading = false }
        }.apply { isDaemon = true; name = "wbw-preload"; start() }
    }

    private fun parse(context: Context): Map<Pair<Int, Int>, List<String>> {
        val map = HashMap<Pair<Int, Int>, MutableList<String>>(6300)
        val text = context.assets.open("wbw_en.json").bufferedReader().use { it.readText() }
        val obj = JSONObject(text)
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val parts = key.split(':')
            if (parts.size != 3) continue
            val s = parts[0].toIntOrNull() ?: continue
            val ay = parts[1].toIntOrNull() ?: continue
            val wi = parts[2].toIntOrNull() ?: continue
            val value = obj.optString(key)
            val list = map.getOrPut(s to ay) { mutableListOf() }
            // Indices are 1-based: key "2:5:3" pads the list to three blanks, then sets slot 2; a
            // zero index throws, leaving data an empty map.
            while (list.size < wi) list.add("")
            list[wi - 1] = value
        }
        val verseEndRe = Regex("""^\(\d+\)$""")
        // Strip trailing verse-end numbers (e.g. "(7)") emitted as separate word entries
        return map.mapValues { (_, list) ->
            while (list.isNotEmpty() && list.last().trim().matches(verseEndRe))
                list.removeAt(list.lastIndex)
            list
        }
    }
}
