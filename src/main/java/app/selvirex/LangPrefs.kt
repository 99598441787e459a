package app.selvirex

import android.content.Context

/** Simple SharedPreferences wrapper for app settings. */
class LangPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("quran_prefs", Context.MODE_PRIVATE)

    /**
     * The unset default is "ar", and only the exact value "en" counts as English.
     */
    fun isEnglish(): Boolean = prefs.getString("lang", "ar") == "en"
    fun setEnglish(en: Boolean) = prefs.edit().putString("lang", if (en) "en" else "ar").apply()

    fun translationId(): String = prefs.getString("translation", "sahih") ?: "sahih"
    fun setTranslationId(id: String) = prefs.edit().putString("translation", id).apply()

    /** The three reader panels in display order, persisted as a comma-separated ids string.
     *  A missing, partial or duplicated stored value falls back to the default order. */
    fun layerOrder(): List<Layer> {
        val raw = prefs.getString("layer_order", null) ?: return Layers.DEFAULT_ORDER
        // Unknown ids are dropped here. "arabic,translit" then fails the size check, and
        // "arabic,arabic,translit" fails the duplicate check.
        val parsed = raw.split(',').map { it.trim() }.mapNotNull { Layer.byId(it) }
        return if (parsed.size == Layer.values().size && parsed.toSet().size == parsed.size)
            parsed else Layers.DEFAULT_ORDER
    }
    fun setLayerOrder(order: List<Layer>) =
        prefs.edit().putString("layer_order", order.joinToString(",") { it.id }).apply()
}
