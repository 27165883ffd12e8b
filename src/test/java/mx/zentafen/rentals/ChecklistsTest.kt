/*
 * Exercises the salida and entrada checklists of a rental by entering unit series and folios
 * through the UI, then checks the messages shown and what the store keeps: unit states, the
 * rental's state and the recorded scans. Most tests start from a quote made with the cotizar
 * helper and moved on with "→ Aceptada". The order of scans matters, because an entrada needs an
 * earlier salida and a salida may not exceed the quantity requested.
 */
package mx.zentafen.rentals

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChecklistsTest {
    /**
     * Each read opens the scan dialog, types the code into the Código field and confirms it.
     */
    private fun MainActivity.leer(codigo: String) { pulsar("Escanear"); escribir("Código", codigo); pulsar("OK") }

    /** A quote for two CAM-003, accepted, on its salida checklist. */
    private fun aceptada(): MainActivity = cotizar("Productora").apply { pulsar("→ Aceptada"); pulsar("Checklist salida") }

    @Test
    fun salidaCompletaConRecolectorYEntradaCompleta() {
        val a = aceptada()
        a.leer("CMR-CAM-003-01")
        a.leer("CMR-CAM-003-02")
        // With both units out the salida is complete, but the rental changes state only after a
        // collector name is saved.
        assertTrue(a.muestra("Salida completa. Capture el responsable de recolección para pasar a Equipo recogido."))
        a.escribir("Nombre", "Leo"); a.pulsar("Guardar")
        assertTrue(a.muestra("Salida completa: la renta pasó a Equipo recogido."))
        assertEquals("Fuera", a.s.unidadPorSerie("CMR-CAM-003-01")!!["estado"])
        a.pulsar("Entrada")
        // The entrada order need not match the salida order: 02 comes back before 01 and the
        // entrada still completes.
        a.leer("CMR-CAM-003-02")
        a.leer("CMR-CAM-003-01")
        assertTrue(a.muestra("Entrada completa: la renta pasó a Devolución (equipo entregado)."))
        assertEquals("Devolución", a.renta["estado"])
    }

    @Test
    fun unaUnidadDeOtroArticuloEsAjena() {
        val a = aceptada()
        a.leer("CMR-CAM-001-01")
        assertTrue(a.muestra("AJENO: La unidad CMR-CAM-001-01 (CAM-001 Cámara de cine digital 4K) no está asignada en la renta CMR-0001"))
        // A unit of another item is rejected, and no scan is stored for it.
        assertTrue(a.s.escaneos(a.renta["id"]!!).isEmpty())
    }

    @Test
    fun laNotaDeDesperfectoSeGuarda() {
        val a = aceptada()
        a.leer("CMR-CAM-003-01")
        a.pulsar("CMR-CAM-003-01: ")
        a.escribir("Nota", "Rayón en la carcasa"); a.pulsar("Guardar nota")
        assertTrue(a.muestra("Nota de desperfecto guardada."))
        assertTrue(a.muestra("CMR-CAM-003-01: Rayón en la carcasa"))
        assertEquals("Rayón en la carcasa", a.s.escaneos(a.renta["id"]!!).single()["nota"])
    }

    @Test
    fun desdeLaUnidadSeRegistraLaSalidaYSeCambiaSuEstado() {
        // Here the unit is reached with "Escanear unidad", so Salida, the state buttons and Baja
        // are on the unit's own screen; Baja takes effect only after the confirming "Dar de baja".
        val a = cotizar("Productora").apply { pulsar("→ Aceptada"); pulsar("Escanear unidad") }
        a.escribir("Código", "CMR-CAM-003-02"); a.pulsar("OK")
        a.pulsar("Salida")
        assertTrue(a.muestra("CMR-CAM-003-02 marcada en la salida."))
        a.pulsar("En reparación")
        assertTrue(a.muestra("Unidad en estado En reparación."))
        a.pulsar("Baja"); a.pulsar("Dar de baja")
        assertEquals("Baja", a.s.unidadPorSerie("CMR-CAM-003-02")!!["estado"])
    }

    @Test
    fun entregasCapturaManualYRecepcion() {
        val a = cotizar("Productora").apply { pulsar("→ Aceptada"); onBackPressed(); onBackPressed() }
        a.pulsar("Entregas")
        a.pulsar("PENDIENTES DE ENTREGA (2): CAM-003 (0/2)")
        // The partial series "003" is enough to offer CMR-CAM-003-02 for picking, and the scan
        // stored from this capture has manual set to "1".
        a.pulsar("Captura manual"); a.escribir("Serie", "003")
        a.pulsar("CMR-CAM-003-02"); a.pulsar("Registrar")
        assertTrue(a.muestra("CMR-CAM-003-02 marcada en la salida."))
        assertEquals("1", a.s.escaneos(a.renta["id"]!!).single()["manual"])
        a.leer("CMR-CAM-003-01"); a.escribir("Nombre", "Leo"); a.pulsar("Guardar")
        a.onBackPressed(); a.onBackPressed(); a.pulsar("Recibir")
        a.pulsar("FALTANTES (2): CMR-CAM-003-02, CMR-CAM-003-01")
        assertTrue(a.muestra("Checklist de entrada"))
    }

    @Test
    fun escaneosRepetidosSinSalidaExcedidosYDesconocidos() {
        // With n = 1 the quote asks for a single CAM-003, so a second unit going out is reported
        // as EXCEDE.
        val a = cotizar("Productora", n = 1).apply { pulsar("→ Aceptada"); pulsar("Checklist entrada") }
        a.leer("CMR-CAM-003-01")
        assertTrue(a.muestra("ENTRADA_SIN_SALIDA: La unidad CMR-CAM-003-01 no tiene salida previa registrada en CMR-0001."))
        a.pulsar("Salida")
        a.leer("CMR-CAM-003-01")
        a.leer("CMR-CAM-003-01")
        assertTrue(a.muestra("REPETIDO: La unidad CMR-CAM-003-01 ya estaba marcada en la salida"))
        a.leer("CMR-CAM-003-02")
        assertTrue(a.muestra("EXCEDE: Ya salieron las 1 unidades de CAM-003 solicitadas en la renta."))
        a.leer("NADA-1")
        assertTrue(a.muestra("DESCONOCIDO: El código NADA-1 no corresponde a ninguna unidad ni folio del inventario."))
        // A folio picks the next unit of that item that has not gone out.
        a.pulsar("Entrada"); a.leer("CAM-003")
        assertTrue(a.muestra("CMR-CAM-003-01 marcada en la entrada."))
        // Only two scans are kept, the first salida of 01 and the entrada by folio; the refused
        // entrada and the repeated, excess and unknown codes add none.
        assertEquals(2, a.s.escaneos(a.renta["id"]!!).size)
    }
}
