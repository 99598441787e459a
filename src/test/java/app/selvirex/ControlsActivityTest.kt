package app.selvirex

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ControlsActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun listsTheGesturesAndPicksTheLayerOrderTheReaderUses() {
        val home = launchApp().get()
        val reader = Robolectric.buildActivity(ReaderActivity::class.java, Intent().putExtra("page", 0)).setup()
        waitUntil { reader.get().translationLoading.isEmpty() }
        reader.pause().stop()

        home.findViewById<View>(R.id.btnControls).performClick()
        val controls = Robolectric.buildActivity(ControlsActivity::class.java, startedBy(home)).setup().get()
        val list = controls.findViewById<LinearLayout>(R.id.controlsList)
        val rows = (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }
        val icons = listOf(R.drawable.ic_ctl_volume, R.drawable.ic_ctl_swipe, R.drawable.ic_ctl_triple_tap,
            R.drawable.ic_ctl_hold, R.drawable.ic_ctl_double_hold, R.drawable.ic_ctl_wbw, R.drawable.ic_ctl_layers)
        assertEquals(icons, rows.map { shadowOf((it.getChildAt(0) as ImageView).drawable).createdFromResId })
        val layers = rows.last().getChildAt(1) as TextView
        assertEquals("Layers: Quranic Arabic  →  Translation  →  Transliteration", layers.text.toString())

        rows.last().performClick()
        assertEquals(0, latestDialog().listView.checkedItemPosition)
        clickDialogItem(2)
        val order = listOf(Layer.TRANSLATION, Layer.ARABIC, Layer.TRANSLIT)
        assertEquals(order, LangPrefs(context).layerOrder())
        assertEquals("Layers: " + Layers.orderLabel(order, true), layers.text.toString())

        // Back on the reader, the translation now stays pinned over the page.
        reader.restart().resume()
        assertEquals(View.VISIBLE, reader.get().findViewById<View>(R.id.translationScrollView).visibility)
    }
}
