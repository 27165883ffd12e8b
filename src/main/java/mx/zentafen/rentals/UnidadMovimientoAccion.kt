package mx.zentafen.rentals

internal class UnidadMovimientoAccion(
    private val e: String,
    private val u: Map<String, String>,
    private val activity: MainActivity,
    private val uid: String,
) : () -> Unit {
    /**
     * Picking the unit's current state does nothing, so there is no write, log, sound or message.
     */
    override fun invoke() {
        if (e == u["estado"]) return // ya estaba: no se toca
        val hacer = UnidadHacer(activity, uid, e, u)
        // Dar de baja pide confirmación; los demás estados se aplican directo.
        if (e == "Baja") activity.confirmar("La unidad ${u["serie"]} quedará dada de baja (no se borra).", "Dar de baja", UnidadConfirmar(hacer))
        else hacer()
    }
}
