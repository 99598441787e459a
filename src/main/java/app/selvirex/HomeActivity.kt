/*
 * Serves as the home screen: each launch forces the English preference through LangPrefs, preloads
 * WbwStore, looks up the views and wires each button to its destination. Sūrah and Juz' open
 * ListActivity with a mode extra, Bookmark opens ReaderActivity at the saved page, and Controls
 * and Credits open their own screens. The translation picker writes the chosen id to LangPrefs and
 * redraws only its own button. onResume runs applyLanguage, so labels are drawn after onCreate has
 * set the language and again each time the screen returns.
 */
package app.selvirex

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

class HomeActivity : AppCompatActivity() {

    private lateinit var store: PageStore
    private lateinit var langPrefs: LangPrefs

    private lateinit var title: TextView
    private lateinit var btnTranslation: Button
    private lateinit var btnSurahs: Button
    private lateinit var btnJuz: Button
    private lateinit var btnBookmark: Button
    private lateinit var btnControls: Button
    private lateinit var btnCredits: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        store = PageStore(this)
        langPrefs = LangPrefs(this)
        // Always English on launch.
        langPrefs.setEnglish(true)
        WbwStore.preload(this)

        title = findViewById(R.id.title)
        btnTranslation = findViewById(R.id.btnTranslation)
        btnSurahs = findViewById(R.id.btnSurahs)
        btnJuz = findViewById(R.id.btnJuz)
        btnBookmark = findViewById(R.id.btnBookmark)
        btnControls = findViewById(R.id.btnControls)
        btnCredits = findViewById(R.id.btnCredits)

        val gelasio = ResourcesCompat.getFont(this, R.font.gelasio)
        // getFont returns a nullable Typeface, so a font that fails to load falls back to the
        // system serif face.
        title.typeface = gelasio ?: Typeface.SERIF

        btnTranslation.setOnClickListener { showTranslationPicker() }

        btnSurahs.setOnClickListener {
            startActivity(Intent(this, ListActivity::class.java).putExtra(ListActivity.EXTRA_MODE, ListActivity.MODE_SURAHS))
        }
        btnJuz.setOnClickListener {
            startActivity(Intent(this, ListActivity::class.java).putExtra(ListActivity.EXTRA_MODE, ListActivity.MODE_JUZ))
        }
        btnBookmark.setOnClickListener {
            // A null bookmark means none was saved, so a message in the current language is shown
            // instead of opening the reader; otherwise the pair's second element is passed as the
            // page to open.
            val bm = store.loadBookmark()
            if (bm == null) {
                val en = langPrefs.isEnglish()
                AlertDialog.Builder(this)
                    .setMessage(
                        if (en) "No bookmark yet; triple-tap a page to bookmark it"
                        else "لا توجد إشارة بعد؛ انقر ثلاث مرات على صفحة لحفظها"
                    )
                    .setPositiveButton(if (en) "OK" else "حسناً", null)
                    .show()
                return@setOnClickListener
            }
            startActivity(Intent(this, ReaderActivity::class.java).putExtra(ReaderActivity.EXTRA_PAGE, bm.second))
        }
        btnControls.setOnClickListener {
            startActivity(Intent(this, ControlsActivity::class.java))
        }
        btnCredits.setOnClickListener {
            startActivity(Intent(this, CreditsActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-render labels whenever this screen comes back into view.
        applyLanguage()
    }

    // --- Pickers ---

    /** Currently selected translation id, falling back to the default if the saved id is unknown. */
    private fun currentTranslationId(): String {
        val saved = langPrefs.translationId()
        // Any stored id that is not "none" and matches no Translations.ALL entry becomes "sahih".
        // For example, a stored "xyz" yields "sahih", so the later getValue lookups only see ids
        // that passed this check or that fallback.
        return if (saved == "none" || Translations.ALL.any { it.id == saved })
            saved else "sahih"
    }

    /** Pick "None" or one of the available translations. Reflects immediately on the home label. */
    private fun showTranslationPicker() {
        // "none" sits at index 0 and the translations follow in ALL order, so ids, labels and the
        // dialog's indexes line up one to one.
        val ids = listOf("none") + Translations.ALL.map { it.id }
        val labels = ids.map {
            if (it == "none") "None" else Translations.byId.getValue(it).pickerLabel
        }.toTypedArray()
        // If the current id is missing from ids, indexOf gives -1, and the dialog opens with no
        // item checked.
        val cur = ids.indexOf(currentTranslationId())
        AlertDialog.Builder(this)
            .setTitle("Translation")
            .setSingleChoiceItems(labels, cur) { d, i ->
                langPrefs.setTranslationId(ids[i])
                updateSettingLabels()
                d.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Each setting is shown as a label on its own line above its current value. */
    private fun updateSettingLabels() {
        val tid = currentTranslationId()
        val tval = if (tid == "none") "None" else Translations.byId.getValue(tid).homeLabel
        // The "Translation:" prefix stays English in both language modes; only the value after the
        // line break changes.
        btnTranslation.text = "Translation:\n$tval"
    }

    // --- Labels ---

    private fun applyLanguage() {
        val en = langPrefs.isEnglish()
        btnSurahs.text = if (en) "Select Sūrah" else "اختر سورة"
        btnJuz.text = if (en) "Select Juz'" else "اختر جزء"
        btnControls.text = if (en) "Controls" else "التحكم"
        btnCredits.text = if (en) "Credits" else "شكر وتقدير"
        btnBookmark.text = if (en) "Bookmark" else "العودة إلى الإشارة"
        // The translation button is rebuilt here too, so a choice made elsewhere shows up when
        // this screen resumes.
        updateSettingLabels()
    }
}
