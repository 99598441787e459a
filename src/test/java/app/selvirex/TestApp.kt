package app.selvirex

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper, letting background work land, until [done] holds (about 30 s at most). */
fun waitUntil(done: () -> Boolean) {
    repeat(3000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    error("timed out")
}

/** The next activity that [activity] started, waiting for it. */
fun startedBy(activity: Activity): Intent {
    var next: Intent? = null
    waitUntil { next = shadowOf(activity).nextStartedActivity; next != null }
    return next!!
}

/** Starts the app from its launcher, which prepares the page cache, and the HomeActivity it opens. */
fun launchApp(): ActivityController<HomeActivity> {
    val prepare = Robolectric.buildActivity(PrepareActivity::class.java).setup().get()
    return Robolectric.buildActivity(HomeActivity::class.java, startedBy(prepare)).setup()
}

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/** Taps a button of the latest dialog; its listener runs from the main looper. */
fun clickDialogButton(which: Int) {
    latestDialog().getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Taps item [index] of the latest dialog's list. */
fun clickDialogItem(index: Int) {
    val list = latestDialog().listView
    list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
    shadowOf(Looper.getMainLooper()).idle()
}
