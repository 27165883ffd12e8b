/*
 * Drives start-up and Admin sign-in through the visible screen in Robolectric. Each test starts
 * the activity with the shared helpers, types into fields found by their labels, presses buttons
 * by their text, and asserts on the texts shown. Together the tests cover a correct and a wrong
 * password, opening each home module and coming back, a kept session that skips the login on a new
 * start, and signing out.
 */
package mx.zentafen.rentals

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
    @Test
    fun arrancaYElAdminEntraAlInicio() {
        val a = arrancar()
        assertTrue(a.muestra("Acceso Admin"))
        a.escribir("Usuario", AutenticacionAdmin.USUARIO)
        a.escribir("Contraseña", AutenticacionAdmin.leerClaveConfigurada())
        a.pulsar("Entrar")
        assertTrue(a.muestra("Sesión Admin iniciada."))
        assertTrue(a.muestra("Rentas activas") && a.muestra("Paquetes"))
    }

    @Test
    fun contrasenaIncorrectaSeQuedaEnElAcceso() {
        val a = arrancar()
        a.escribir("Usuario", "Admin")
        a.escribir("Contraseña", "otra")
        a.pulsar("Entrar")
        // A wrong password leaves both the error text and the login form on screen, and no session
        // is stored.
        assertTrue(a.muestra("Credenciales inválidas. Verifique usuario Admin y contraseña."))
        assertTrue(a.muestra("Acceso Admin"))
        assertFalse(AutenticacionAdmin.sesionActiva(a))
    }

    @Test
    fun elInicioAbreSusModulosYLaSesionSeCierraDesdeConfiguracion() {
        val a = arrancarAdmin()
        for ((modulo, titulo) in listOf("Entregas" to "0 rentas", "Recibir" to "0 rentas", "Checar inventario" to "0 artículos", "Paquetes" to "0 paquetes")) {
            a.pulsar(modulo); assertTrue(a.muestra(titulo)); a.onBackPressed()
        }
        // With the session kept, a new start opens the home screen directly.
        assertTrue(arrancar().muestra("Rentas activas"))
        a.pulsar("Configuración"); a.pulsar("Cerrar sesión Admin")
        assertTrue(a.muestra("Acceso Admin"))
        assertFalse(AutenticacionAdmin.sesionActiva(a))
        // After signing out, Back on the login screen closes the activity instead of returning to
        // the home screen.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
