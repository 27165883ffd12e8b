/*
 * Sets filter f, then calls render so the screen reflects it.
 */
package mx.zentafen.rentals

private class RentasSetFiltro(private val activity: MainActivity, private val f: String) : () -> Unit {
    override fun invoke() { activity.setFiltro(f); activity.render() }
}
