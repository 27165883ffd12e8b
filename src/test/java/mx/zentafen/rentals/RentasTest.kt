/*
 * Exercises the rental workflow through the activity's screens: quoting, stage moves, payments,
 * cancellation, contract versions, PDFs, photos, list filters, field checks, stock and date
 * clashes, and quote expiry. Each test starts from a quote made by cotizar, then presses buttons
 * and fills fields by their labels. It checks both the message shown and the stored rental,
 * payment and version rows. Stage buttons carry arrows, so → and ← pick the direction of the move.
 */
package mx.zentafen.rentals

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import java.awt.Color
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RentasTest {
    @Test
    fun cotizacionConEquipoPagoYAvance() {
        val a = cotizar("Productora Uno")
        assertTrue(a.muestra("Cámara mirrorless 4K agregado."))
        assertTrue(a.muestra("2x CAM-003  Cámara mirrorless 4K"))
        // The client is stored as its own row, and the rental points at it through cliente_id.
        assertEquals("Productora Uno", a.s.get("clientes", a.renta["cliente_id"])!!["nombre"])
        a.pulsar("→ Aceptada")
        a.pulsar("Registrar pago")
        // Registrar is pressed without typing a Monto, so the amount is whatever the form offers,
        // as the next message shows.
        a.pulsar("Registrar")
        assertTrue(a.muestra("Pago de $1,044.00 registrado."))
        // Anticipo is only reached here after a payment exists; the next test shows the same move
        // refused without one.
        a.pulsar("→ Anticipo")
        assertTrue(a.muestra("CMR-0001 pasó a Anticipo."))
        assertEquals("Anticipo", a.renta["estado"])
        // A percentage is applied exactly and rounded half up once: 3 % of 1,795.50 is 53.865.
        assertEquals("53.87", a.s.totales(a.renta + mapOf("descuento_pct" to "0.25", "isr_pct" to "3")).isr.toPlainString())
    }

    @Test
    fun anticipoSinPagoSeRechazaConElMensajeDeStore() {
        val a = cotizar("Productora Dos")
        a.pulsar("→ Aceptada")
        a.pulsar("→ Anticipo")
        // The refusal shows the store's message after the screen's own prefix, and the stage stays
        // at Aceptada.
        assertTrue(a.muestra("No se pudo cambiar la etapa: Registre primero el anticipo."))
        assertEquals("Aceptada", a.renta["estado"])
    }

    @Test
    fun cancelarConReembolsoRetieneElResto() {
        val a = cotizar("Productora Tres")
        a.pulsar("→ Aceptada")
        a.pulsar("Registrar pago"); a.escribir("Monto", "1000"); a.pulsar("Registrar")
        // Of the 1000 paid, a 400 refund leaves 600 kept as the cancellation retention.
        a.pulsar("→ Cancelada"); a.escribir("Motivo", "Se pospuso"); a.escribir("Reembolso", "400"); a.pulsar("Cancelar renta")
        assertEquals("Cancelada", a.renta["estado"])
        val pagos = a.s.pagos(a.renta["id"]!!).associate { it["tipo"] to it["monto"] }
        // Amounts are stored with two decimals, and the refund carries a negative sign.
        assertEquals("-400.00", pagos["Reembolso"])
        assertEquals("600.00", pagos["Retención por cancelación"])
    }

    @Test
    fun nuevaVersionDelContratoYSuPdf() {
        val a = cotizar("Productora Cuatro")
        a.pulsar("Nueva versión")
        // A version needs both people named, and the message lists each missing field.
        assertTrue(a.muestra("Faltan datos para el contrato: responsable del proyecto, responsable de recolección"))
        a.pulsar("Editar datos"); a.escribir("Responsable del proyecto", "Eva"); a.escribir("Responsable de recolección", "Leo"); a.pulsar("Guardar")
        a.pulsar("Nueva versión")
        assertTrue(a.muestra("Versión V1 creada."))
        a.pulsar("PDF")
        // The file name carries the folio and the version number, and the bytes must begin with
        // the PDF header.
        val pdf = File(a.filesDir, "pdf/Contrato_CMR-0001_v1.pdf")
        assertTrue(pdf.readText(Charsets.ISO_8859_1).startsWith("%PDF"))
        // Producing the PDF also opens a share chooser, seen here as the next started activity.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun laCotizacionEsUnPdfConSuFolio() {
        val a = cotizar("Productora Cinco")
        a.pulsar("Cotización PDF")
        // The quote's file name has a suffix after the folio, so the test finds the single file
        // with that prefix instead of naming it.
        val pdf = a.filesDir.resolve("pdf").listFiles()!!.single { it.name.startsWith("Cotizacion_CMR-0001_") }
        val texto = pdf.readText(Charsets.ISO_8859_1)
        assertTrue(texto.startsWith("%PDF") && "CMR-0001" in texto)
    }

    @Test
    fun crewYPaqueteSeAgreganYUnaPartidaSeQuita() {
        val a = cotizar("Productora Seis")
        a.pulsar("Agregar crew"); a.pulsar("Luis Ramírez"); a.pulsar("Agregar")
        assertTrue(a.muestra("Luis Ramírez agregado."))
        a.pulsar("Agregar paquete"); a.pulsar("Paquete de tramoya"); a.pulsar("Agregar")
        assertTrue(a.muestra("Paquete Paquete de tramoya agregado."))
        assertTrue(a.muestra("1x Crew: Luis Ramírez (Operador de dolly)"))
        a.pulsarEn("2x CAM-003", "Quitar")
        assertTrue(a.muestra("Partida eliminada."))
        // With the CAM-003 line gone, the crew member and the package's items remain, each package
        // item listed under its own equipment reference.
        assertEquals(listOf("CRW-002", "TRA-001", "TRA-003", "TRA-004", "TRA-012", "TRA-014"), a.s.lineas(a.renta).map { it.ref })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun fotoDelDirectorConLaCamaraYFotoDelContratoFirmado() {
        val a = cotizar("Productora Siete")
        a.pulsar("Tomar foto")
        val camara = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.intent.action)
        // An 8×8 image of one solid colour, written where the camera capture is expected to land.
        val azul = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB).apply { for (x in 0..7) for (y in 0..7) setRGB(x, y, 0x2050C0) }
        ImageIO.write(azul, "jpg", File(a.filesDir, "fotos/captura.jpg"))
        // Returning RESULT_OK with no data leaves the activity to read the capture file itself.
        shadowOf(a).receiveResult(camara.intent, Activity.RESULT_OK, null)
        assertTrue(a.muestra("Imagen del director guardada en blanco y negro (carpeta Director)."))
        val gris = ImageIO.read(a.s.fotoDirector(a.renta)!!)
        val px = (0..7).flatMap { x -> (0..7).map { y -> Color(gris.getRGB(x, y)) } }
        // Grey means equal channels, and red above 40 checks that the colour was converted rather
        // than blacked out.
        assertTrue(px.all { it.red > 40 && it.red == it.green && it.green == it.blue })
        a.pulsar("Quitar imagen")
        assertEquals("", a.renta["director_foto"])

        a.pulsar("Editar datos"); a.escribir("Responsable del proyecto", "Eva"); a.escribir("Responsable de recolección", "Leo"); a.pulsar("Guardar")
        // Foto firmada needs an existing version, so the contract data and Nueva versión come
        // first.
        a.pulsar("Nueva versión"); a.pulsar("Foto firmada"); a.pulsar("Galería"); a.pulsar("Continuar")
        val galeria = shadowOf(a).nextStartedActivityForResult
        // The gallery's answer reuses the capture file as its data URI.
        shadowOf(a).receiveResult(galeria.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(a.filesDir, "fotos/captura.jpg"))))
        assertTrue(a.muestra("V1 quedó como firmada."))
        assertEquals("1", a.s.versiones(a.renta["id"]!!).single()["firmada"])
    }

    @Test
    fun filtrosDeRentasYSugerenciaDeCliente() {
        val a = cotizar("Productora Uno")
        a.pulsar("→ Aceptada"); a.onBackPressed()
        a.pulsar("Nueva cotización"); a.escribir("Cliente", "produ")
        // Picking the suggestion reuses the existing client, so a single client row remains after
        // the second quote.
        a.pulsar("Productora Uno")
        a.pulsar("Guardar")
        assertEquals(1, a.s.all("clientes").size)
        a.onBackPressed()
        a.pulsar("Aceptada")
        // The Aceptada filter keeps only the first rental; Todas shows both.
        assertTrue(a.muestra("CMR-0001 · Aceptada") && !a.muestra("CMR-0002 · Cotización enviada"))
        a.pulsar("Todas")
        assertTrue(a.muestra("CMR-0001 · Aceptada") && a.muestra("CMR-0002 · Cotización enviada"))
    }

    @Test
    fun datosDeLaRentaSeValidan() {
        val a = cotizar("Productora Uno")
        // Month 13 and day 40 fail the date check even though the text has the right shape.
        a.pulsar("Editar datos"); a.escribir("Carga (AAAA-MM-DD)", "2026-13-40"); a.pulsar("Guardar")
        assertTrue(a.muestra("La fecha de carga debe tener el formato AAAA-MM-DD"))
        a.pulsar("Editar datos"); a.escribir("Carga (AAAA-MM-DD)", "2027-01-10"); a.escribir("Devolución (AAAA-MM-DD)", "2027-01-05"); a.pulsar("Guardar")
        assertTrue(a.muestra("La devolución no puede ser antes de la carga."))
        a.pulsar("Editar datos"); a.escribir("Carga (AAAA-MM-DD)", "2027-01-10"); a.escribir("Devolución (AAAA-MM-DD)", "2027-01-13")
        // Each rejected Guardar is followed by a fresh edit, so the valid dates are typed again.
        a.escribir("Descuento %", "150"); a.pulsar("Guardar")
        assertTrue(a.muestra("El descuento debe ser un porcentaje entre 0 y 100."))
        a.pulsar("Editar datos"); a.escribir("Carga (AAAA-MM-DD)", "2027-01-10"); a.escribir("Devolución (AAAA-MM-DD)", "2027-01-13")
        a.escribir("Descuento %", "10"); a.escribir("Retención ISR %", "1.25"); a.pulsar("Guardar")
        // 2 × 900 a day for 3 days = 5400; 10 % off gives 4860, IVA 777.60, ISR 60.75.
        assertEquals("5576.85", a.renta["total"])
        assertTrue(a.muestra("Total $5,576.85"))
    }

    @Test
    fun existenciasYChoquesDeFechas() {
        // The quote starts with the one CAM-001 unit, so adding a second unit exceeds stock.
        val a = cotizar("Productora Uno", "CAM-001", 1)
        a.pulsar("Agregar equipo"); a.pulsar("CAM-001  Cámara de cine digital 4K"); a.pulsar("Agregar")
        assertTrue(a.muestra("No se pudo agregar el artículo: Sólo hay 1 unidades de este artículo."))
        a.onBackPressed(); a.pulsar("→ Aceptada"); a.onBackPressed()
        a.pulsar("Nueva cotización"); a.escribir("Cliente", "Otra"); a.pulsar("Guardar")
        a.pulsar("Agregar equipo"); a.pulsar("CAM-001  Cámara de cine digital 4K"); a.pulsar("Agregar")
        // The clash message names the first rental's load date, the day on which no unit is left.
        val choque = "CAM-001 Cámara de cine digital 4K: se solicitan 1, disponibles 0 el " + a.s.all("rentas").first()["carga"]
        assertTrue(a.muestra("⚠ $choque"))
        a.pulsar("→ Aceptada")
        // Accepting the second quote fails because the equipment cannot be reserved on that date.
        assertTrue(a.muestra("No se pudo cambiar la etapa: No se puede apartar el equipo: $choque"))
    }

    @Test
    fun pagosInvalidosRechazoYReactivacion() {
        val a = cotizar("Productora Uno")
        a.pulsar("→ Aceptada")
        a.pulsar("Registrar pago"); a.escribir("Monto", "0"); a.pulsar("Registrar")
        assertTrue(a.muestra("No se pudo registrar el pago: El monto debe ser mayor a cero."))
        a.pulsar("Registrar pago"); a.pulsar("Reembolso"); a.escribir("Monto", "10"); a.pulsar("Registrar")
        assertTrue(a.muestra("El reembolso no puede ser mayor a lo pagado."))
        a.pulsar("← Cotización enviada")
        a.pulsar("→ Rechazada"); a.escribir("Motivo", "Muy caro"); a.pulsar("Confirmar")
        assertEquals("Muy caro", a.renta["motivo_salida"])
        // A rejected rental no longer counts as active.
        assertTrue(a.s.rentasActivas().isEmpty())
        a.pulsar("→ Cotización enviada")
        assertEquals("Cotización enviada", a.renta["estado"])
        // Moving back to sent clears the exit reason.
        assertEquals("", a.renta["motivo_salida"])
    }

    @Test
    fun unaCotizacionVencidaPasaASinRespuestaAlAbrir() {
        val a = cotizar("Productora Uno")
        // Marks the quote as sent 16 days ago, one day past the 15-day validity.
        a.s.upsert("rentas", mapOf("id" to a.renta["id"]!!, "enviada" to java.time.LocalDate.now().minusDays(16).toString()))
        // A fresh activity applies expiry when it opens, so b sees the changed state.
        val b = arrancar()
        assertEquals("Sin respuesta", b.renta["estado"])
        assertEquals("Vigencia de 15 días vencida", b.renta["motivo_salida"])
    }
}
