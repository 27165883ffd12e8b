/*
 * Wraps hacer so it can be passed as a confirmation action.
 */
package mx.zentafen.rentals

internal class UnidadConfirmar(private val hacer: () -> Unit) : () -> Unit {
    override fun invoke() = hacer()
}
