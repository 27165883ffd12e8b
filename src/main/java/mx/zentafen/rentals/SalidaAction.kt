/*
 * Invoking it passes activity.push a block that calls checklist(rid, "salida").
 */
package mx.zentafen.rentals

private class SalidaAction(
  private val activity: MainActivity,
  private val rid: String,
) : () -> Unit {
  override fun invoke() = activity.push { activity.checklist(rid, "salida") }
}
