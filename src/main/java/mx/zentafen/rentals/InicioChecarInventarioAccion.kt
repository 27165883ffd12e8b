package mx.zentafen.rentals

/** Abre la pantalla de checar inventario. */
class InicioChecarInventarioAccion(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // Pushes the inventory check screen onto the navigation stack.
        activity.push { activity.checarInventario() }
    }
}
