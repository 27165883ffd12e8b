package mx.zentafen.rentals

/** Abre la ficha de la unidad mostrada. */
class FichaUnidadAccion(
    private val activity: MainActivity,
    private val u: Map<String, String>,
) : () -> Unit {
    override fun invoke() {
        // Opens the unit with no rental; throws if the map lacks "id".
        activity.push { activity.unidad(u["id"]!!, null) }
    }
}
