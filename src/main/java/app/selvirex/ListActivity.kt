/*
 * Shows a grid of either the 114 sūrahs or the 30 juz', picked by the mode extra, and opens the
 * reader at the page that the cached index maps the tapped item to. onCreate loads the language
 * preference, the page cache and both name lists before applyLanguage runs. That order matters
 * because applyLanguage reads all of those lateinit fields to build the title and the adapter. The
 * nested adapter builds its rows in code from Entry values and reports taps by list position.
 */
package app.selvirex

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ListActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_MODE = "mode"
        const val MODE_SURAHS = "surahs"
        const val MODE_JUZ = "juz"
    }

    private lateinit var langPrefs: LangPrefs
    private lateinit var cache: PageCache
    private lateinit var surahNamesEn: List<String>
    private lateinit var surahNamesArVocalized: List<String>

    private lateinit var titleView: TextView
    private lateinit var recycler: RecyclerView

    private var mode = MODE_SURAHS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)

        langPrefs = LangPrefs(this)
        // Any value other than MODE_SURAHS falls into the juz' branch, and a missing extra means
        // sūrah mode.
        mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_SURAHS

        titleView = findViewById(R.id.listTitle)
        recycler = findViewById(R.id.recycler)

        // Make items big + centered
        titleView.textSize = 30f
        titleView.gravity = Gravity.CENTER

        // Sūrah cells carry a number and a name, so the grid uses two wider columns, while juz'
        // cells hold only a number and fit three.
        val span = if (mode == MODE_SURAHS) 2 else 3
        recycler.layoutManager = GridLayoutManager(this, span)

        recycler.setHasFixedSize(true)

        // These loads must come before applyLanguage, which reads cache, surahNamesEn and
        // surahNamesArVocalized.
        cache = PageStore(this).loadPageCache()
        surahNamesEn = QuranRepository.loadSurahNamesEn(this)
        surahNamesArVocalized = QuranRepository.loadSurahNamesArVocalized(this)

        applyLanguage()
    }

    private fun applyLanguage() {
        val en = langPrefs.isEnglish()
        titleView.text = if (mode == MODE_SURAHS) {
            if (en) "Sūrah" else "السور"
        } else {
            if (en) "Juz'" else "الأجزاء"
        }

        // The adapter uses this to set left-to-right text direction for English and right-to-left
        // for Arabic.
        val ltr = en

        if (mode == MODE_SURAHS) {
            val items = (1..114).map { s ->
                val num = if (en) "$s." else "${ArabicNumber.toArabicIndic(s)}."
                // Names are looked up at the zero-based index s - 1. Arabic tries the vocalized
                // list, then the cache's names, and then the plain number. For example, sūrah 5
                // with a three-item list shows "5".
                val name = if (en) surahNamesEn.getOrNull(s - 1) ?: "$s"
                else surahNamesArVocalized.getOrNull(s - 1) ?: cache.surahNames.getOrNull(s - 1) ?: "$s"
                Entry(num, name)
            }

            // Adapter position maps to sūrah position + 1, so position 0 is sūrah 1. The cache is
            // keyed by the number as a string, and a missing key sends page 0 to the reader.
            recycler.adapter = BigCenteredAdapter(
                items = items,
                ltr = ltr,
                typeface = null,
                textSizeSp = 20f,
                onClick = { index ->
                    val surah = index + 1
                    val page = cache.surahToPage[surah.toString()] ?: 0
                    startActivity(Intent(this, ReaderActivity::class.java).putExtra(ReaderActivity.EXTRA_PAGE, page))
                }
            )
        } else {
            // Juz' entries have no name, so the adapter hides the name line and uses shorter rows.
            val items = (1..30).map { j ->
                val num = if (en) "$j" else ArabicNumber.toArabicIndic(j)
                Entry(num, null)
            }

            recycler.adapter = BigCenteredAdapter(
                items = items,
                ltr = ltr,
                typeface = null,
                textSizeSp = 28f,
                onClick = { index ->
                    val juz = index + 1
                    val page = cache.juzToPage[juz.toString()] ?: 0
                    startActivity(Intent(this, ReaderActivity::class.java).putExtra(ReaderActivity.EXTRA_PAGE, page))
                }
            )
        }
    }

    /**
     * One grid cell, made of the already formatted number text and an optional name, where null
     * means no name line.
     */
    private class Entry(val number: String, val name: String?)

    private class BigCenteredAdapter(
        private val items: List<Entry>,
        private val ltr: Boolean,
        private val typeface: Typeface?,
        private val textSizeSp: Float,
        private val onClick: (Int) -> Unit
    ) : RecyclerView.Adapter<BigCenteredAdapter.VH>() {

        /**
         * Computed once per adapter: if any entry has a name, every row gets the taller two-line
         * layout and a smaller number.
         */
        private val hasNames = items.any { it.name != null }

        class VH(val root: LinearLayout, val number: TextView, val name: TextView) : RecyclerView.ViewHolder(root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val dm = parent.resources.displayMetrics
            fun dp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, dm).toInt()

            fun makeText(tMax: Int): TextView {
                return TextView(parent.context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    gravity = Gravity.CENTER
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    textDirection = if (ltr) View.TEXT_DIRECTION_LTR else View.TEXT_DIRECTION_RTL
                    // When names exist, the one-line number is drawn at 75% of textSizeSp, so 20
                    // sp becomes 15 sp, while the two-line name keeps the full size.
                    setTextSize(if (hasNames && tMax == 1) textSizeSp * 0.75f else textSizeSp)
                    maxLines = tMax
                    ellipsize = TextUtils.TruncateAt.END
                    setTextColor(Color.BLACK)
                    includeFontPadding = false
                    // The default typeface is overridden only when one is supplied, and both
                    // callers here pass null.
                    typeface?.let { typeface = it }
                }
            }

            val numTv = makeText(1)
            val nameTv = makeText(2)
            /**
             * The name sits 3 dp below the number when names exist. Otherwise it is set to GONE so
             * it takes no space and the number centers alone.
             */
            if (hasNames) {
                nameTv.setPadding(0, dp(3f), 0, 0)
            } else {
                nameTv.visibility = View.GONE
            }

            val row = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                // Rows have a fixed height of 92 dp with a name or 72 dp without, converted to
                // pixels using the display density.
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(if (hasNames) 92f else 72f)
                )
                gravity = Gravity.CENTER
                setPadding(dp(8f), dp(8f), dp(8f), dp(8f))
                addView(numTv)
                addView(nameTv)
            }

            return VH(row, numTv, nameTv)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val e = items[position]
            holder.number.text = e.number
            // A null name binds as an empty string, so a recycled holder never keeps an earlier
            // row's name.
            holder.name.text = e.name ?: ""
            // The listener captures the bind-time position, which stays valid because the items
            // list never changes after construction.
            holder.root.setOnClickListener { onClick(position) }
        }
    }
}
