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
        assertTrue(a.muestra("Credenciales inválidas. Verifique usuario Admin y contraseña."))
        assertTrue(a.muestra("Acceso Admin"))
        assertFalse(AutenticacionAdmin.sesionActiva(a))
    }
}
