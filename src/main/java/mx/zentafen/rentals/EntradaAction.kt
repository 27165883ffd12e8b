/*
 * Invoking it passes activity.push a block that calls checklist(rid, "entrada").
 */
package mx.zentafen.rentals

private class EntradaAction(
  private val activity: MainActivity,
  private val rid: String,
) : () -> Unit {
  override fun invoke() = activity.push { activity.checklist(rid, "entrada") }
}
