/*
 * Formats bytes as lowercase hex, two digits per byte, masking each byte to its unsigned value.
 */
package app.analytics2

object HexCodec {
    fun toHex(bytes: ByteArray): String = bytesToHex(bytes)

    fun bytesToHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (byte in bytes) {
            sb.append(String.format("%02x", byte.toInt() and 0xFF))
        }
        return sb.toString()

    }
}
