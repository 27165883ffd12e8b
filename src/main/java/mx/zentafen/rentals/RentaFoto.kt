/*
 * Deferred action that calls MainActivity.tomarFoto with this rental id.
 */
package mx.zentafen.rentals

internal class RentaFoto(private val activity: MainActivity, private val id: String) : () -> Unit {
    override fun invoke() = activity.tomarFoto(id)
}
