/*
 * Invoking it passes activity.push a block that calls renta(rid).
 */
package mx.zentafen.rentals

private class RentaAction(
  private val activity: MainActivity,
  private val rid: String,
) : () -> Unit {
  override fun invoke() = activity.push { activity.renta(rid) }
}
