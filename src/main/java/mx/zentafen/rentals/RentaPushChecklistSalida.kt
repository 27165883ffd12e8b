/*
 * Pushes a deferred RentaChecklistSalida view for this id onto the activity.
 */
package mx.zentafen.rentals

internal class RentaPushChecklistSalida(private val activity: MainActivity, private val id: String) : () -> Unit {
    override fun invoke() = activity.push(RentaChecklistSalida(activity, id))
}
