/*
 * Zero-argument callback that opens the category dialog with no category passed.
 */
package mx.zentafen.rentals

internal class AbrirCategorias(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.categoriaDialogo(null) }
}
