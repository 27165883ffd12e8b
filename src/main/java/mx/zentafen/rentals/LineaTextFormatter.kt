/*
 * Renders a Linea as "<qty>x <name>", with the name taken from activity.s.nombreLinea.
 */
package mx.zentafen.rentals

internal class LineaTextFormatter(
  private val activity: MainActivity,
) : (Linea) -> CharSequence {
  override fun invoke(linea: Linea) = "${linea.qty}x ${activity.s.nombreLinea(linea)}"
}
