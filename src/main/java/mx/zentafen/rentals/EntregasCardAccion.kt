package mx.zentafen.rentals

/** Abre el checklist de salida de la renta. */
class EntregasCardAccion(
    private val activity: MainActivity,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        // Always opens the checklist in the "salida" stage for this rental.
        activity.push { activity.checklist(id, "salida") }
    }
}
