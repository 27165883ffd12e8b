/*
 * Deferred action that starts MainActivity.escanear for this rental id.
 */
package mx.zentafen.rentals

internal class RentaEscanear(private val activity: MainActivity, private val id: String) : () -> Unit {
    override fun invoke() = activity.escanear(id)
}
