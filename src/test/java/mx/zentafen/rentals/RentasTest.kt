package mx.zentafen.rentals

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.content.Intent
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RentasTest {
    @Test
    fun cotizacionConEquipoPagoYAvance() {
        val a = cotizar("Productora Uno")
        assertTrue(a.muestra("Cámara mirrorless 4K agregado."))
        assertTrue(a.muestra("2x CAM-003  Cámara mirrorless 4K"))
        assertEquals("Productora Uno", a.s.get("clientes", a.renta["cliente_id"])!!["nombre"])
        a.pulsar("→ Aceptada")
        a.pulsar("Registrar pago")
        a.pulsar("Registrar")
        assertTrue(a.muestra("Pago de $1,044.00 registrado."))
        a.pulsar("→ Anticipo")
        assertTrue(a.muestra("CMR-0001 pasó a Anticipo."))
        assertEquals("Anticipo", a.renta["estado"])
    }

    @Test
    fun anticipoSinPagoSeRechazaConElMensajeDeStore() {
        val a = cotizar("Productora Dos")
        a.pulsar("→ Aceptada")
        a.pulsar("→ Anticipo")
        assertTrue(a.muestra("No se pudo cambiar la etapa: Registre primero el anticipo."))
        assertEquals("Aceptada", a.renta["estado"])
    }

    @Test
    fun cancelarConReembolsoRetieneElResto() {
        val a = cotizar("Productora Tres")
        a.pulsar("→ Aceptada")
        a.pulsar("Registrar pago"); a.escribir("Monto", "1000"); a.pulsar("Registrar")
        a.pulsar("→ Cancelada"); a.escribir("Motivo", "Se pospuso"); a.escribir("Reembolso", "400"); a.pulsar("Cancelar renta")
        assertEquals("Cancelada", a.renta["estado"])
        val pagos = a.s.pagos(a.renta["id"]!!).associate { it["tipo"] to it["monto"] }
        assertEquals("-400.00", pagos["Reembolso"])
        assertEquals("600.00", pagos["Retención por cancelación"])
    }

    @Test
    fun nuevaVersionDelContratoYSuPdf() {
        val a = cotizar("Productora Cuatro")
        a.pulsar("Nueva versión")
        assertTrue(a.muestra("Faltan datos para el contrato: responsable del proyecto, responsable de recolección"))
        a.pulsar("Editar datos"); a.escribir("Responsable del proyecto", "Eva"); a.escribir("Responsable de recolección", "Leo"); a.pulsar("Guardar")
        a.pulsar("Nueva versión")
        assertTrue(a.muestra("Versión V1 creada."))
        a.pulsar("PDF")
        val pdf = File(a.filesDir, "pdf/Contrato_CMR-0001_v1.pdf")
        assertTrue(pdf.readText(Charsets.ISO_8859_1).startsWith("%PDF"))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun laCotizacionEsUnPdfConSuFolio() {
        val a = cotizar("Productora Cinco")
        a.pulsar("Cotización PDF")
        val pdf = a.filesDir.resolve("pdf").listFiles()!!.single { it.name.startsWith("Cotizacion_CMR-0001_") }
        val texto = pdf.readText(Charsets.ISO_8859_1)
        assertTrue(texto.startsWith("%PDF") && "CMR-0001" in texto)
    }
}
