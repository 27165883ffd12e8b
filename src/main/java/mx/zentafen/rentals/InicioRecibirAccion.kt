package mx.zentafen.rentals

/** Abre el escaneo de recepción. */
class InicioRecibirAccion(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // Pushes the receiving scanning screen onto the navigation stack.
        activity.push { activity.recibirEscaneando() }
    }
}
