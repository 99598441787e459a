package app.selvirex

/**
 * Stores a freshly loaded translation and refreshes the reader: the held layer if it uses
 * this translation, otherwise the default layer if that one uses it.
 */
internal fun ReaderActivity.ensureTranslationLoaded(id: String, loaded: Map<Pair<Int, Int>, String>) {
    translationCache[id] = loaded
    translationLoading.remove(id)
    val h = heldLayer
    if (h != null) {
        // Only refresh when the held layer actually shows this translation.
        if (layerUsesTranslation(h, id) && prepareLayer(h, false)) {
            scrollViewFor(h)?.scrollTo(0, 0)
            updateOverflowArrow()
        }
    } else if (layerUsesTranslation(layerOrder[0], id)) {
        // Only re-render when the default layer actually uses this translation.
        renderDefaultLayer()
    }
}
