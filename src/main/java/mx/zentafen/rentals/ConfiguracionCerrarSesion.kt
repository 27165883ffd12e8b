package mx.zentafen.rentals

private class ConfiguracionCerrarSesion(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        AutenticacionAdmin.cerrarSesion(activity)
        // Clear before pushing so the login screen is the only entry left.
        activity.stack.clear()
        activity.push { activity.pantallaLoginAdmin() }
    }
}
