package mx.zentafen.rentals

/** Abre el escaneo de paquetes. */
class InicioPaquetesAccion(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // Pushes the package scanning screen onto the navigation stack.
        activity.push { activity.paquetesEscaneando() }
    }
}
