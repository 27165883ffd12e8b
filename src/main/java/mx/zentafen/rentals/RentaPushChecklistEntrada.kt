/*
 * Pushes a deferred RentaChecklistEntrada view for this id onto the activity.
 */
package mx.zentafen.rentals

internal class RentaPushChecklistEntrada(private val activity: MainActivity, private val id: String) : () -> Unit {
    override fun invoke() = activity.push(RentaChecklistEntrada(activity, id))
}
