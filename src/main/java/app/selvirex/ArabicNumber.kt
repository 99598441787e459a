package app.selvirex

/** Arabic-Indic numerals, and the end-of-ayah marker built from them. */
object ArabicNumber {
    fun toArabicIndic(n: Int): String =
        n.toString().map { if (it in '0'..'9') '\u0660' + (it - '0') else it }.joinToString("")

    fun ayahMarker(ayah: Int): String = "\u06DD" + toArabicIndic(ayah)
}
