package mx.zentafen.rentals

/** Abre las opciones de inventario. */
class OpcionesInventarioAccion(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // Delegates to the activity; this action pushes nothing onto the stack itself.
        activity.opcionesInventario()
    }
}
