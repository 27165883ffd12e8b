/*
 * Checks the configuration screen. Toggling sounds flips the button text and the value read back
 * from a new Store on filesDir, and the landlord form refuses a blank name but saves a name and
 * phone into cfg().
 */
package mx.zentafen.rentals

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfiguracionTest {
    @Test
    fun sonidosYDatosDelArrendador() {
        val a = arrancarAdmin().apply { pulsar("Configuración") }
        a.pulsar("Sonidos: Sí")
        assertTrue(a.muestra("Sonidos: No"))
        assertFalse(Store(a.filesDir).sonidos)
        // A name made of a single space counts as blank, so the save fails with that message.
        a.pulsar("Datos del arrendador"); a.escribir("Arrendador", " "); a.pulsar("Guardar")
        assertTrue(a.muestra("No se pudo guardar los datos: Escriba el nombre del arrendador."))
        a.pulsar("Datos del arrendador"); a.escribir("Arrendador", "Cine Renta"); a.escribir("Teléfono", "5551234567"); a.pulsar("Guardar")
        assertTrue(a.muestra("Datos del arrendador guardados."))
        assertEquals("Cine Renta", a.s.cfg()["arrendador"])
        assertEquals("5551234567", a.s.cfg()["telefono"])
    }
}
