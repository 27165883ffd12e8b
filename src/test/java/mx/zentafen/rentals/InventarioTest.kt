/*
 * Covers inventory work end to end through the UI: categories and their prefixes, items with
 * units, prices and photos, searching, the inventory and label PDFs, and opening an item by
 * scanning one of its units. Each test starts from conMicrofono, which leaves a single item
 * AUD-001 with three units. The tests then check the messages shown and the stored rows, read
 * through the micro accessor. The PDF tests read the files written under filesDir/pdf, and the QR
 * test decodes the matrices with ZXing.
 */
package mx.zentafen.rentals

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.Decoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.InflaterInputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class InventarioTest {
    /** Admin on the inventory with the category Audio (AUD) and the item AUD-001 "Micrófono" with 3 units. */
    private fun conMicrofono(): MainActivity = arrancarAdmin().apply {
        pulsar("Checar inventario"); pulsar("Categorías"); pulsar("Nueva categoría")
        escribir("Nombre", "Audio"); escribir("Prefijo", "aud"); pulsar("Guardar")
        onBackPressed(); pulsar("Nuevo artículo"); pulsar("Audio")
        escribir("Nombre", "Micrófono"); escribir("Unidades", "3"); escribir("Precio por día", "350"); pulsar("Guardar")
    }

    /**
     * single() fails the test unless the store holds exactly one item, so it is read only while
     * AUD-001 is the only item.
     */
    private val MainActivity.micro get() = s.all("items").single()

    @Test
    fun categoriaYArticuloConTresUnidadesSeEncuentranAlBuscar() {
        val a = conMicrofono()
        assertTrue(a.muestra("Artículo AUD-001 guardado en Audio."))
        a.escribir("Buscar folio o nombre", "micró"); a.pulsar("Buscar")
        assertTrue(a.muestra("AUD-001  Micrófono"))
        assertTrue(a.muestra("Audio · 3 unidades · $350.00 / día"))
        a.escribir("Buscar folio o nombre", "cámara"); a.pulsar("Buscar")
        // A search that does not match the microphone must drop it from the list.
        assertTrue(!a.muestra("AUD-001  Micrófono"))
    }

    @Test
    fun editarElArticuloDesdeSuFicha() {
        val a = conMicrofono()
        a.pulsar("AUD-001  Micrófono")
        assertTrue(a.muestra("Precio por día: 350.00"))
        a.pulsar("Editar")
        a.escribir("Nombre", "Micrófono inalámbrico"); a.escribir("Precio por día", "400"); a.pulsar("Guardar")
        assertEquals("Micrófono inalámbrico", a.micro["nombre"])
        assertEquals("400.00", a.micro["precio_dia"])
        assertEquals(3, a.s.cantidad(a.micro["id"]!!))
    }

    @Test
    fun sinCategoriaSeRechazaYSeReintentaConUna() {
        val a = conMicrofono()
        a.pulsar("Nuevo artículo"); a.escribir("Nombre", "Bocina"); a.pulsar("Guardar")
        assertTrue(a.muestra("No se pudo guardar el artículo: Elija una categoría."))
        // After Reintentar, a second Guardar saves the item in Audio with the next folio, AUD-002.
        a.pulsar("Reintentar"); a.pulsar("Guardar")
        assertTrue(a.muestra("Artículo AUD-002 guardado en Audio."))
    }

    @Test
    fun pdfDeInventarioYEtiquetasCode128() {
        val a = conMicrofono()
        a.onBackPressed(); a.pulsar("PDF de inventario"); a.pulsar("Generar PDF")
        assertTrue(File(a.filesDir, "pdf/Inventario_ARRECIFE.pdf").readText(Charsets.ISO_8859_1).startsWith("%PDF"))
        a.pulsar("Etiquetas"); a.pulsar("code128"); a.pulsar("Generar PDF")
        val pdf = File(a.filesDir, "pdf/Etiquetas_ARRECIFE.pdf").readBytes()
        // The page stream is the last Flate stream; each bar is one filled rectangle.
        val inicio = String(pdf, Charsets.ISO_8859_1).lastIndexOf(">>\nstream\n") + 10
        val pagina = ByteArrayOutputStream().also { InflaterInputStream(pdf.inputStream(inicio, pdf.size - inicio)).copyTo(it) }.toString("ISO-8859-1")
        // CMR-AUD-001-0N: start, 14 characters and the check symbol with 3 bars each, and the stop with 4;
        // the category's icon ("generico", a square) is one rectangle per row, 9 rows.
        assertEquals(3 * (16 * 3 + 4 + 9), Regex(" re f").findAll(pagina).count())
        assertTrue("(CMR-AUD-001-03) Tj" in pagina)
    }

    @Test
    fun laFotoDeLaGaleriaQuedaEnElArticulo() {
        val a = conMicrofono()
        a.pulsar("Galería")
        // The Galería button must start an activity for result with ACTION_GET_CONTENT. The test
        // answers it with a file Uri that points at an 8×8 JPEG in the cache.
        val pedido = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.intent.action)
        val foto = File(a.cacheDir, "mic.jpg").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(foto)))
        a.pulsar("Guardar")
        val guardada = a.s.fotoItem(a.micro)!!
        assertTrue(guardada.name.startsWith("AUD-001_"))
        // The photo is kept as a file whose name starts with the folio and whose bytes match the
        // picked image.
        assertTrue(guardada.readBytes().contentEquals(foto.readBytes()))
    }

    @Test
    fun escanearAbreLaFichaQueAgregaAPaqueteYMuestraSusUnidades() {
        val a = conMicrofono()
        // An empty package created directly in the store gives "Agregar a paquete" a target, which
        // the message shows as PAQ-006.
        a.s.guardarPaqueteOperativo(null, "Kit de audio", lineas = emptyList())
        a.pulsar("Escanear"); a.escribir("Código", "CMR-AUD-001-03"); a.pulsar("OK")
        assertTrue(a.muestra("UNIDADES (3)"))
        a.pulsar("Agregar a paquete"); a.pulsar("Agregar")
        assertTrue(a.muestra("Equipo agregado al paquete PAQ-006: AUD-001 Micrófono (Cantidad: 1 · Total unidades en paquete: 1)."))
        a.pulsar("CMR-AUD-001-02")
        assertTrue(a.muestra("Estado: Disponible"))
    }

    @Test
    fun reglasDeCategoriasYArticulos() {
        val a = conMicrofono()
        a.pulsar("Categorías"); a.pulsar("Nueva categoría"); a.escribir("Nombre", "Audio pro"); a.escribir("Prefijo", "AUD"); a.pulsar("Guardar")
        // The prefix typed as "aud" was stored as AUD, so another category may not reuse AUD.
        assertTrue(a.muestra("No se pudo guardar la categoría: El prefijo AUD ya lo usa la categoría Audio."))
        a.pulsar("Nueva categoría"); a.escribir("Nombre", "Video"); a.escribir("Prefijo", "V"); a.pulsar("Guardar")
        assertTrue(a.muestra("El prefijo debe tener de 2 a 4 letras o números"))
        // Pressing the category's row edits it in place, and the item form then lists it under the
        // new name Sonido.
        a.pulsar("AUD  Audio"); a.escribir("Nombre", "Sonido"); a.pulsar("Guardar")
        assertTrue(a.muestra("Categoría Sonido guardada."))
        a.onBackPressed()
        // Each invalid field must fail with its own message: 0 units is outside 1 to 500, and a
        // non-numeric price and a date not in AAAA-MM-DD form are refused.
        for ((campo, valor, error) in listOf(Triple("Unidades", "0", "La cantidad debe ser un número entero entre 1 y 500."),
                Triple("Precio por día", "mucho", "El precio por día debe ser un número, por ejemplo 350.00."),
                Triple("Fecha de adquisición (AAAA-MM-DD)", "ayer", "La fecha de adquisición debe tener el formato AAAA-MM-DD."))) {
            a.pulsar("Nuevo artículo"); a.pulsar("Sonido"); a.escribir("Nombre", "Bocina"); a.escribir(campo, valor); a.pulsar("Guardar")
            assertTrue(error, a.muestra(error))
        }
        assertEquals(1, a.s.all("items").size)
        // A blank state is saved as available; a daily price from cost × % keeps its cents.
        val bocina = a.s.altaItemCompleto(a.micro["categoria_id"]!!, "Bocina", "1", mapOf("estado" to "", "costo_reposicion" to "999", "pct_renta" to "5"))
        assertEquals("Disponible", bocina["estado"])
        // 999 × 5% gives 49.95, kept with both decimals.
        assertEquals("49.95", a.s.precioItem(bocina).toPlainString())
    }

    @Test
    fun fotoDeLaCamaraEnElDialogoYQuitarla() {
        val a = conMicrofono()
        a.pulsar("AUD-001  Micrófono"); a.pulsar("Editar"); a.pulsar("Cámara")
        val camara = shadowOf(a).nextStartedActivityForResult
        // The camera result carries no data, so the test first writes fotos/captura.jpg; the app
        // is expected to take the capture from that file.
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", File(a.filesDir, "fotos/captura.jpg"))
        shadowOf(a).receiveResult(camara.intent, Activity.RESULT_OK, null)
        a.pulsar("Guardar")
        assertTrue(a.s.fotoItem(a.micro)!!.exists())
        a.pulsar("Editar"); a.pulsar("Quitar foto"); a.pulsar("Guardar")
        assertEquals("", a.micro["foto"])
    }

    @Test
    fun etiquetasQrQueSeLeen() {
        val a = conMicrofono()
        a.onBackPressed(); a.pulsar("Etiquetas"); a.pulsar("qr"); a.pulsar("Generar PDF")
        assertTrue(a.muestra("PDF generado: Etiquetas_ARRECIFE.pdf"))
        // Versions 1 to 6, with one and with several error-correction blocks.
        for (texto in listOf("CMR-AUD-001-01", "CMR-AUD-001-01 Micrófono inalámbrico", "x".repeat(60), "Etiqueta ".repeat(11))) {
            val m = Qr.matriz(texto)
            // BitMatrix.set takes x before y, so row y of the Boolean matrix is laid across
            // columns x.
            val bits = BitMatrix(m.size).apply { m.forEachIndexed { y, fila -> fila.forEachIndexed { x, b -> if (b) set(x, y) } } }
            assertEquals(texto, Decoder().decode(bits).text)
        }
        // At 108 characters the text is too long, and Qr.matriz throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { Qr.matriz("Etiqueta ".repeat(12)) }
    }
}
