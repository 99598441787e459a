/*
 * One verse: its surah number, ayah number and text.
 */
package app.selvirex

data class QuranVerse(val surah: Int, val ayah: Int, val text: String)
