package app.selvirex

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CreditsActivityTest {

    private fun bold(text: CharSequence): List<String> {
        val spanned = text as Spanned
        return spanned.getSpans(0, spanned.length, StyleSpan::class.java).filter { it.style == Typeface.BOLD }
            .map { spanned.substring(spanned.getSpanStart(it), spanned.getSpanEnd(it)) }
    }

    @Test
    fun showsTheNoticesAndTheFontLicence() {
        val home = launchApp().get()
        home.findViewById<View>(R.id.btnCredits).performClick()
        val credits = Robolectric.buildActivity(CreditsActivity::class.java, startedBy(home)).setup().get()
        assertEquals("Credits", credits.findViewById<TextView>(R.id.creditsTitle).text.toString())
        val list = credits.findViewById<LinearLayout>(R.id.creditsList)
        val texts = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text }

        val notice = credits.assets.open("NOTICE.txt").bufferedReader().readText()
        val blocks = notice.trim().split("\n\n")
        assertEquals(blocks.size + 1, texts.size)
        // Each block is one section, its lines joined by spaces, its label bold and its URLs links.
        for ((block, text) in blocks.zip(texts)) {
            assertEquals(block.replace("\n", " "), text.toString())
            assertEquals(listOf(block.substringBefore(':')), bold(text))
            val links = (text as Spanned).getSpans(0, text.length, URLSpan::class.java).map { it.url }
            assertEquals(Regex("https://\\S+").findAll(block).count(), links.size)
        }
        assertEquals("SIL Open Font License 1.1 (Amiri Quran font)", texts.last().toString())

        list.getChildAt(list.childCount - 1).performClick()
        val licence = (latestDialog().findViewById<View>(androidx.appcompat.R.id.custom) as android.view.ViewGroup)
            .getChildAt(0) as ScrollView
        assertEquals(credits.assets.open("OFL.txt").bufferedReader().readText(),
            (licence.getChildAt(0) as TextView).text.toString())
        latestDialog().dismiss()

        credits.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(credits.isFinishing)
    }

    @Test
    fun onlyALabelWhoseColonIsWithinTheFirst48CharactersIsBold() {
        val credits = Robolectric.buildActivity(CreditsActivity::class.java).setup().get()
        val sectionView = CreditsActivity::class.java.getDeclaredMethod("sectionView", String::class.java)
        sectionView.isAccessible = true
        fun boldOf(block: String) = bold((sectionView.invoke(credits, block) as TextView).text)
        val label48 = "L".repeat(48)
        assertEquals(listOf(label48), boldOf("$label48: text"))
        assertEquals(emptyList<String>(), boldOf("L$label48: text"))
        assertEquals(emptyList<String>(), boldOf(": text"))
        assertEquals(emptyList<String>(), boldOf("No label here"))
    }
}
