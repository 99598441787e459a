package app.selvirex

import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PrepareActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val cacheFile = File(context.filesDir, "page_cache.json")

    @Test
    fun freshStartPaginatesSavesTheCacheAndOpensHome() {
        val prepare = Robolectric.buildActivity(PrepareActivity::class.java).setup().get()
        assertEquals(HomeActivity::class.java.name, startedBy(prepare).component!!.className)
        assertTrue(prepare.isFinishing)
        assertTrue(prepare.findViewById<TextView>(R.id.status).text.startsWith("Preparing pages… 81/81"))
        assertTrue(PageStore(context).hasPageCache())
    }

    @Test
    fun validCacheOpensHomeAtOnceAndAStaleOneIsRebuilt() {
        launchApp()
        val cached = Robolectric.buildActivity(PrepareActivity::class.java).setup().get()
        assertEquals(HomeActivity::class.java.name, startedBy(cached).component!!.className)
        assertNull(cached.findViewById<TextView>(R.id.status))

        cacheFile.writeText(JSONObject(cacheFile.readText()).put("cacheVersion", 9).toString())
        assertFalse(PageStore(context).hasPageCache())
        val rebuilt = Robolectric.buildActivity(PrepareActivity::class.java).setup().get()
        startedBy(rebuilt)
        assertTrue(rebuilt.findViewById<TextView>(R.id.status) != null)
        assertTrue(PageStore(context).hasPageCache())
    }

    @Test
    fun aFailureShowsItsReason() {
        cacheFile.mkdirs() // a directory where the cache file belongs: saving it fails
        val prepare = Robolectric.buildActivity(PrepareActivity::class.java).setup().get()
        val status = prepare.findViewById<TextView>(R.id.status)
        waitUntil { status.text.startsWith("Failed to prepare pages:\n") }
        assertTrue(status.text.contains("page_cache.json"))
        assertFalse(prepare.isFinishing)
    }

    @Test
    fun pagesFollowOneAnotherAndMapSurahsAndJuz() {
        launchApp()
        val cache = PageStore(context).loadPageCache()
        val verses = QuranRepository(context).loadVerses()
        assertEquals(0, cache.pageStartsVerse[0])
        for (p in 1 until cache.pageStartsVerse.size) {
            val prev = cache.pageStartsVerse[p - 1] to cache.pageStartsWord[p - 1]
            val start = cache.pageStartsVerse[p] to cache.pageStartsWord[p]
            assertTrue(start.first > prev.first || start.first == prev.first && start.second > prev.second)
            // A page that ends inside a verse is followed by one that starts inside it.
            assertEquals(cache.continuesNext[p - 1], start.second > 0)
        }
        for ((surah, page) in cache.surahToPage) {
            val first = verses[cache.pageStartsVerse[page]]
            assertEquals(surah.toInt() to 1, first.surah to first.ayah)
        }
        assertEquals(setOf(1, 78, 96, 112, 113, 114), cache.surahToPage.keys.map { it.toInt() }.toSet())
        assertEquals(cache.surahToPage["78"], cache.juzToPage["30"])
        assertEquals(114, cache.surahNames.size)
    }
}
