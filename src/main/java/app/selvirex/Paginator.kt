/*
 * Splits a list of verses into reader pages of at most five lines each, and records where each
 * page starts and which pages open each surah and juz. buildPages first lays out the reader screen
 * off-screen to learn the body width, text size and line-break settings. For each page it plans an
 * end point from measured word widths, then shrinks that end one word at a time until both a
 * StaticLayout and a TextView set up like the body report no more than five lines. It then grows
 * the end word by word while the text still fits, never crossing into the next surah. Page
 * positions are (verse index, word index) pairs, each verse's word list is cached, and juz starts
 * that fall inside a page are resolved at the end by a binary search in findPageAtOrBefore.
 */
package app.selvirex

import android.app.Activity
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.style.TypefaceSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import org.json.JSONArray

/**
 * Needs an Activity because it inflates the reader layout, reads window metrics and assets, and
 * creates a TextView for measuring.
 */
class Paginator(
    private val activity: Activity,
    private val repo: QuranRepository,
) {
    // Margin subtracted from the measured body width before planning lines.
    private val widthSafetyPx = 2

    /**
     * Returns parallel per-page lists plus the surah and juz lookups; onProgress receives (verses
     * consumed so far, total verses) after each page. A word index of 0 means the position is at
     * the start of that verse.
     */
    fun buildPages(
        verses: List<QuranVerse>,
        onProgress: (Int, Int) -> Unit,
    ): PageCache {
        val window = activity.windowSizePx()
        val template = measureReaderTemplate(window.first, window.second)
        // For example, a measured body width of 1000 px gives a planning width of 998 px; the
        // floor of 100 keeps a very small window from producing a zero or negative width.
        val lineWidthPx = (template.bodyTextWidthPx - widthSafetyPx).coerceAtLeast(100)
        val bodyPx = template.bodyTextSizePx
        val bodyLineSpacing = template.bodyLineSpacingMult
        val bodyBreakStrategy = template.bodyBreakStrategy
        val bodyHyphenation = template.bodyHyphenation
        val arabicTypeface = ResourcesCompat.getFont(activity, R.font.amiriquran)
        val quranPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = bodyPx
            typeface = arabicTypeface
        }
        // Sans-serif paint for ayah markers — same scale as body so sizes match.
        val quranSansPaint = TextPaint(quranPaint).apply {
            typeface = Typeface.SANS_SERIF
        }
        // Mirrors the reader body's width, size, spacing, break strategy, hyphenation, RTL
        // direction and typeface, so its line count matches what the reader will show;
        // includeFontPadding false matches setIncludePad(false) below.
        val checkView = TextView(activity).apply {
            layoutParams = ViewGroup.LayoutParams(lineWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT)
            includeFontPadding = false
            maxLines = Int.MAX_VALUE
            ellipsize = null
            setPadding(0, 0, 0, 0)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyPx)
            setLineSpacing(0f, bodyLineSpacing)
            breakStrategy = bodyBreakStrategy
            hyphenationFrequency = bodyHyphenation
            textDirection = View.TEXT_DIRECTION_RTL
            typeface = arabicTypeface
        }
        // Hard line limit per page; a basmala line, when present, counts as one of these lines.
        val maxLines = 5
        val spaceWidthPx = quranPaint.measureText(" ")
        // Width of the double space placed between consecutive verses.
        val sequenceSeparatorWidthPx = quranPaint.measureText("  ")

        // Read as a UTF-8 JSON array of strings and passed to PageCache in file order.
        val surahNames: List<String> = activity.assets.open("surah_names_ar.json").use { input ->
            val raw = input.readBytes().toString(Charsets.UTF_8)
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it) }
        }

        // Each entry is (juz, surah, ayah).
        val juzStarts: List<Triple<Int, Int, Int>> = activity.assets.open("juz_starts.json").use { input ->
            val raw = input.readBytes().toString(Charsets.UTF_8)
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                Triple(obj.getInt("juz"), obj.getInt("surah"), obj.getInt("ayah"))
            }
        }

        // Each entry Triple(3, 2, 253) becomes the key "2:253" mapped to 3, so a page start can be
        // matched to a juz with one lookup.
        val juzByMark = juzStarts.associate { "${it.second}:${it.third}" to it.first }

        // A page is accepted only if both layouts stay within maxLines; if the TextView ends up
        // with no layout, its count is taken as Int.MAX_VALUE and the text is rejected.
        fun fitsInMaxLines(text: CharSequence): Boolean {
            val layout = StaticLayout.Builder.obtain(
                text,
                0,
                text.length,
                quranPaint,
                lineWidthPx,
            )
                .setIncludePad(false)
                .setLineSpacing(0f, bodyLineSpacing)
                .setTextDirection(TextDirectionHeuristics.RTL)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setBreakStrategy(bodyBreakStrategy)
                .setHyphenationFrequency(bodyHyphenation)
                .build()
            // The cheaper StaticLayout check rejects first, so the TextView is only measured for
            // text that may still fit.
            if (layout.lineCount > maxLines) return false

            // Confirm with a TextView configured like the reader body.
            checkView.text = text
            val widthSpec = View.MeasureSpec.makeMeasureSpec(lineWidthPx, View.MeasureSpec.EXACTLY)
            // An UNSPECIFIED height lets the TextView grow to hold every line, so lineCount shows
            // the real number of wrapped lines rather than a clipped one.
            val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            checkView.measure(widthSpec, heightSpec)
            checkView.layout(0, 0, lineWidthPx, checkView.measuredHeight)
            val measuredLineCount = checkView.layout?.lineCount ?: Int.MAX_VALUE
            return measuredLineCount <= maxLines
        }

        // The three lists are parallel, with one entry per page; 2600 is only an initial capacity
        // and the lists grow past it.
        val pageStartVerse = ArrayList<Int>(2600)
        val pageStartWord = ArrayList<Int>(2600)
        val pageEndsMidVerse = ArrayList<Boolean>(2600)
        // Keys are surah or juz numbers as strings; each value is the index of the first page for
        // that key.
        val surahFirstPage = HashMap<String, Int>()
        val juzFirstPage = HashMap<String, Int>()

        // One slot per verse; a slot stays null until wordsOf first splits that verse.
        val wordsCache = ArrayList<List<String>?>(verses.size)
        for (i in verses.indices) wordsCache.add(null)

        // For ayah 1, the basmala part is removed so that it is not counted as words; if
        // splitBismillahIfPresent returns no remainder, the whole trimmed text is used. Splitting
        // on runs of whitespace turns "a  b" into ["a", "b"].
        fun wordsOf(idx: Int): List<String> {
            val cached = wordsCache[idx]
            if (cached != null) return cached
            val v = verses[idx]
            val raw = v.text.trim()
            val mainOnly = if (v.ayah == 1) {
                QuranRepository.splitBismillahIfPresent(v.surah, raw).second?.trim() ?: raw
            } else raw
            val w = mainOnly.split(Regex("\\s+")).filter { it.isNotBlank() }
            wordsCache[idx] = w
            return w
        }

        // Measured with the sans-serif paint because the page text draws the marker with a
        // sans-serif span; sajdah verses add a space and the sign to the width.
        fun markerWidthPx(v: QuranVerse): Float {
            val marker = "${ArabicNumber.ayahMarker(v.ayah)}${if (Sajdah.isSajdah(v.surah, v.ayah)) " \u06e9" else ""}"
            return quranSansPaint.measureText(marker)
        }

        // line is the 1-based current line and w is the width already used on it in px; a w of 0
        // means the line is empty.
        data class State(
            var line: Int,
            var w: Float,
        )

        // Greedy wrap model. The first token on an empty line is clamped to the line width, so an
        // over-wide word still takes one line. Example: width 998, w 900, space 10, word 120; 900
        // + 130 > 998, so it wraps to the next line with w = 120. State is changed even when false
        // is returned, so callers that need to roll back work on a copy.
        fun tryAddTokenWidth(state: State, wordWidth: Float, includeGapBeforeWord: Boolean): Boolean {
            val advance = if (includeGapBeforeWord && state.w > 0f) spaceWidthPx + wordWidth else wordWidth
            if (state.w == 0f) {
                state.w = minOf(wordWidth, lineWidthPx.toFloat())
                return state.line <= maxLines
            }
            if (state.w + advance <= lineWidthPx.toFloat()) {
                state.w += advance
                return state.line <= maxLines
            }
            state.line += 1
            if (state.line > maxLines) return false
            state.w = wordWidth
            return true
        }

        // At the start of a line no gap is needed; if the double space does not fit, it wraps and
        // leaves w at 0, so the next word starts the new line with no gap.
        fun tryAddSequenceSeparator(state: State): Boolean {
            if (state.w == 0f) return true
            if (state.w + sequenceSeparatorWidthPx <= lineWidthPx.toFloat()) {
                state.w += sequenceSeparatorWidthPx
                return true
            }
            state.line += 1
            if (state.line > maxLines) return false
            state.w = 0f
            return true
        }

        // Checks the full verse text, not the trimmed word list, because the word list already has
        // the basmala removed.
        fun hasBismillahLine(startVerse: Int, startWord: Int): Boolean {
            if (startWord != 0) return false
            val v = verses[startVerse]
            if (v.ayah != 1) return false
            return QuranRepository.splitBismillahIfPresent(v.surah, v.text).first != null
        }

        // endWord == 0 means the page ends right before endVerse.
        fun buildPageTextForCheck(startVerse: Int, startWord: Int, endVerse: Int, endWord: Int): CharSequence {
            // Joins words with single spaces, which matches the spaceWidthPx used in planning.
            fun appendWords(builder: SpannableStringBuilder, words: List<String>, from: Int, to: Int) {
                for (i in from until to) {
                    if (i > from) builder.append(' ')
                    builder.append(words[i])
                }
            }

            val builder = SpannableStringBuilder()
            val first = verses[startVerse]
            // The basmala gets its own line through the newline; the later check for '\n' then
            // stops a verse gap from being placed right after it.
            if (startWord == 0 && first.ayah == 1) {
                val bismillah = QuranRepository.splitBismillahIfPresent(first.surah, first.text).first
                if (bismillah != null) {
                    builder.append(bismillah).append('\n')
                }
            }

            var vi = startVerse
            // With endWord 0 the loop stops before endVerse; otherwise it takes the first endWord
            // words of endVerse. Example: end (3, 0) builds verses up to 2, and end (3, 2) adds
            // the first two words of verse 3.
            while (vi < verses.size && (if (endWord == 0) vi < endVerse else vi <= endVerse)) {
                val words = wordsOf(vi)
                // A verse with no words (an ayah 1 that holds only the basmala) is skipped, as in
                // the planning pass.
                if (words.isEmpty()) {
                    vi++
                    continue
                }
                val from = if (vi == startVerse) startWord.coerceIn(0, words.size) else 0
                val to = when {
                    endWord == 0 -> words.size
                    vi < endVerse -> words.size
                    vi == endVerse -> endWord.coerceIn(0, words.size)
                    else -> 0
                }
                // An empty word range ends the text, so no gap or marker is added for it.
                if (to <= from) break
                // The double space between verses matches sequenceSeparatorWidthPx.
                if (builder.isNotEmpty() && builder.last() != '\n') {
                    builder.append("  ")
                }
                appendWords(builder, words, from, to)
                // Only a fully included verse gets its ayah marker.
                if (to != words.size || (vi == endVerse && endWord > 0)) break
                builder.append(' ')
                val markerStart = builder.length
                builder.append(ArabicNumber.ayahMarker(verses[vi].ayah))
                if (Sajdah.isSajdah(verses[vi].surah, verses[vi].ayah)) {
                    builder.append(" \u06e9")
                }
                val markerEnd = builder.length
                // The sans-serif span here is the typeface that markerWidthPx measured against.
                builder.setSpan(TypefaceSpan("sans-serif"), markerStart, markerEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                vi++
            }
            return builder
        }

        // Moves the end back by one word. (5, 2) becomes (5, 1). (5, 0) becomes (4, last index),
        // which drops verse 4's last word together with its marker. The end never moves before the
        // page start.
        fun stepBack(endVerse: Int, endWord: Int, startVerse: Int, startWord: Int): Pair<Int, Int> {
            if (endVerse == startVerse && endWord == startWord) return endVerse to endWord
            if (endWord > 0) return endVerse to endWord - 1
            val prevVerse = endVerse - 1
            if (prevVerse < startVerse) return startVerse to startWord
            return prevVerse to maxOf(0, wordsOf(prevVerse).size - 1)
        }

        // Treats the next verse with ayah 1 as the next surah start; returns verses.size when
        // there is none.
        fun nextSurahStartIndex(fromVerse: Int): Int {
            for (i in fromVerse + 1 until verses.size) {
                if (verses[i].ayah == 1) return i
            }
            return verses.size
        }

        // Advances the page end by one word without crossing limitVerse's start.
        fun stepForward(endVerse: Int, endWord: Int, limitVerse: Int): Pair<Int, Int>? {
            if (endVerse >= verses.size) return null
            if (endVerse >= limitVerse) return null
            var nextVerse = endVerse
            var nextWord = endWord + 1
            if (nextWord >= wordsOf(endVerse).size) {
                nextVerse++
                nextWord = 0
            }
            if (nextVerse > limitVerse) return null
            // The end may land exactly on (limitVerse, 0), meaning the page ends just before the
            // next surah, but never inside it.
            if (nextVerse == limitVerse && nextWord > 0) return null
            // Past the last verse, the end position is (verses.size, 0).
            if (nextVerse >= verses.size) return verses.size to 0
            return nextVerse to nextWord
        }

        var startVerse = 0
        var startWord = 0

        while (startVerse < verses.size) {
            // Stops with an error once more than 50,000 pages are planned.
            if (pageStartVerse.size > 50_000) error("Too many pages generated; check body metrics.")

            val pageIndex = pageStartVerse.size
            pageStartVerse.add(startVerse)
            pageStartWord.add(startWord)

            val startV = verses[startVerse]
            // Surah and juz first pages are recorded only when a page opens at a verse start; a
            // juz start inside a page is handled after the loop.
            if (startWord == 0) {
                if (startV.ayah == 1 && !surahFirstPage.containsKey(startV.surah.toString())) {
                    surahFirstPage[startV.surah.toString()] = pageIndex
                }
                val juz = juzByMark["${startV.surah}:${startV.ayah}"]
                if (juz != null && !juzFirstPage.containsKey(juz.toString())) {
                    juzFirstPage[juz.toString()] = pageIndex
                }
            }

            // First pass: plan the page from estimated token widths.
            val line = State(1, 0f)
            if (hasBismillahLine(startVerse, startWord)) {
                line.line = 2
                line.w = 0f
            }

            var endVerse = startVerse
            var endWord = startWord
            var addedAnyThisPage = false

            while (endVerse < verses.size) {
                val verse = verses[endVerse]

                // A new surah ends the page once content has been added.
                if (addedAnyThisPage && endWord == 0 && verse.ayah == 1) break

                val words = wordsOf(endVerse)
                // Skips verses with no words and moves on from a verse that is already fully used.
                if (words.isEmpty() || endWord >= words.size) {
                    endVerse++
                    endWord = 0
                    continue
                }

                if (addedAnyThisPage && endWord == 0) {
                    // The gap between verses is added only when there is already content before
                    // it, never at the page start.
                    if (!tryAddSequenceSeparator(line)) break
                }

                var verseCompleted = false
                while (endWord < words.size) {
                    val wordWidth = quranPaint.measureText(words[endWord])
                    val isLastWord = endWord == words.size - 1

                    if (isLastWord) {
                        // The last word only goes on the page together with its ayah marker.
                        val verseEndAttemptLine = State(line.line, line.w)
                        val canPlaceWord = tryAddTokenWidth(verseEndAttemptLine, wordWidth, true)
                        val canPlaceMarker = canPlaceWord &&
                            tryAddTokenWidth(verseEndAttemptLine, markerWidthPx(verse), true)
                        if (canPlaceWord && canPlaceMarker) {
                            line.line = verseEndAttemptLine.line
                            line.w = verseEndAttemptLine.w
                            endWord++
                            addedAnyThisPage = true
                            verseCompleted = true
                        }
                        break
                    } else {
                        if (!tryAddTokenWidth(line, wordWidth, true)) break
                        endWord++
                        addedAnyThisPage = true
                    }
                }

                if (verseCompleted) {
                    endVerse += 1
                    endWord = 0
                    continue
                }

                if (endVerse == startVerse && endWord == startWord && !addedAnyThisPage) {
                    // Nothing fits: take at least one word so the page makes progress.
                    endWord = (endWord + 1).coerceAtMost(words.size)
                }
                break
            }

            if (endVerse == startVerse && endWord == startWord) {
                // Hard progress guard: always process at least one more word.
                endWord = (startWord + 1).coerceAtMost(wordsOf(startVerse).size)
            }
            // Turns (v, size) into (v + 1, 0), so an endWord of 0 always means the previous verse
            // is complete; pageEndsMidVerse relies on this.
            if (endVerse < verses.size && endWord >= wordsOf(endVerse).size) {
                endVerse += 1
                endWord = 0
            }

            // Shrink until the page text fits.
            var pageText = buildPageTextForCheck(startVerse, startWord, endVerse, endWord)
            var backtrackAttempts = 0
            // No more than 200 steps back are taken; if that limit is hit, the page keeps the last
            // end it tried.
            while (!fitsInMaxLines(pageText) && backtrackAttempts < 200) {
                val stepped = stepBack(endVerse, endWord, startVerse, startWord)
                endVerse = stepped.first
                endWord = stepped.second
                pageText = buildPageTextForCheck(startVerse, startWord, endVerse, endWord)
                backtrackAttempts++
            }

            if (endVerse == startVerse && endWord == startWord) {
                // Shrunk to nothing: retry from a single word.
                endWord = (startWord + 1).coerceAtMost(wordsOf(startVerse).size)
                var retryText = buildPageTextForCheck(startVerse, startWord, startVerse, endWord)
                var retryAttempts = 0
                while (!fitsInMaxLines(retryText) && retryAttempts < 140) {
                    val stepped = stepBack(endVerse, endWord, startVerse, startWord)
                    endVerse = stepped.first
                    endWord = stepped.second
                    retryText = buildPageTextForCheck(startVerse, startWord, endVerse, endWord)
                    retryAttempts++
                }
            }

            // Grow the page word by word while it still fits, up to the next surah.
            val nextSurahStart = nextSurahStartIndex(startVerse)
            var growthAttempts = 0
            // Growth stops at the first word that breaks the fit, at the next surah, or after 260
            // words.
            while (growthAttempts < 260) {
                val nextWindow = stepForward(endVerse, endWord, nextSurahStart) ?: break
                val grownText = buildPageTextForCheck(startVerse, startWord, nextWindow.first, nextWindow.second)
                if (!fitsInMaxLines(grownText)) break
                endVerse = nextWindow.first
                endWord = nextWindow.second
                growthAttempts++
            }

            // True when the page stops inside a verse; the next page then starts with a nonzero
            // word index.
            pageEndsMidVerse.add(endWord > 0)

            val consumedVerses = endVerse.coerceAtMost(verses.size)
            onProgress(consumedVerses, verses.size)

            // The next page begins exactly where this one ended; the outer loop ends once the end
            // reaches verses.size.
            startVerse = endVerse
            startWord = endWord
        }

        // Juz starts that do not open a page map to the page containing them.
        for ((juz, surah, ayah) in juzStarts) {
            val key = juz.toString()
            if (juzFirstPage.containsKey(key)) continue
            // A juz start whose verse is not in the list is left out of the map.
            val verseIdx = verses.indexOfFirst { it.surah == surah && it.ayah == ayah }
            if (verseIdx >= 0) juzFirstPage[key] = findPageAtOrBefore(pageStartVerse, pageStartWord, verseIdx, 0)
        }

        return PageCache(
            pageStartVerse,
            pageStartWord,
            pageEndsMidVerse,
            surahFirstPage,
            juzFirstPage,
            surahNames,
        )
    }

    /**
     * Binary search over page starts, which are ordered by (verse, word); returns the last page
     * starting at or before (verseIdx, wordOff), or 0 if none does. Example: starts (0,0), (3,0),
     * (3,5), (7,0) and target (5,0) give page 2.
     */
    private fun findPageAtOrBefore(verseStarts: List<Int>, wordStarts: List<Int>, verseIdx: Int, wordOff: Int): Int {
        var lo = 0
        var hi = verseStarts.size - 1
        var ans = 0
        while (lo <= hi) {
            val mid = (lo + hi) / 2
            val v = verseStarts[mid]
            val w = wordStarts[mid]
            val goLeft = v > verseIdx || (v == verseIdx && w > wordOff)
            if (goLeft) hi = mid - 1 else {
                ans = mid
                lo = mid + 1
            }
        }
        return ans
    }

    private fun Activity.windowSizePx(): Pair<Int, Int> {
        val metrics = windowManager.currentWindowMetrics
        val bounds = metrics.bounds
        // Status bars, navigation bars and cutouts are subtracted even while hidden, because the
        // insets are taken ignoring visibility.
        val insets = metrics.windowInsets.getInsetsIgnoringVisibility(
            WindowInsets.Type.statusBars() or
                WindowInsets.Type.navigationBars() or
                WindowInsets.Type.displayCutout()
        )
        val w = bounds.width() - insets.left - insets.right
        val h = bounds.height() - insets.top - insets.bottom
        return w to h
    }

    /**
     * Settings read from the reader's body TextView, so planning uses the same geometry the reader
     * will draw with.
     */
    private data class ReaderTemplate(
        val bodyTextWidthPx: Int,
        val bodyTextSizePx: Float,
        val bodyLineSpacingMult: Float,
        val bodyBreakStrategy: Int,
        val bodyHyphenation: Int,
    )

    /**
     * Inflates the reader layout without a parent and lays it out at exactly the window size. It
     * then reads the body's width inside its horizontal padding, with a floor of 1, along with the
     * body's text settings.
     */
    private fun measureReaderTemplate(winW: Int, winH: Int): ReaderTemplate {
        val root = LayoutInflater.from(activity).inflate(R.layout.activity_reader, null, false)
        val wspec = View.MeasureSpec.makeMeasureSpec(winW, View.MeasureSpec.EXACTLY)
        val hspec = View.MeasureSpec.makeMeasureSpec(winH, View.MeasureSpec.EXACTLY)
        root.measure(wspec, hspec)
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)

        val body = root.findViewById<TextView>(R.id.body)
        val w = (body.measuredWidth - body.paddingLeft - body.paddingRight).coerceAtLeast(1)
        return ReaderTemplate(
            bodyTextWidthPx = w,
            bodyTextSizePx = body.textSize,
            bodyLineSpacingMult = body.lineSpacingMultiplier,
            bodyBreakStrategy = body.breakStrategy,
            bodyHyphenation = body.hyphenationFrequency,
        )
    }
}
