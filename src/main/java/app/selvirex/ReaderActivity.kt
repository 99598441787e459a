package app.selvirex

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AlignmentSpan
import android.text.style.RelativeSizeSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReaderActivity : AppCompatActivity() {

    private lateinit var header: TextView
    private lateinit var body: TextView
    private lateinit var footer: TextView
    private lateinit var contArrow: TextView
    private lateinit var translationScrollView: ScrollView
    private lateinit var translationText: TextView
    private lateinit var translitScrollView: ScrollView
    private lateinit var translitText: TextView
    private lateinit var overflowArrow: TextView
    private lateinit var wbwOverlay: WbwOverlayView
    private lateinit var store: PageStore
    private lateinit var langPrefs: LangPrefs
    private lateinit var cache: PageCache
    private lateinit var verses: List<QuranVerse>
    private lateinit var surahNamesEn: List<String>
    private lateinit var surahAyahCount: IntArray
    private var currentPage = 0

    // Currently selected translation id.
    private var selectedTranslationId: String = ""

    // Loaded translations and the transliteration, keyed by translation id (or
    // "translit"). Value: (surah, ayah) → text.
    internal val translationCache = HashMap<String, Map<Pair<Int, Int>, String>>()
    internal val translationLoading = HashSet<String>()

    // The user-configured layer order. The first entry is the default reading
    // layer that renderDefaultLayer() shows. Loaded from LangPrefs and re-read in
    // onResume() so a change made elsewhere takes effect on return.
    internal var layerOrder: List<Layer> = Layers.DEFAULT_ORDER

    private val uiHandler = Handler(Looper.getMainLooper())
    private val hideFooterRunnable = Runnable { footer.visibility = View.INVISIBLE }

    // Words per verse index, computed once and cached.
    private val wordsCache = HashMap<Int, List<String>>()

    // Per-word character spans for the current page's Arabic text, plus which word
    // of its verse each span is. Populated each render(); read by the word-by-word
    // overlay to position glosses. Each entry also records its verse's total word
    // count so the word can be mapped proportionally into the glossary.
    private data class WordSpan(
        val surah: Int, val ayah: Int, val wordIndex: Int, val verseWordCount: Int,
        val charStart: Int, val charEnd: Int,
    )
    private val pageWordSpans = ArrayList<WordSpan>()

    // Minimum downward travel that arms the word-by-word hold.
    private val swipeDownMinPx by lazy { dp(40f) }
    // How long the finger must stay still after the downward swipe before glosses
    // appear.
    private val WBW_HOLD_MS = 220L
    private val wbwHoldRunnable = Runnable {
        if (isFingerDown && !wbwShown && displayedLayer() == Layer.ARABIC) showWbwOverlay()
    }

    // Triple-tap-to-bookmark: counts rapid successive taps (no movement).
    private var tapCount = 0
    // Taps already counted when the current gesture began.
    internal var tapsAtGestureStart = 0
    private val touchSlop by lazy { ViewConfiguration.get(this).scaledTouchSlop }

    // The layer currently being examined via press-and-hold (null = only the default
    // layer is showing), and the ScrollView the overflow arrow should scroll.
    internal var heldLayer: Layer? = null
    private var heldOverlay: ScrollView? = null
    // The ScrollView of the default (top) layer when that layer is not Arabic.
    private var pinnedScroll: ScrollView? = null
    private var isFingerDown = false
    // Fling turns pages; press-and-hold reveals another layer of the order.
    private val gestureDetector: GestureDetector by lazy {
        GestureDetector(this, ReaderGestureListener(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reader)
        header = findViewById(R.id.header)
        body = findViewById(R.id.body)
        footer = findViewById(R.id.footer)
        contArrow = findViewById(R.id.contArrow)
        translationScrollView = findViewById(R.id.translationScrollView)
        translationText = findViewById(R.id.translationText)
        translitScrollView = findViewById(R.id.translitScrollView)
        translitText = findViewById(R.id.translitText)
        overflowArrow = findViewById(R.id.overflowArrow)
        wbwOverlay = findViewById(R.id.wbwOverlay)

        store = PageStore(this)
        langPrefs = LangPrefs(this)
        cache = store.loadPageCache()
        verses = QuranRepository(this).loadVerses()
        // English surah names for the header.
        surahNamesEn = QuranRepository.loadSurahNamesEn(this)
        // Highest ayah number per surah == its ayah count (shown in the header).
        surahAyahCount = IntArray(115).also { c ->
            for (v in verses) if (v.ayah > c[v.surah]) c[v.surah] = v.ayah
        }

        val pageCount = cache.pageStartsVerse.size
        val startPage = intent.getIntExtra(EXTRA_PAGE, store.loadResumePage() ?: 0)
        currentPage = startPage.coerceIn(0, pageCount - 1)

        // Arabic page font.
        ResourcesCompat.getFont(this, R.font.amiriquran)?.let { body.typeface = it }

        // Intercept every touch at the root so we own all gestures (our scroll/press
        // drive the overlays, and the gesture detector handles fling and long-press).
        findViewById<View>(android.R.id.content).setOnTouchListener { _, ev -> handleTouch(ev) }

        // Also intercept touches on translation ScrollViews which are children
        // sitting on top of the root.
        translationScrollView.setOnTouchListener { _, ev -> handleTouch(ev) }
        translitScrollView.setOnTouchListener { _, ev -> handleTouch(ev) }
        header.setOnLongClickListener { showHeaderMenu(); true }

        // The layer order set in the picker is what we render from; load it now and
        // re-sync in onResume() in case it changed while we were away.
        layerOrder = langPrefs.layerOrder()

        // Resolve the preferred translation from prefs (an unknown id falls back
        // to "sahih", as on the home screen), then start loading it (and translit)
        // in the background.
        val saved = langPrefs.translationId()
        selectedTranslationId = if (saved == "none") {
            saved
        } else {
            Translations.ALL.firstOrNull { it.id == saved }?.id ?: "sahih"
        }
        ensureTranslationLoaded(selectedTranslationId)
        ensureTranslationLoaded("translit")
        // Word-by-word glossary loads in the background; until it is ready the
        // gesture only shows a loading toast.
        WbwStore.preload(this)

        render()
        showFooterTemporarily()
    }

    override fun onResume() {
        super.onResume()
        // The layer order may have changed while we were away; re-render only
        // when it actually changed.
        val newOrder = langPrefs.layerOrder()
        if (newOrder != layerOrder) {
            layerOrder = newOrder
            render()
        }
    }

    // All touches are intercepted at the root and handled here: every
    // finger-down→move→up is tracked and dispatched to the overlays, the
    // word-by-word hold, triple-tap detection and the gesture detector.

    private var lastTouchY = 0f
    private var downX = 0f
    private var downY = 0f
    private var movedBeyondSlop = false

    // Word-by-word: swipe down, then hold the finger still to show glosses.
    // Drifting past the touch slop restarts the hold timer.
    internal var wbwArmed = false
    private var wbwArmX = 0f
    private var wbwArmY = 0f
    internal var wbwShown = false

    private fun handleTouch(ev: MotionEvent): Boolean {
        // Record initial touch position.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            lastTouchY = ev.y
            downX = ev.x; downY = ev.y; movedBeyondSlop = false; isFingerDown = true; wbwArmed = false
            gestureDetector.setIsLongpressEnabled(true)
            uiHandler.removeCallbacks(wbwHoldRunnable)
            tapsAtGestureStart =
                if (System.currentTimeMillis() - lastTapTime < TRIPLE_TAP_TIMEOUT) tapCount else 0
        }

        if (ev.actionMasked == MotionEvent.ACTION_MOVE) {
            // Any movement beyond touch slop means this isn't a tap.
            if (!movedBeyondSlop &&
                (abs(ev.x - downX) > touchSlop || abs(ev.y - downY) > touchSlop)) {
                movedBeyondSlop = true
            }
            // If word-by-word overlay is showing, consume all drag events.
            if (wbwShown) { return true }
            val hs = heldOverlay
            if (hs != null) {
                // Scroll the held overlay with the finger; nothing else reacts meanwhile.
                hs.scrollBy(0, (lastTouchY - ev.y).toInt())
                lastTouchY = ev.y
                updateOverflowArrow()
                return true
            }
            val ps = pinnedScroll
            if (heldLayer == null && ps != null && abs(ev.y - downY) > abs(ev.x - downX)) {
                // Vertical drag scrolls the pinned default layer.
                ps.scrollBy(0, (lastTouchY - ev.y).toInt())
                updateOverflowArrow()
            }
            // Word-by-word: swipe down arms a hold timer; dwelling still past it fires
            // glosses.
            if (displayedLayer() == Layer.ARABIC) {
                val totalDy = ev.y - downY
                val totalDx = ev.x - downX
                if (!wbwArmed) {
                    // Mostly downward swipe of at least the minimum distance.
                    if (totalDy > swipeDownMinPx && totalDy > abs(totalDx) * 1.3f) {
                        wbwArmed = true; wbwArmX = ev.x; wbwArmY = ev.y
                        gestureDetector.setIsLongpressEnabled(false)
                        uiHandler.postDelayed(wbwHoldRunnable, WBW_HOLD_MS)
                    }
                } else if (abs(ev.x - wbwArmX) > touchSlop ||
                           abs(ev.y - wbwArmY) > touchSlop) {
                    // Drifted during the hold: move the formation point to the new
                    // position and restart the timer instead of cancelling.
                    wbwArmX = ev.x; wbwArmY = ev.y
                    uiHandler.removeCallbacks(wbwHoldRunnable)
                    uiHandler.postDelayed(wbwHoldRunnable, WBW_HOLD_MS)
                }
            }

            lastTouchY = ev.y
        }

        // Handle touch end (finger up).
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            isFingerDown = false
            wbwArmed = false
            uiHandler.removeCallbacks(wbwHoldRunnable)
            val hadOverlay = wbwShown || heldLayer != null
            // Dismiss the word-by-word overlay if it was showing.
            if (wbwShown) { wbwOverlay.visibility = View.GONE; wbwOverlay.clearGlosses(); wbwShown = false }
            // Drop the held layer and return to the default layer.
            if (heldLayer != null) { heldLayer = null; heldOverlay = null; showDefaultLayer() }
            if (hadOverlay) {
                tapCount = 0
                // Still feed the terminal event so the gesture detector's state resets.
                gestureDetector.onTouchEvent(ev)
                return true
            }
        }

        // Any new touch hides a visible footer.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            if (footer.visibility == View.VISIBLE) {
                footer.visibility = View.INVISIBLE
                uiHandler.removeCallbacks(hideFooterRunnable)
            }
        }

        // Triple-tap detection: on ACTION_UP without movement, count taps.
        if (ev.actionMasked == MotionEvent.ACTION_UP && !movedBeyondSlop) {
            val now = System.currentTimeMillis()
            if (now - lastTapTime < TRIPLE_TAP_TIMEOUT) {
                tapCount++
            } else {
                tapCount = 1
            }
            lastTapTime = now
            uiHandler.removeCallbacks(resetTapCount)
            if (tapCount >= 3) {
                tapCount = 0
                showBookmarkDialog()
            } else {
                uiHandler.postDelayed(resetTapCount, TRIPLE_TAP_TIMEOUT)
            }
        }

        // Always feed the gesture detector.
        gestureDetector.onTouchEvent(ev)
        return true
    }

    private val TRIPLE_TAP_TIMEOUT = 500L
    private var lastTapTime = 0L
    private val resetTapCount = Runnable { tapCount = 0 }

    override fun onStop() {
        super.onStop()
        store.saveResumePage(currentPage)
    }

    // Volume keys jump ten pages and the menu key opens the header menu (other
    // keys keep their normal behaviour). While a layer is held or glosses are
    // shown, key presses are swallowed entirely.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (heldLayer != null || wbwShown) return true
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> { jumpPages(-10); true }
            KeyEvent.KEYCODE_VOLUME_DOWN -> { jumpPages(10); true }
            KeyEvent.KEYCODE_MENU -> { showHeaderMenu(); true }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    internal fun nextPage() {
        if (currentPage < cache.pageStartsVerse.size - 1) {
            currentPage++
            render()
            showFooterTemporarily()
        }
    }

    internal fun prevPage() {
        if (currentPage > 0) {
            currentPage--
            render()
            showFooterTemporarily()
        }
    }

    // Briefly reveal the footer, then hide it again.
    private fun showFooterTemporarily() {
        footer.visibility = View.VISIBLE
        uiHandler.removeCallbacks(hideFooterRunnable)
        uiHandler.postDelayed(hideFooterRunnable, 1800)
    }

    private fun jumpPages(delta: Int) {
        currentPage = (currentPage + delta).coerceIn(0, cache.pageStartsVerse.size - 1)
        render()
        showFooterTemporarily()
    }

    // Header menu: the first item opens the go-to dialog, the second the
    // translation picker.
    private fun showHeaderMenu() {
        val isEn = langPrefs.isEnglish()
        val items = arrayOf(
            if (isEn) "Go to verse" else "اذهب إلى آية",
            if (isEn) "Translation" else "الترجمة",
        )
        AlertDialog.Builder(this)
            .setItems(items) { _, which -> if (which == 0) showGoToDialog() else showTranslationPicker() }
            .show()
    }

    private fun showTranslationPicker() {
        val isEn = langPrefs.isEnglish()
        // "none" (no translation) sits at the top; the rest are the individual
        // translations.
        val ids: List<String> = listOf("none") + Translations.ALL.map { it.id }
        val labels = ids.map { id ->
            if (id == "none") {
                if (isEn) "None" else "بلا ترجمة"
            } else Translations.byId.getValue(id).pickerLabel
        }.toTypedArray()
        val checked = ids.indexOf(selectedTranslationId)
        AlertDialog.Builder(this)
            .setTitle(if (isEn) "Translation" else "الترجمة")
            .setSingleChoiceItems(labels, checked) { dialog, idx ->
                val id = ids[idx]
                selectedTranslationId = id
                langPrefs.setTranslationId(id)
                ensureTranslationLoaded(id)
                // Re-render the default layer from the newly selected translation.
                renderDefaultLayer()
                dialog.dismiss()
            }
            .setNegativeButton(if (isEn) "Cancel" else "إلغاء", null)
            .show()
    }

    // Load the given translation id file into the cache if not already loading or loaded.
    private fun ensureTranslationLoaded(id: String) {
        val t = Translations.byId[id] ?: return
        if (translationCache.containsKey(id)) return
        if (!translationLoading.add(id)) return
        lifecycleScope.launch(Dispatchers.IO) {
            val map = loadTranslation(t.assetFileName)
            withContext(Dispatchers.Main) {
                ensureTranslationLoaded(id, map)
            }
        }
    }

    // Whether [id] is supplied by this layer (its cache is what the layer reads).
    internal fun layerUsesTranslation(layer: Layer, id: String): Boolean = when (layer) {
        Layer.ARABIC -> false
        Layer.TRANSLATION -> id == selectedTranslationId
        Layer.TRANSLIT -> id == "translit"
    }

    // The ScrollView backing [layer]'s overlay row (null for Arabic — nothing to overlay).
    internal fun scrollViewFor(layer: Layer): ScrollView? = when (layer) {
        Layer.ARABIC -> null
        Layer.TRANSLATION -> translationScrollView
        Layer.TRANSLIT -> translitScrollView
    }

    // Which layer is currently on screen: the held layer if any, else the default
    // (top) layer. Used only for word-by-word detection.
    private fun displayedLayer(): Layer = heldLayer ?: if (pinnedScroll == null) Layer.ARABIC else layerOrder[0]

    // Build [layer]'s text into its ScrollView. Returns false when no translation
    // is selected, the text isn't loaded yet (optionally toasted) or it is empty.
    internal fun prepareLayer(layer: Layer, announce: Boolean): Boolean {
        when (layer) {
            Layer.ARABIC -> {}
            Layer.TRANSLATION -> {
                if (selectedTranslationId == "none") return false
                val cached = translationCache[selectedTranslationId]
                if (cached == null) {
                    if (announce) Toast.makeText(this, "Translation loading…", Toast.LENGTH_SHORT).show()
                    ensureTranslationLoaded(selectedTranslationId)
                    return false
                }
                val t = Translations.byId.getValue(selectedTranslationId)
                val text = buildTranslationText(texts = cached, isHtml = t.isHtml)
                if (text.isEmpty()) return false
                translationText.text = text
            }
            Layer.TRANSLIT -> {
                val cached = translationCache["translit"]
                if (cached == null) {
                    if (announce) Toast.makeText(this, "Transliteration loading…", Toast.LENGTH_SHORT).show()
                    ensureTranslationLoaded("translit")
                    return false
                }
                val text = buildTranslationText(texts = cached, isHtml = true)
                if (text.isEmpty()) return false
                translitText.text = text
            }
        }
        return true
    }

    // Held layer: reveal a layer's own ScrollView on top from its start.
    internal fun showHeldLayer(layer: Layer) {
        if (layer != Layer.ARABIC && !prepareLayer(layer, announce = true)) return
        val ov = scrollViewFor(layer)
        ov?.scrollTo(0, 0)

        translationScrollView.visibility = if (ov === translationScrollView) View.VISIBLE else View.GONE
        translitScrollView.visibility = if (ov === translitScrollView) View.VISIBLE else View.GONE

        heldLayer = layer
        heldOverlay = ov
        // Post so the overlay is laid out before checking whether it can scroll.
        if (ov != null) ov.post { updateOverflowArrow() } else updateOverflowArrow()
    }

    // Default top layer: the first layer of the user's order is the single default
    // reading view; Arabic shows only the page. A translation top layer is
    // rendered into its own ScrollView and shown permanently.
    internal fun renderDefaultLayer() {
        heldLayer = null; heldOverlay = null
        wbwArmed = false
        uiHandler.removeCallbacks(wbwHoldRunnable)
        if (wbwShown) { wbwOverlay.visibility = View.GONE; wbwOverlay.clearGlosses(); wbwShown = false }
        val topLayer = layerOrder[0]

        var topScroll: ScrollView? = null
        if (topLayer != Layer.ARABIC && prepareLayer(topLayer, announce = false)) {
            topScroll = scrollViewFor(topLayer)
        }
        pinnedScroll = topScroll

        // Reset scroll so the layer always starts at the top.
        topScroll?.scrollTo(0, 0)

        showDefaultLayer()
    }

    // Unhide the default layer (the permanently-displayed pinned top layer, if any).
    private fun showDefaultLayer() {
        translationScrollView.visibility = if (pinnedScroll == translationScrollView) View.VISIBLE else View.GONE
        translitScrollView.visibility = if (pinnedScroll == translitScrollView) View.VISIBLE else View.GONE
        val target = pinnedScroll
        if (target != null) target.post { updateOverflowArrow() } else updateOverflowArrow()
    }

    // Jump straight to a verse reference instead of paging.
    private fun showGoToDialog() {
        val input = EditText(this).apply {
            hint = "2:255"
        }
        AlertDialog.Builder(this)
            .setTitle("اذهب إلى آية")
            .setMessage("اكتب بالشكل: رقم السورة:رقم الآية")
            .setView(input)
            .setPositiveButton("اذهب") { _, _ ->
                val ref = input.text?.toString()?.trim().orEmpty()
                // Expect a surah and an ayah number; a fullwidth colon is normalised first.
                val parts = ref.replace('\uFF1A', ':').split(':')
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                if (parts.size >= 2) {
                    val surah = parts[0].toIntOrNull()
                    val ayah = parts[1].toIntOrNull()
                    if (surah != null && ayah != null) goToSurahAyah(surah, ayah)
                }
            }
            .setNegativeButton("إلغاء", null)
            .show()
    }

    private fun goToSurahAyah(surah: Int, ayah: Int) {
        val idx = verses.indexOfFirst { it.surah == surah && it.ayah == ayah }
        if (idx < 0) return // invalid reference — nothing to do

        // Land on the last page whose start is <= (idx, 0).
        currentPage = findPageAtOrBefore(idx, 0)
        render()
        showFooterTemporarily()
    }

    private fun findPageAtOrBefore(verseIdx: Int, wordOff: Int): Int {
        val sv = cache.pageStartsVerse
        val sw = cache.pageStartsWord
        var lo = 0; var hi = sv.size - 1; var best = 0
        while (lo <= hi) {
            val mid = (lo + hi) / 2
            val afterOrAt = sv[mid] < verseIdx || (sv[mid] == verseIdx && sw[mid] <= wordOff)
            if (afterOrAt) { best = mid; lo = mid + 1 } else hi = mid - 1
        }
        return best
    }

    private fun render() {
        val pageCount = cache.pageStartsVerse.size
        val startVIdx = cache.pageStartsVerse[currentPage]
        val startWord = cache.pageStartsWord[currentPage]
        val endVIdx: Int
        val endWord: Int
        if (currentPage == pageCount - 1) {
            endVIdx = verses.size; endWord = 0
        } else {
            endVIdx = cache.pageStartsVerse[currentPage + 1]
            endWord = cache.pageStartsWord[currentPage + 1]
        }

        // Header: surah name, verse range of the page and the surah's ayah count;
        // footer: page progress.
        val lastVIdx = if (endVIdx >= verses.size) verses.size - 1
                       else if (endWord == 0) (endVIdx - 1).coerceAtLeast(startVIdx)
                       else endVIdx.coerceAtMost(verses.size - 1)
        val firstVerse = verses[startVIdx]

        // English names / decimal progress when English, else Arabic.
        val isEn = langPrefs.isEnglish()

        val startSurahName = if (isEn) {
            // Fall back to the surah number when no name is available.
            surahNamesEn.getOrNull(firstVerse.surah - 1) ?: firstVerse.surah.toString()
        } else {
            cache.surahNames.getOrNull(firstVerse.surah - 1) ?: ("" + ArabicNumber.toArabicIndic(firstVerse.surah))
        }

        // The last verse whose text shows on this page.
        val lastVerse = verses[lastVIdx]
        val startAyah = firstVerse.ayah
        val endAyah = lastVerse.ayah
        // Ayah count of the surah the page starts in.
        val surahTotalAyahs = surahAyahCount.getOrElse(firstVerse.surah) { 0 }
        val pageNum = currentPage + 1
        if (isEn) {
            header.text = startSurahName + " (" + startAyah + "–" + endAyah + " of " + surahTotalAyahs + ")"
            footer.text = "Page $pageNum / $pageCount"
        } else {
            header.text = "" + startSurahName + " (" +
                ArabicNumber.toArabicIndic(startAyah) + "–" + ArabicNumber.toArabicIndic(endAyah) + " من " +
                ArabicNumber.toArabicIndic(surahTotalAyahs) + ")"
            footer.text = "" + ArabicNumber.toArabicIndic(pageNum) + " / " + ArabicNumber.toArabicIndic(pageCount)
        }
        // Visible cue: this page continues into content on the next page.
        contArrow.visibility =
            if (cache.continuesNext.getOrNull(currentPage) == true) View.VISIBLE else View.INVISIBLE
        contArrow.text = "←"

        // Build a single styled Spannable: Arabic style comes from the TextView,
        // ayah markers get a sans-serif TypefaceSpan.
        val ssb = SpannableStringBuilder()
        pageWordSpans.clear()

        // A page starting at ayah 1 shows the basmala, if present, as its own
        // centered line in smaller type.
        if (startWord == 0 && firstVerse.ayah == 1) {
            val (basmala, _) = QuranRepository.splitBismillahIfPresent(
                firstVerse.surah, firstVerse.text)
            if (basmala != null) {
                val basStart = ssb.length
                ssb.append(basmala)
                val basEnd = ssb.length
                ssb.append("\n")
                ssb.setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), basStart, basEnd, 0)
                ssb.setSpan(RelativeSizeSpan(0.8125f), basStart, basEnd, 0)
            }
        }

        for (vIdx in startVIdx until verses.size) {
            if (endWord == 0 && vIdx >= endVIdx) break
            if (endWord > 0 && vIdx > endVIdx) break
            val verse = verses[vIdx]
            val words = wordsForVerse(vIdx, verse)
            val rangeStart = if (vIdx == startVIdx) startWord.coerceIn(0, words.size) else 0
            val rangeEnd = when {
                endWord == 0 -> words.size
                vIdx < endVIdx -> words.size
                vIdx == endVIdx -> endWord.coerceIn(0, words.size)
                else -> 0
            }
            if (vIdx == endVIdx && endWord == 0) break
            // A verse with no words (an ayah 1 that holds only the basmala) is skipped.
            if (words.isEmpty()) continue
            if (rangeEnd <= rangeStart) break

            ensureGap(ssb)
            // Each word's rank among the verse's real words (punctuation tokens
            // excluded), used for the sajdah underline and the glossary lookup.
            val wordCount = words.count { isWordToken(it) }
            var wordIdx = words.take(rangeStart).count { isWordToken(it) }
            val sjRange = Sajdah.underlineRange(verse.surah, verse.ayah)
            var sjStart = -1
            var sjEnd = -1
            for (w in rangeStart until rangeEnd) {
                if (w > rangeStart) ssb.append(' ')
                val begin = ssb.length
                ssb.append(words[w])
                // Record a span per real word; punctuation tokens stay untracked.
                if (isWordToken(words[w])) {
                    if (sjRange != null && wordIdx in sjRange) {
                        if (sjStart < 0) sjStart = begin
                        sjEnd = ssb.length
                    }
                    pageWordSpans.add(WordSpan(verse.surah, verse.ayah, wordIdx, wordCount, begin, ssb.length))
                    wordIdx++
                }
            }
            if (sjStart >= 0) ssb.setSpan(UnderlineSpan(), sjStart, sjEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            // A verse cut mid-way ends the page; only a complete verse gets its
            // end-of-ayah marker.
            if (rangeEnd != words.size) break
            ssb.append(" ")
            val ms = ssb.length
            ssb.append(ArabicNumber.ayahMarker(verse.ayah))
            if (Sajdah.isSajdah(verse.surah, verse.ayah)) ssb.append(" \u06e9")
            val me = ssb.length
            ssb.setSpan(TypefaceSpan("sans-serif"), ms, me, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        body.text = ssb
        // (Re-)apply the default layer on top of the freshly rendered page.
        renderDefaultLayer()
    }

    // Separate consecutive verses with two spaces, except right after a newline
    // (the basmala line).
    private fun ensureGap(ssb: SpannableStringBuilder) {
        if (ssb.isEmpty()) return
        if (ssb[ssb.length - 1] == '\n') return
        ssb.append("  ")
    }

    // Split a verse's Arabic into words, memoized per verse.
    private fun wordsForVerse(vIdx: Int, verse: QuranVerse): List<String> {
        wordsCache[vIdx]?.let { return it }
        // Strip the basmala — keep only verse words in the cache for correct indexing.
        var verseText = verse.text.trim()
        if (verse.ayah == 1) {
            val (_, stripped) = QuranRepository.splitBismillahIfPresent(verse.surah, verseText)
            if (stripped != null) verseText = stripped.trim()
        }
        val words = Regex("\\s+").split(verseText).filter { it.isNotBlank() }
        wordsCache[vIdx] = words
        return words
    }

    // True for a token that carries actual Arabic letters (the word itself). A
    // token that is only diacritics or end-of-ayah marks is a decoration, not an
    // independent word, and gets no gloss of its own.
    private fun isWordToken(tok: String): Boolean = tok.any { c ->
        (c in '\u0621'..'\u064A') || (c in '\u0671'..'\u06D3')
    }

    private fun joinWords(words: List<String>, start: Int, endExclusive: Int): String {
        val s = StringBuilder()
        for (w in start until endExclusive) {
            if (w > start) s.append(' ')
            s.append(words[w])
        }
        return s.toString()
    }

    // Overflow arrow for the overlay currently on top.
    internal fun updateOverflowArrow() {
        val ov = heldOverlay ?: pinnedScroll
        overflowArrow.visibility =
            if (ov != null && ov.canScrollVertically(1)) View.VISIBLE else View.GONE
    }

    // Position glosses for the current page from the glossary + the body Layout.
    // Each word gets the meaning at its proportional index within the verse,
    // centered over the word just below its line; adjacent words on the same line
    // sharing a meaning are merged into one gloss.
    private fun showWbwOverlay() {
        val data = WbwStore.data
        if (data == null) {
            Toast.makeText(this, "Word-by-word loading…", Toast.LENGTH_SHORT).show()
            WbwStore.preload(this)
            return
        }
        val layout = body.layout ?: return
        if (pageWordSpans.isEmpty()) return
        val gDx = body.totalPaddingLeft.toFloat()
        val gDy = body.totalPaddingTop.toFloat()

        val out = ArrayList<WbwOverlayView.Gloss>(pageWordSpans.size)
        // Distance from a line's baseline down to the gloss row. A single line also
        // adds the line spacing that its bottom doesn't include.
        val baseGap: Float = if (layout.lineCount > 1) {
            (layout.getLineBottom(0) - layout.getLineBaseline(0)).toFloat()
        } else {
            val fm = body.paint.fontMetrics
            (layout.getLineBottom(0) - layout.getLineBaseline(0)) +
                ((fm.descent - fm.ascent) * (body.lineSpacingMultiplier - 1f) + body.lineSpacingExtra)
        }

        // Gather valid raw glosses (content present, word resolved).
        val raw = ArrayList<WbwRaw>(pageWordSpans.size)
        for (ws in pageWordSpans) {
            val wbw = data[ws.surah to ws.ayah] ?: continue
            if (wbw.isEmpty()) continue
            // Map the word's rank proportionally onto the glossary entries.
            val m = wbw.size
            val idx = if (ws.verseWordCount > 1 && m > 1)
                Math.round(ws.wordIndex.toDouble() * (m - 1) / (ws.verseWordCount - 1)).toInt().coerceIn(0, m - 1)
            else 0
            val m0 = wbw[idx]
            if (m0.isBlank()) continue
            // Anchor by the rendered span.
            val lineStart = layout.getLineForOffset(ws.charStart)
            val lineEnd = layout.getLineForOffset(ws.charEnd)
            val mLeft = layout.getPrimaryHorizontal(ws.charStart)
            val mRight = layout.getPrimaryHorizontal(
                if (lineEnd == lineStart) ws.charEnd else ws.charEnd - 1
            )
            // Gloss drawn just below its line.
            val glossY = layout.getLineBaseline(lineStart) + baseGap + gDy - dp(1f)
            raw.add(WbwRaw(ws.surah, ws.ayah, m0, lineStart, min(mLeft, mRight), max(mLeft, mRight), glossY))
        }
        // Group by (surah, ayah, line, meaning); merge adjacent words in a run.
        var i = 0
        while (i < raw.size) {
            val r = raw[i]
            var minX = r.minX
            var maxX = r.maxX
            var j = i + 1
            while (j < raw.size &&
                raw[j].surah == r.surah && raw[j].ayah == r.ayah &&
                raw[j].line == r.line && raw[j].text == r.text) {
                minX = min(minX, raw[j].minX)
                maxX = max(maxX, raw[j].maxX)
                j++
            }
            out.add(WbwOverlayView.Gloss((minX + maxX) / 2f + gDx, r.baseline, r.text))
            i = j
        }

        if (out.isNotEmpty()) {
            wbwOverlay.setGlosses(out)
            wbwOverlay.visibility = View.VISIBLE
            wbwShown = true
        }
    }

    private fun dp(v: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics)

    private fun buildTranslationText(texts: Map<Pair<Int, Int>, String>, isHtml: Boolean): CharSequence {
        val lastIdx = cache.pageStartsVerse.size - 1
        val startVIdx = cache.pageStartsVerse[currentPage]
        val startWord = cache.pageStartsWord[currentPage]
        val endVIdx: Int
        val endWord: Int
        if (currentPage == lastIdx) {
            endVIdx = verses.size
            endWord = 0
        } else {
            endVIdx = cache.pageStartsVerse[currentPage + 1]
            endWord = cache.pageStartsWord[currentPage + 1]
        }
        val lastVIdx = if (endWord == 0) (endVIdx - 1).coerceAtLeast(startVIdx)
                       else endVIdx.coerceAtMost(verses.size - 1)

        val ssb = SpannableStringBuilder()
        for (vIdx in startVIdx..lastVIdx) {
            if (vIdx >= verses.size) break
            val verse = verses[vIdx]
            val totalWords = wordsForVerse(vIdx, verse).size
            if (totalWords == 0) continue
            // Same word slice of this verse as render() shows.
            val sliceStart = if (vIdx == startVIdx) startWord.coerceIn(0, totalWords) else 0
            val sliceEnd = if (endWord == 0 || vIdx < endVIdx) totalWords
                           else endWord.coerceIn(0, totalWords)
            if (sliceEnd <= sliceStart) continue

            val translationStr = texts[verse.surah to verse.ayah] ?: continue
            val allTransWords = Regex("\\s+").split(translationStr).filter { it.isNotBlank() }
            if (allTransWords.isEmpty()) continue

            // Fraction-based slicing to track the Arabic slice.
            val startIdx = if (sliceStart == 0) 0
                           else min(cutIndex(allTransWords, totalWords, sliceStart), allTransWords.size - 1)
            val endIdx = if (sliceEnd == totalWords) allTransWords.size else
                max(min(cutIndex(allTransWords, totalWords, sliceEnd), allTransWords.size), startIdx + 1)

            if (ssb.isNotEmpty()) ssb.append("\n\n")
            // Chunk starts mid-verse.
            if (startIdx > 0) ssb.append("… ")
            // Prepend verse number if this is start of verse within chunk
            if (sliceStart == 0) ssb.append("(${verse.ayah})  ")
            val sliceTxt = joinWords(allTransWords, startIdx, endIdx)
            if (isHtml) {
                ssb.append(HtmlCompat.fromHtml(sliceTxt, HtmlCompat.FROM_HTML_MODE_LEGACY))
            } else {
                ssb.append(sliceTxt)
            }
            // Chunk stops mid-verse.
            if (endIdx < allTransWords.size) ssb.append(" …")
            if (sliceEnd < totalWords) break
        }
        return ssb
    }

    private fun cutIndex(words: List<String>, total: Int, wordCount: Int): Int {
        return (words.size.toDouble() * wordCount / total).roundToInt()
    }

    // Parses a translation asset: one verse per line with surah, ayah and text;
    // blank lines and lines starting with '#' are skipped.
    private fun loadTranslation(assetFileName: String): Map<Pair<Int, Int>, String> {
        val map = HashMap<Pair<Int, Int>, String>(6500)
        try {
            assets.open(assetFileName).bufferedReader().use { reader ->
                reader.lineSequence().forEach { line ->
                    if (line.isBlank() || line.startsWith("#")) return@forEach
                    val parts = line.trimStart('\uFEFF').split('|', limit = 3)
                    if (parts.size < 3) return@forEach
                    val surah = parts[0].trim().toIntOrNull() ?: return@forEach
                    val ayah = parts[1].trim().toIntOrNull() ?: return@forEach
                    map[surah to ayah] = parts[2].trim()
                }
            }
        } catch (_: Exception) {
            // Missing or unreadable translation asset - return what was read so far.
        }
        return map
    }

    private fun showBookmarkDialog() {
        val isEn = langPrefs.isEnglish()
        val title = if (isEn) "Bookmark" else "إشارة مرجعية"
        AlertDialog.Builder(this)
            .setTitle(if (isEn) "Bookmark this page?" else "إشارة مرجعية؟")
            .setPositiveButton(if (isEn) "Save" else "حفظ") { _, _ ->
                PageStore(this).saveBookmark(title, currentPage)
            }
            .setNegativeButton(if (isEn) "Cancel" else "إلغاء", null)
            .show()
    }

    companion object {
        // Launch extra: open directly to this 0-based page index.
        const val EXTRA_PAGE = "page"
    }
}
