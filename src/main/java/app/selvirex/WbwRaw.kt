package app.selvirex

/** Working record for one word-by-word gloss before the per-word merge. */
class WbwRaw(val surah: Int, val ayah: Int, val text: String, val line: Int, val minX: Float, val maxX: Float, val baseline: Float)
