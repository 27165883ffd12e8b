package mx.zentafen.rentals

private class ConfiguracionSincronizar(private val activity: MainActivity) : () -> Unit {
    /**
     * Uses the default argument, unlike the checklist sync, which passes true.
     */
    override fun invoke() = activity.sincronizarSupabase()
}
