package mx.zentafen.rentals

/** Abre el escaneo de entregas. */
class InicioEntregasAccion(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // Pushes the delivery scanning screen onto the navigation stack.
        activity.push { activity.entregasEscaneando() }
    }
}
