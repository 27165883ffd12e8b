/*
 * Deferred action passing the rental id and target e to mover.
 */
package mx.zentafen.rentals

internal class RentaMover(private val activity: MainActivity, private val id: String, private val e: String) : () -> Unit {
    override fun invoke() = activity.mover(id, e)
}
