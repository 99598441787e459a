package app.selvirex

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReaderActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    /** The app as launched, then the reader at [page] (or at the saved page), its layers loaded. */
    private fun openReader(page: Int): ActivityController<ReaderActivity> {
        launchApp()
        return openReaderOnCache(page)
    }

    private fun openReaderOnCache(page: Int? = null): ActivityController<ReaderActivity> {
        val intent = Intent(context, ReaderActivity::class.java)
        if (page != null) intent.putExtra("page", page)
        val reader = Robolectric.buildActivity(ReaderActivity::class.java, intent).setup()
        waitUntil { reader.get().translationLoading.isEmpty() }
        return reader
    }

    private val verses by lazy { QuranRepository(context).loadVerses() }

    private fun words(surah: Int, ayah: Int): List<String> =
        verses.single { it.surah == surah && it.ayah == ayah }.text.split(" ")

    /** Whole verses of a layer's asset as the reader lists them. */
    private fun layerText(file: String, surah: Int, ayahs: IntRange): String =
        context.assets.open(file).bufferedReader().readLines().map { it.split('|', limit = 3) }
            .filter { it[0] == "$surah" && it[1].toInt() in ayahs }
            .joinToString("\n\n") { "(${it[1]})  ${it[2]}" }

    private fun ReaderActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun ReaderActivity.page() = text(R.id.footer).removePrefix("Page ").substringBefore(" /").toInt()

    private var downTime = 0L

    private fun ReaderActivity.touch(action: Int, x: Float, y: Float) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0))
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun ReaderActivity.fling(fromX: Float, toX: Float) {
        touch(MotionEvent.ACTION_DOWN, fromX, 200f)
        for (i in 1..3) {
            idleFor(20)
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 200f)
        }
        idleFor(20)
        touch(MotionEvent.ACTION_UP, toX, 200f)
    }

    private fun ReaderActivity.hold(taps: Int = 0) {
        repeat(taps) { touch(MotionEvent.ACTION_DOWN, 150f, 200f); touch(MotionEvent.ACTION_UP, 150f, 200f); idleFor(100) }
        touch(MotionEvent.ACTION_DOWN, 150f, 200f)
        idleFor(1000)
    }

    private fun ReaderActivity.lift() = touch(MotionEvent.ACTION_UP, 150f, 200f)

    @Test
    fun readsAPageAndReopensItAfterStop() {
        val reader = openReader(0)
        val a = reader.get()
        assertEquals("Al-Fatihah (1–7 of 7)", a.text(R.id.header))
        assertEquals("Page 1 / 6", a.text(R.id.footer))
        // Words one space apart, each verse closed by its marker, verses two spaces apart.
        val fatiha = (1..7).joinToString("  ") { words(1, it).joinToString(" ") + " " + ArabicNumber.ayahMarker(it) }
        assertEquals(fatiha, a.text(R.id.body))
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.contArrow).visibility)

        a.fling(250f, 50f)
        assertEquals(2, a.page())
        assertEquals("An-Naba (1–40 of 40)", a.text(R.id.header))
        // A surah's first page opens with the basmala on a line of its own.
        val naba1 = words(78, 1).drop(4).joinToString(" ")
        assertTrue(a.text(R.id.body).startsWith(QuranRepository.BISMILLAH + "\n" + naba1 + " ۝١  "))

        reader.pause().stop()
        assertEquals(2, openReaderOnCache().get().page())
    }

    @Test
    fun underlinesTheSajdah() {
        val body = openReader(2).get().findViewById<TextView>(R.id.body).text as Spanned
        val span = body.getSpans(0, body.length, UnderlineSpan::class.java).single()
        val words = words(96, 19)
        assertEquals(words.slice(3..4).joinToString(" "), body.substring(body.getSpanStart(span), body.getSpanEnd(span)))
        assertTrue(body.endsWith(words.joinToString(" ") + " ۝١٩ ۩"))
    }

    @Test
    fun flingsTurnOnePageAndVolumeKeysTen() {
        val a = openReader(1).get()
        a.fling(250f, 50f)
        assertEquals(3, a.page())
        a.fling(50f, 250f)
        assertEquals(2, a.page())
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(6, a.page())
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(1, a.page())
    }

    @Test
    fun holdShowsTheSecondLayerAndTapThenHoldTheThird() {
        val a = openReader(4) // Al-Falaq
        val reader = a.get()
        reader.hold()
        assertEquals(View.VISIBLE, reader.findViewById<View>(R.id.translationScrollView).visibility)
        assertEquals(layerText("en.sahih.txt", 113, 1..5), reader.text(R.id.translationText))
        reader.lift()
        assertEquals(View.GONE, reader.findViewById<View>(R.id.translationScrollView).visibility)

        reader.hold(taps = 1)
        assertEquals(View.VISIBLE, reader.findViewById<View>(R.id.translitScrollView).visibility)
        assertEquals(layerText("en.transliteration.txt", 113, 1..5), reader.text(R.id.translitText))
        reader.lift()
        assertEquals(View.GONE, reader.findViewById<View>(R.id.translitScrollView).visibility)
    }

    @Test
    fun aTranslationFirstOrderStaysPinned() {
        launchApp()
        LangPrefs(context).setLayerOrder(listOf(Layer.TRANSLATION, Layer.ARABIC, Layer.TRANSLIT))
        val a = openReaderOnCache(0).get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.translationScrollView).visibility)
        a.hold()
        assertEquals(View.GONE, a.findViewById<View>(R.id.translationScrollView).visibility)
        a.lift()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.translationScrollView).visibility)
    }

    @Test
    fun swipeDownAndHoldShowsWordGlosses() {
        val a = openReader(0).get()
        waitUntil { WbwStore.data != null }
        assertEquals(listOf("In (the) name", "(of) Allah", "the Most Gracious", "the Most Merciful"), WbwStore.data!![1 to 1])
        val overlay = a.findViewById<View>(R.id.wbwOverlay)
        a.touch(MotionEvent.ACTION_DOWN, 150f, 100f)
        a.touch(MotionEvent.ACTION_MOVE, 150f, 200f)
        idleFor(300)
        assertEquals(View.VISIBLE, overlay.visibility)
        a.touch(MotionEvent.ACTION_UP, 150f, 200f)
        assertEquals(View.GONE, overlay.visibility)
    }

    private fun goTo(reader: ReaderActivity, ref: String) {
        reader.findViewById<View>(R.id.header).performLongClick()
        clickDialogItem(0)
        val custom = latestDialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!
        (custom.getChildAt(0) as EditText).setText(ref)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
    }

    @Test
    fun headerMenuGoesToAVerseAndSwitchesTheTranslation() {
        val a = openReader(0).get()
        goTo(a, "112:1")
        assertEquals(4, a.page())
        goTo(a, "abc")
        goTo(a, "200:1")
        assertEquals(4, a.page())

        a.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        clickDialogItem(1)
        clickDialogItem(7) // French — Hamidullah
        waitUntil { a.translationLoading.isEmpty() }
        a.hold()
        assertEquals(layerText("fr.hamidullah.txt", 112, 1..4), a.text(R.id.translationText))
    }

    @Test
    fun tripleTapSavesTheBookmarkThatHomeOpens() {
        val home = launchApp().get()
        home.findViewById<View>(R.id.btnBookmark).performClick()
        assertEquals("No bookmark yet; triple-tap a page to bookmark it",
            latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        latestDialog().dismiss()

        val a = openReaderOnCache(3).get()
        repeat(3) { a.touch(MotionEvent.ACTION_DOWN, 150f, 200f); a.touch(MotionEvent.ACTION_UP, 150f, 200f) }
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Bookmark" to 3, PageStore(context).loadBookmark())

        home.findViewById<View>(R.id.btnBookmark).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(4, Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().get().page())
    }

    @Test
    fun translationSliceFollowsTheArabicSliceMidVerse() {
        launchApp()
        val store = PageStore(context)
        val full = store.loadPageCache()
        // Page 1 ends after the fourth word of 1:7 (nine words); page 2 holds the rest.
        store.savePageCache(full.copy(
            pageStartsVerse = listOf(0, 6) + full.pageStartsVerse.drop(1),
            pageStartsWord = listOf(0, 4) + full.pageStartsWord.drop(1),
            continuesNext = listOf(true) + full.continuesNext,
        ))
        val a = openReaderOnCache(0).get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.contArrow).visibility)
        assertEquals("←", a.text(R.id.contArrow))
        assertTrue(a.text(R.id.body).endsWith(" ۝٦  " + words(1, 7).take(4).joinToString(" ")))
        a.hold()
        val first = a.text(R.id.translationText)
        a.lift()
        a.fling(250f, 50f)
        assertEquals("Al-Fatihah (7–7 of 7)", a.text(R.id.header))
        assertEquals(words(1, 7).drop(4).joinToString(" ") + " ۝٧", a.text(R.id.body))
        a.hold()
        val second = a.text(R.id.translationText)

        // Four of the verse's nine Arabic words: 11 of its 24 English words.
        assertEquals(layerText("en.sahih.txt", 1, 1..6) + "\n\n(7)  The path of those upon whom You have bestowed favor, not …", first)
        assertEquals("… of those who have evoked [Your] anger or of those who are astray", second)
    }
}
