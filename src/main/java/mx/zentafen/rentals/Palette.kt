/*
 * Holds shared ARGB colour constants and a credit string. Hex literals above Int.MAX_VALUE are
 * Long in Kotlin, so toInt() keeps the same bits as a negative Int.
 */
package mx.zentafen.rentals

internal object P {
  const val BG = 0xFF070D24.toInt()
  const val PANEL = 0xFF0C1533.toInt()
  const val PANEL2 = 0xFF111D45.toInt()
  const val LINE = 0xFF22336E.toInt()
  const val FG = 0xFFDFE6FF.toInt()
  const val DIM = 0xFF7F8FC4.toInt()
  const val GRIS = 0xFF6B6B6B.toInt()
  const val ACC = 0xFF2A46B8.toInt()
  const val ACC2 = 0xFF4F6FE8.toInt()
  const val WARN = 0xFF9FB4FF.toInt()

  const val CREDIT = "CodeVibed By @jdoe.00"
}
