/*
 * Holds a millimetre-to-point factor and reads a JPEG's pixel size and component count by walking
 * its marker segments up to the first frame header.
 */
package mx.zentafen.rentals

/**
 * Equals 72/25.4; millimetres times this give 1/72-inch points.
 */
internal const val MM = 2.8346457f

/** Dimensiones px de un JPEG (SOF0–SOF2) leyendo su cabecera SOF, sin decodificar: [ancho, alto, componentes]. */
internal fun dimJpeg(b: ByteArray): IntArray? {
  // Requires the FF D8 start marker.
  if (b.size < 4 || (b[0].toInt() and 0xFF) != 0xFF || (b[1].toInt() and 0xFF) != 0xD8) return null
  var i = 2
  while (i + 9 < b.size) {
    if ((b[i].toInt() and 0xFF) != 0xFF) { i++; continue }
    val m = b[i + 1].toInt() and 0xFF
    // FF fill bytes before a marker are skipped one at a time.
    if (m == 0xFF) { i++; continue }
    val len = ((b[i + 2].toInt() and 0xFF) shl 8) or (b[i + 3].toInt() and 0xFF)
    if (m in 0xC0..0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
      return when (m) {
        // Example: FF C0 00 11 08 01 E0 02 80 03 gives height 480, width 640, 3 components.
        0xC0, 0xC1, 0xC2 -> intArrayOf(((b[i + 7].toInt() and 0xFF) shl 8) or (b[i + 8].toInt() and 0xFF), ((b[i + 5].toInt() and 0xFF) shl 8) or (b[i + 6].toInt() and 0xFF), b[i + 9].toInt() and 0xFF)
        else -> null
      }
    }
    // The length counts its own two bytes, so this jumps to the next marker.
    i += 2 + len
  }
  return null
}
