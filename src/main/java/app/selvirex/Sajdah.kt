/*
 * Holds the sajdah verses keyed by a "surah:ayah" string. isSajdah tests whether a verse is in the
 * table, and underlineRange returns its inclusive range of word indices, or null for any other
 * verse.
 */
package app.selvirex

/**
 * The 15 sajdah (prostration) verses, each with the range of word indices to underline.
 */
object Sajdah {
    private data class Mark(val startWord: Int, val endWord: Int)

    private val marks: HashMap<String, Mark> = hashMapOf(
        "7:206" to Mark(9, 10),
        "13:15" to Mark(0, 1),
        "16:50" to Mark(4, 6),
        "17:109" to Mark(0, 4),
        "19:58" to Mark(26, 28),
        "22:18" to Mark(4, 5),
        "22:77" to Mark(4, 6),
        "25:60" to Mark(11, 12),
        "27:26" to Mark(5, 7),
        "32:15" to Mark(7, 8),
        "38:24" to Mark(29, 31),
        "41:38" to Mark(9, 11),
        "53:62" to Mark(0, 2),
        "84:21" to Mark(4, 5),
        "96:19" to Mark(3, 4),
    )

    fun isSajdah(surah: Int, ayah: Int): Boolean = marks.containsKey("$surah:$ayah")

    /**
     * For example, underlineRange(19, 58) builds 26..28, which covers three words because both
     * ends are included.
     */
    fun underlineRange(surah: Int, ayah: Int): IntRange? =
        marks["$surah:$ayah"]?.let { it.startWord..it.endWord }
}
