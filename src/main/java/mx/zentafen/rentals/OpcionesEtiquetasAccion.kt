package mx.zentafen.rentals

/** Abre las opciones de etiquetas. */
class OpcionesEtiquetasAccion(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // Delegates to the activity; this action pushes nothing onto the stack itself.
        activity.opcionesEtiquetas()
    }
}
