/*
 * Callback that throws the captured exception when invoked, passing the failure to whoever runs
 * it.
 */
package mx.zentafen.rentals

internal class ErrorCategoria(private val exception: Exception) : () -> Unit {
    override fun invoke() { throw exception }
}
