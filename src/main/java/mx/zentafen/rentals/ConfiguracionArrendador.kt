package mx.zentafen.rentals

private class ConfiguracionArrendador(private val activity: MainActivity) : () -> Unit {
    /**
     * Thin wrapper so the dialog opener can be stored as an action.
     */
    override fun invoke() { activity.arrendadorDialogo() }
}
