/*
 * Turns gestures on the reader into actions: a long press shows a held layer and a horizontal
 * fling turns the page. Both are ignored while a held layer or the word-by-word view is shown.
 */
package app.selvirex

import android.view.GestureDetector
import android.view.MotionEvent

class ReaderGestureListener(
    private val activity: ReaderActivity,
) : GestureDetector.SimpleOnGestureListener() {

    override fun onLongPress(e: MotionEvent) {
        if (activity.wbwShown || activity.wbwArmed || activity.heldLayer != null) return
        // A tap before the hold selects the third layer, a plain hold the second.
        activity.showHeldLayer(activity.layerOrder[if (activity.tapsAtGestureStart >= 1) 2 else 1])
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        if (activity.heldLayer != null || activity.wbwShown) return true // swallow
        e1 ?: return false
        val dx = e2.x - e1.x
        val dy = e2.y - e1.y
        // A page turn needs a mainly horizontal move of over 120 in distance and over 150 in
        // speed; a leftward fling (dx < 0) goes to the next page.
        if (kotlin.math.abs(dx) > kotlin.math.abs(dy) && kotlin.math.abs(dx) > 120f && kotlin.math.abs(velocityX) > 150f) {
            if (dx < 0) activity.nextPage() else activity.prevPage()
            return true
        }
        return false
    }
}
