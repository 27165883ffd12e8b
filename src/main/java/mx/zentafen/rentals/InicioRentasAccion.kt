/*
 * Pushes the list of active rentals onto the activity's screen stack.
 */
package mx.zentafen.rentals

/** Abre las rentas activas. */
class InicioRentasAccion(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.push { activity.verRentasActivas() }
    }
}
