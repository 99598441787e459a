package app.selvirex

class WbwRaw(val surah: Int, val ayah: Int, val text: String, val line: Int, val minX: Float, val maxX: Float, val baseline: Float)
