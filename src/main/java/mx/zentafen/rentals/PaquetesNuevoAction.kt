/*
 * Calls the activity's nuevoPaqueteEscaneoDialogo and nothing else when invoked.
 */
package mx.zentafen.rentals

class PaquetesNuevoAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        with(activity) { nuevoPaqueteEscaneoDialogo() }
    }
}
