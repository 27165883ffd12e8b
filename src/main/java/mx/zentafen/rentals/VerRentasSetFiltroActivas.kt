/*
 * Applies setFiltroActivas with f, then calls render to redraw.
 */
package mx.zentafen.rentals

internal class VerRentasSetFiltroActivas(private val activity: MainActivity, private val f: String) : () -> Unit {
    override fun invoke() { activity.setFiltroActivas(f); activity.render() }
}
