/*
 * Calls sfx.play with click, then runs the supplied accion, so any action gets the sound first.
 */
package mx.zentafen.rentals

class TarjetaModuloAction(
    private val activity: MainActivity,
    private val accion: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        with(activity) {
            sfx.play("click")
            accion()
        }
    }
}
