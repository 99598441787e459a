/*
 * Defines the default reading order of the three text layers and all six permutations of them, and
 * labels each layer or order in English or Arabic.
 */
package app.selvirex

object Layers {

    val DEFAULT_ORDER = listOf(Layer.ARABIC, Layer.TRANSLATION, Layer.TRANSLIT)

    /**
     * Holds each permutation of the three layers exactly once, and the first entry equals
     * DEFAULT_ORDER.
     */
    val ALL_ORDERS: List<List<Layer>> = listOf(
        listOf(Layer.ARABIC, Layer.TRANSLATION, Layer.TRANSLIT),
        listOf(Layer.ARABIC, Layer.TRANSLIT, Layer.TRANSLATION),
        listOf(Layer.TRANSLATION, Layer.ARABIC, Layer.TRANSLIT),
        listOf(Layer.TRANSLATION, Layer.TRANSLIT, Layer.ARABIC),
        listOf(Layer.TRANSLIT, Layer.ARABIC, Layer.TRANSLATION),
        listOf(Layer.TRANSLIT, Layer.TRANSLATION, Layer.ARABIC)
    )

    fun label(layer: Layer, en: Boolean): String = when (layer) {
        Layer.ARABIC -> if (en) "Quranic Arabic" else "النص القرآني"
        Layer.TRANSLATION -> if (en) "Translation" else "الترجمة"
        Layer.TRANSLIT -> if (en) "Transliteration" else "النقحرة"
    }

    fun orderLabel(order: List<Layer>, en: Boolean): String {
        // The arrow follows the reading direction, so the default order in English reads "Quranic
        // Arabic  →  Translation  →  Transliteration".
        val sep = if (en) "  →  " else "  ←  "
        return order.joinToString(sep) { label(it, en) }
    }
}
