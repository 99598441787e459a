package app.selvirex

/** The three text panels of the reader. */
enum class Layer(val id: String) {
    /**
     * Ids are persisted in layer_order. Renaming one makes stored orders fall back to the default.
     */
    ARABIC("arabic"),
    TRANSLATION("translation"),
    TRANSLIT("translit");

    companion object {
        fun byId(id: String): Layer? = values().firstOrNull { it.id == id }
    }
}
