package app.selvirex

import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun labelsAndTheTranslationPicker() {
        val home = launchApp().get()
        assertEquals("SelviRex", home.findViewById<TextView>(R.id.title).text)
        assertEquals("Select Sūrah", home.findViewById<Button>(R.id.btnSurahs).text)
        assertEquals("Select Juz'", home.findViewById<Button>(R.id.btnJuz).text)
        val button = home.findViewById<Button>(R.id.btnTranslation)
        assertEquals("Translation:\nEnglish · Sahih", button.text)

        button.performClick()
        assertEquals(1 + Translations.ALL.size, latestDialog().listView.adapter.count)
        clickDialogItem(7) // French — Hamidullah
        assertEquals("hamidullah", LangPrefs(context).translationId())
        assertEquals("Translation:\nFrench · Hamidullah", button.text)

        button.performClick()
        assertEquals(7, latestDialog().listView.checkedItemPosition)
        clickDialogItem(0)
        assertEquals("none", LangPrefs(context).translationId())
        assertEquals("Translation:\nNone", button.text)
    }

    @Test
    fun anUnknownSavedTranslationShowsAsSahih() {
        launchApp()
        LangPrefs(context).setTranslationId("gone")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val button = home.findViewById<Button>(R.id.btnTranslation)
        assertEquals("Translation:\nEnglish · Sahih", button.text)
        button.performClick()
        assertEquals(1, latestDialog().listView.checkedItemPosition)
    }

    private fun openList(button: Int): ListActivity {
        val home = launchApp().get()
        home.findViewById<Button>(button).performClick()
        return Robolectric.buildActivity(ListActivity::class.java, startedBy(home)).setup().get()
    }

    /** Taps row [index] of the list and returns the "page" extra of the ReaderActivity it starts. */
    private fun tapRow(list: ListActivity, index: Int): Int {
        val recycler = list.findViewById<RecyclerView>(R.id.recycler)
        recycler.scrollToPosition(index)
        waitUntil { recycler.findViewHolderForAdapterPosition(index) != null }
        recycler.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, intent.component!!.className)
        return intent.getIntExtra("page", -1)
    }

    @Test
    fun surahListOpensTheReaderAtTheSurah() {
        val list = openList(R.id.btnSurahs)
        val recycler = list.findViewById<RecyclerView>(R.id.recycler)
        assertEquals(114, recycler.adapter!!.itemCount)
        val row = recycler.findViewHolderForAdapterPosition(0)!!.itemView as ViewGroup
        val number = (row.getChildAt(0) as TextView).text.toString()
        assertEquals("1." to "Al-Fatihah", number to (row.getChildAt(1) as TextView).text.toString())
        val cache = PageStore(list).loadPageCache()
        assertEquals(cache.surahToPage["112"], tapRow(list, 111))
        // A surah that the cache lacks opens page 0.
        assertEquals(0, tapRow(list, 1))
    }

    @Test
    fun juzListOpensTheReaderAtTheJuz() {
        val list = openList(R.id.btnJuz)
        assertEquals(30, list.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount)
        // Juz 30 begins at 78:1, the first verse of page 1.
        assertEquals(1, tapRow(list, 29))
    }
}
