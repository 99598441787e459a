package app.selvirex

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.text.util.Linkify
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Credits screen. Shows the attribution notices (everything in assets/NOTICE.txt), then
 * the full OFL.txt as a tappable link whose dialog shows the complete licence text.
 */
class CreditsActivity : AppCompatActivity() {

    /**
     * Holds one view per NOTICE block plus the OFL link, in that order; buildList fills it.
     */
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credits)

        findViewById<TextView>(R.id.creditsTitle).text = "Credits"
        findViewById<Button>(R.id.btnBack).apply {
            text = "Back"
            setOnClickListener { finish() }
        }

        list = findViewById(R.id.creditsList)
        buildList()
        setupScrollHint()
    }

    private fun buildList() {
        // Cleared first so a repeated buildList call does not append a second copy of every
        // section.
        list.removeAllViews()
        for (section in creditBlocks()) list.addView(sectionView(section))

        // Only the full OFL text is shown inline (as a link); everything else mirrors NOTICE.txt.
        list.addView(oflLinkView())
    }

    /**
     * NOTICE.txt blocks. Blocks are separated by blank lines; empty blocks are dropped.
     * Line breaks inside a block are joined with a space so the text reflows to the screen.
     */
    private fun creditBlocks(): List<String> =
        readAsset("NOTICE.txt")
            .split(Regex("\\r?\\n[ \\t]*\\r?\\n"))
            .map { it.trim().replace(Regex("\\s*\\r?\\n\\s*"), " ") }
            .filter { it.isNotEmpty() }

    /** A section view: bold "Label:" plus unbold value, with tappable links. */
    private fun sectionView(block: String): TextView {
        // Bold the first "Label:" only when its colon falls within the first 48 characters;
        // a later colon belongs to the body text and stays plain.
        val spannable: CharSequence = SpannableStringBuilder(block).apply {
            // indexOf finds only the first colon, so a later colon within 48 characters is never
            // bolded once an earlier one falls outside the range.
            val i = block.indexOf(':')
            // A result of -1 (no colon) or 0 (empty label) fails the range check. The span ends at
            // i, so the colon itself stays unbold.
            if (i in 1..48) setSpan(StyleSpan(Typeface.BOLD), 0, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            Linkify.addLinks(this, Linkify.WEB_URLS)
        }
        return TextView(this).apply {
            text = spannable
            textSize = 16f
            setTextColor(Color.BLACK)
            setLinkTextColor(Color.BLACK)
            setPadding(0, dp(10f), 0, dp(10f))
            setLineSpacing(dp(2f).toFloat(), 1.0f)
            includeFontPadding = false
            // Without this movement method the URL spans added by Linkify would not respond to
            // taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /** "SIL Open Font License 1.1 (Amiri Quran font)" as an underlined, tappable line. */
    private fun oflLinkView(): TextView = TextView(this).apply {
        text = "SIL Open Font License 1.1 (Amiri Quran font)"
        textSize = 16f
        setTextColor(Color.BLACK)
        paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        setPadding(0, dp(18f), 0, dp(12f))
        includeFontPadding = false
        isClickable = true
        setOnClickListener { showOflDialog() }
    }

    private fun showOflDialog() {
        val tv = TextView(this).apply {
            text = readAsset("OFL.txt")
            textSize = 12f
            setTextColor(Color.BLACK)
            typeface = Typeface.MONOSPACE
            val p = dp(16f); setPadding(p, p, p, p)
        }
        // Wrapped in a ScrollView so the long licence text scrolls inside the dialog instead of
        // being cut off.
        val scroll = ScrollView(this).apply { addView(tv) }
        AlertDialog.Builder(this)
            .setTitle("SIL Open Font License 1.1")
            .setView(scroll)
            .setPositiveButton("Close", null)
            .show()
    }

    /**
     * Any read failure yields "", so a missing NOTICE.txt shows no sections (the single empty
     * block is filtered out) and a missing OFL.txt shows an empty dialog.
     */
    private fun readAsset(name: String): String =
        try { assets.open(name).bufferedReader().use { it.readText() } } catch (e: Exception) { "" }

    /** Show the ▼ hint only while there's unscrolled content below. */
    private fun setupScrollHint() {
        val scroll = findViewById<ScrollView>(R.id.creditsScroll)
        val arrow = findViewById<ImageView>(R.id.scrollDownArrow)
        fun update() {
            arrow.visibility = if (scroll.canScrollVertically(1)) View.VISIBLE else View.GONE
        }
        // Fires after every layout pass, so the arrow is correct once the list's real height is
        // known, not just on scroll.
        scroll.viewTreeObserver.addOnGlobalLayoutListener { update() }
        scroll.setOnScrollChangeListener { _, _, _, _, _ -> update() }
    }

    /**
     * toInt truncates, e.g. 10dp at density 2.625 gives 26.25, which becomes 26px.
     */
    private fun dp(v: Float): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics
    ).toInt()
}
