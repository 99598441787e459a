package app.selvirex

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * Paints a gloss for each word, centered on its word's on-screen position.
 *
 * The hard rule: a gloss must never reach into a neighbouring word's space.
 * So each label gets a hard width cap:
 *   - allowed = gap to the nearest neighbour on the same line − padding
 *   - text wider than allowed is wrapped onto a second line below the first;
 *     if that still can't fit, the text **shrinks** toward a floor instead of
 *     overlapping, and only truncates as a last resort.
 */
class WbwOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * baselineY is also the line key in setGlosses, compared as an exact Float, so words on one
     * visual line must pass identical values.
     */
    data class Gloss(val centerX: Float, val baselineY: Float, val text: String)

    /**
     * halfWidths[i] belongs to lines[i]. Both lists always have the same length.
     */
    private class Drawn(
        val centerX: Float, val baselineY: Float,
        val lines: List<CharSequence>, val textSize: Float, val halfWidths: List<Float>
    )

    /**
     * Rebuilt from scratch by every setGlosses call. Nothing carries over between calls.
     */
    private val drawn = mutableListOf<Drawn>()

    private val baseSizePx = sp(10.5f)   // healthy default
    private val minSizePx = sp(6.5f)     // floor — only hit on extreme density
    private val gapPadPx = dp(2f)        // breathing room between neighbours
    private val lineTighten = 0.92f      // tighter vertical stacking

    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
        typeface = Typeface.SANS_SERIF
    }
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Setting color also sets alpha from the colour value, so alpha must be assigned after it.
        color = Color.WHITE; alpha = 210   // mostly opaque white so the text below doesn't bleed through
    }

    fun setGlosses(list: List<Gloss>) {
        drawn.clear()
        // Gaps are measured only between words on the same line (same baseline).
        list.groupBy { it.baselineY }.forEach { (_, lineWords) ->
            val sorted = lineWords.sortedBy { it.centerX }
            // Gaps are centre-to-centre distances. For neighbours at x=100 and x=160, gapLeft is
            // 60.
            sorted.forEachIndexed { i, g ->
                val gapLeft = if (i > 0) g.centerX - sorted[i - 1].centerX else Float.MAX_VALUE
                val gapRight = if (i < sorted.size - 1) sorted[i + 1].centerX - g.centerX else Float.MAX_VALUE
                // A word alone on its line gets MAX_VALUE, which every later step treats as no
                // width cap.
                val gap = if (gapLeft == Float.MAX_VALUE && gapRight == Float.MAX_VALUE) Float.MAX_VALUE
                          else min(gapLeft, gapRight) - gapPadPx
                // The 3sp floor stops crowded words, or the subtracted padding, from giving a zero
                // or negative width. MAX_VALUE passes through unchanged.
                drawn += resolve(g, gap.coerceAtLeast(sp(3f)))
            }
        }
        invalidate()
    }

    fun clearGlosses() {
        drawn.clear()
        invalidate()
    }

    /** Decide how this gloss fits: one line, a wrapped two-line stack, or — if it
     *  still can't fit without touching a neighbour — a smaller size. Never overlap. */
    private fun resolve(g: Gloss, allowed: Float): Drawn {
        // The paint is shared, and finalize and onDraw change its size, so measurements must reset
        // it first.
        paint.textSize = baseSizePx
        val full = paint.measureText(g.text)

        // 1) Whole gloss on one line.
        if (allowed == Float.MAX_VALUE || full <= allowed) {
            return finalize(g, listOf(g.text), baseSizePx, allowed)
        }

        val words = g.text.trim().split(Regex("\\s+")).filter { it.isNotBlank() }

        // 2) Too wide for one line → wrap into two lines (best word split).
        if (words.size >= 2) {
            // Width scales linearly with text size. If the widest half measures 50px and allowed
            // is 40px, wrapFs is 0.8 of baseSizePx.
            val (line1, line2, w2) = bestSplit(words)
            // Candidate A (wrap): shrink so the wider of the two lines fits the gap.
            val wrapFs = (baseSizePx * allowed / w2).coerceAtMost(baseSizePx)
            // Candidate B (keep one line): shrink it to fit the gap (never to overlap).
            val oneFs = (baseSizePx * allowed / full).coerceAtMost(baseSizePx)
            // Choose the larger (more legible); tie → stay single-line.
            return if (wrapFs > oneFs) {
                // The floor can leave a line wider than allowed. finalize then ellipsizes that
                // line.
                finalize(g, listOf(line1, line2), wrapFs.coerceAtLeast(minSizePx), allowed)
            } else {
                finalize(g, listOf(g.text), oneFs.coerceAtLeast(minSizePx), allowed)
            }
        }

        // 3) Single very-long word → shrink to fit (truncate only as last resort).
        val fs = (baseSizePx * allowed / full).coerceIn(minSizePx, baseSizePx)
        return finalize(g, listOf(g.text), fs, allowed)
    }

    /** Word split that minimises the widest half. Returns Triple(line1, line2, widestHalfWidth). */
    private fun bestSplit(words: List<String>): Triple<String, String, Float> {
        paint.textSize = baseSizePx
        var best: Triple<String, String, Float>? = null
        // With n words there are n-1 split points. The strict < keeps the earliest split when
        // widths tie.
        for (i in 1 until words.size) {
            val l1 = words.subList(0, i).joinToString(" ")
            val l2 = words.subList(i, words.size).joinToString(" ")
            val w = max(paint.measureText(l1), paint.measureText(l2))
            if (best == null || w < best.third) best = Triple(l1, l2, w)
        }
        return best ?: Triple(words.first(), words.drop(1).joinToString(" "), Float.MAX_VALUE)
    }

    /** Truncate any over-width line as last resort (with ellipsis), and cache halfWidth per line for the background strip. */
    private fun finalize(g: Gloss, rawLines: List<CharSequence>, size: Float, allowed: Float): Drawn {
        // Widths are measured at the final size, because ellipsizing and the backing strip depend
        // on it.
        paint.textSize = size
        val lines = ArrayList<CharSequence>(rawLines.size)
        val halfWidths = ArrayList<Float>(rawLines.size)
        for (raw in rawLines) {
            var line = raw
            if (allowed != Float.MAX_VALUE && paint.measureText(line.toString()) > allowed) {
                line = TextUtils.ellipsize(line, paint, allowed, TextUtils.TruncateAt.END)
            }
            lines.add(line)
            // Capping at allowed/2 keeps the backing strip inside the neighbour gap even if
            // ellipsizing overshoots.
            halfWidths.add(min(paint.measureText(line.toString()) / 2f, allowed / 2f))
        }
        return Drawn(g.centerX, g.baselineY, lines, size, halfWidths)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (d in drawn) {
            paint.textSize = d.textSize
            // fontMetrics depend on textSize, so they are read only after the size is set.
            val fm = paint.fontMetrics
            val lineStep = paint.fontSpacing * lineTighten

            // Clamp the gloss's horizontal center so the widest line stays inside
            // the view instead of spilling past the right (or left) edge.
            val maxHalf = (d.halfWidths.maxOrNull() ?: 0f) + dp(1f)
            val pad = edgeInsetPx + maxHalf
            // Say width is 100, the inset is 2 and maxHalf is 30. The centre is then clamped to
            // 32..68. If the view is too narrow for any valid range, the word's own centre is
            // kept.
            val cx = if (width - edgeInsetPx - maxHalf >= pad) d.centerX.coerceIn(pad, width - edgeInsetPx - maxHalf) else d.centerX

            d.lines.forEachIndexed { i, line ->
                val top = d.baselineY + i * lineStep
                val hw = d.halfWidths[i]
                // Backing strip hugging just this line's text so the gloss
                // never sits on bare text beneath it.
                canvas.drawRect(
                    cx - hw - dp(1f), top + fm.ascent,
                    cx + hw + dp(1f), top + fm.descent, bgPaint
                )
                // CENTER alignment makes cx the middle of the text, which matches the strip drawn
                // around it.
                canvas.drawText(line, 0, line.length, cx, top, paint)
            }
        }
    }

    private val edgeInsetPx = dp(2f)

    private fun dp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics)
    private fun sp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, resources.displayMetrics)
}
