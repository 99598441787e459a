/*
 * Holds page start data, sūrah and juz' page lookups keyed by number string, and sūrah names.
 */
package app.selvirex

data class PageCache(
    val pageStartsVerse: List<Int>,
    val pageStartsWord: List<Int>,
    val continuesNext: List<Boolean>,
    val surahToPage: Map<String, Int>,
    val juzToPage: Map<String, Int>,
    val surahNames: List<String>
)
