package app.util

/**
 * Parses "RRGGBB", "#RRGGBB" or "AARRGGBB" (as Int.toHexString gives it) into an opaque ARGB
 * colour; null for anything else.
 */
fun String.toRGBHexNumberOrNull(): Long? {
    val hex = removePrefix("#")
    if (hex.length != 6 && hex.length != 8) return null
    return hex.takeLast(6).toLongOrNull(16)?.let { it or 0xFF000000L }
}
