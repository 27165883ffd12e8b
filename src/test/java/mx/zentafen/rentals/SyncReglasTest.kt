package mx.zentafen.rentals

import android.os.Looper
import mx.zentafen.rentals.stubs.StandIns
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlin.random.Random

// The rules under the Google-sheet sync (Sync, AutoSync, Google, Store.mezclar/reinicioRemoto) and
// the Supabase sync (SupabaseSync, Catalogo45), called directly against the stand-in servers.
@RunWith(RobolectricTestRunner::class)
class SyncReglasTest {
    @Before fun standIns() = StandIns.iniciar()

    @After fun fin() = StandIns.detener()

    private val todas = C.TABLAS + "historial" + "_reinicio"

    /** The shop's PC, calling the Sheets stand-in over HTTP. */
    private fun pc(metodo: String, ruta: String, cuerpo: JSONObject? = null): JSONObject {
        val c = URL(System.getProperty("google.sheets") + "/v4/spreadsheets" + ruta).openConnection() as HttpURLConnection
        c.requestMethod = metodo
        c.setRequestProperty("Authorization", "Bearer acceso:pc@empresa.example")
        if (cuerpo != null) { c.doOutput = true; c.outputStream.use { it.write(cuerpo.toString().toByteArray()) } }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /** The PC writes these rows from the range's first cell. */
    private fun poner(sid: String, rango: String, vararg filas: List<String>) = pc("POST", "/$sid/values:batchUpdate",
        JSONObject().put("valueInputOption", "RAW").put("data", JSONArray().put(JSONObject().put("range", rango).put("values", JSONArray(filas.map { JSONArray(it) })))))

    private fun celdas(sid: String, tab: String) = pc("GET", "/$sid/values/$tab").getJSONArray("values")

    /** A sheet as the PC leaves it: these tabs with their header rows. Returns its id. */
    private fun hoja(tabs: List<String> = todas): String {
        val sid = pc("POST", "", JSONObject().put("sheets", JSONArray(tabs.map { JSONObject().put("properties", JSONObject().put("title", it)) })))
            .getString("spreadsheetId")
        for (t in tabs) poner(sid, "'$t'!A1", when (t) {
            "categorias" -> listOf("id", "nombre", "prefijo", "icono", "orden", "borrado", "updated_at", "updated_by")
            "historial" -> C.HIST_COLS; "_reinicio" -> listOf("id", "epoca"); else -> listOf("id", "updated_at", "updated_by", "borrado")
        })
        return sid
    }

    private fun telefono() = Store(Files.createTempDirectory("telefono").toFile())

    private fun sync(s: Store, sid: String) = Sync.run(s, Google("acceso:x@y.example").apply { dormir = {} }, sid)

    @Test
    fun lasFotosDeArticulosPasanDeUnTelefonoAOtroPorFotosDatos() {
        val sid = hoja()
        val a = telefono()
        a.upsert("items", mapOf("id" to "it1", "folio" to "CAM-900", "nombre" to "Cámara"))
        val foto = Random(7).nextBytes(100_000)          // 133 336 base64 chars: 3 cells of 45 000
        File(a.carpetaFotos(), "it1.jpg").writeBytes(foto)
        a.ponerFotoItem("it1", "it1.jpg")
        assertEquals("Sincronizado: 0 recibidos, 1 enviados. Fotos: 1 enviadas, 0 recibidas.", sync(a, sid).msg)
        assertEquals(4, celdas(sid, "fotos_datos").length())
        // Already complete in the sheet: not sent again (only the foto_drive stamp goes up).
        assertEquals("Sincronizado: 0 recibidos, 1 enviados.", sync(a, sid).msg)
        assertEquals(4, celdas(sid, "fotos_datos").length())

        val b = telefono()
        assertEquals("Sincronizado: 1 recibidos, 0 enviados. Fotos: 0 enviadas, 1 recibidas.", sync(b, sid).msg)
        assertArrayEquals(foto, File(b.carpetaFotos(), "it1.jpg").readBytes())
    }

    @Test
    fun unaNuevaEpocaDeLaPcRespaldaYVaciaElTelefono() {
        val sid = hoja()
        val s = telefono()
        s.guardarCategoria("Audio", "AUD")
        File(s.carpetaFotos(), "f.jpg").writeBytes(byteArrayOf(1, 2, 3))
        poner(sid, "'_reinicio'!A2", listOf("r1", "E2"))
        val res = sync(s, sid)
        val zip = File(s.dir, "Respaldos").listFiles()!!.single()
        assertTrue(res.msg, res.ok && res.msg.startsWith("La PC reinició los datos") && zip.name in res.msg)
        ZipFile(zip).use { z ->
            assertTrue(z.getInputStream(z.getEntry("zentafen.json")).reader().readText().contains("Audio"))
            assertEquals(3L, z.getEntry("fotos_productos/f.jpg").size)
        }
        assertEquals("E2", s.epoca)
        assertTrue(s.all("categorias").isEmpty() && s.pendientes.isEmpty() && s.carpetaFotos().list()!!.isEmpty())
        assertEquals(1, celdas(sid, "categorias").length())     // the discarded change never reached the sheet
        // Same epoch next time: no second reset.
        assertEquals("Sincronizado: 0 recibidos, 0 enviados.", sync(s, sid).msg)
        assertEquals(1, File(s.dir, "Respaldos").list()!!.size)
    }

    @Test
    fun alMezclarGanaElCambioMasReciente() {
        val sid = hoja(todas - "escaneos")
        val s = telefono()
        s.upsert("categorias", mapOf("id" to "c1", "nombre" to "Teléfono 1"))
        s.upsert("categorias", mapOf("id" to "c2", "nombre" to "Teléfono 2"))
        s.upsert("escaneos", mapOf("id" to "e1", "serie" to "S1"))
        poner(sid, "categorias!A2", listOf("c1", "Hoja 1", "H1", "", "1", "", "2099-01-01T00:00:00.000000Z", "PC"),
            listOf("c2", "Hoja 2", "H2", "", "2", "", "2020-01-01T00:00:00.000000Z", "PC"))
        assertEquals("Sincronizado: 1 recibidos, 1 enviados.", sync(s, sid).msg)
        // c1: the sheet's row is newer, so it replaces the pending local edit, which is logged.
        assertEquals("Hoja 1", s.get("categorias", "c1")!!["nombre"])
        assertTrue(s.historial.any { it["accion"] == "conflicto (gana la hoja)" && it["ref"] == "c1" })
        // c2: the local edit is newer, so it is written over the sheet's row (not appended).
        val filas = celdas(sid, "categorias")
        assertEquals(listOf("Hoja 1", "Teléfono 2"), (1 until filas.length()).map { filas.getJSONArray(it).getString(1) })
        // A change whose tab is missing from the sheet stays pending.
        assertEquals(setOf("escaneos|e1"), s.pendientes.keys)
    }

    @Test
    fun sinConexionOSinHojaLosCambiosSiguenPendientes() {
        val s = telefono()
        s.guardarCategoria("Audio", "AUD")
        val pendientes = s.pendientes.keys.toSet()
        val noExiste = "1" + "x".repeat(43)
        assertEquals(Sync.Res(false, 0, 0, "No se encontró la hoja. Revise el enlace en Configuración."), sync(s, noExiste))

        // AutoSync: without a session it only says so; a 4xx is a failure to fix, not "offline".
        s.sheet = "https://docs.google.com/spreadsheets/d/$noExiste/edit"
        var auto = AutoSync(s, { it(null) }) { _, _, _ -> }
        auto.correr()
        assertEquals("Cambios guardados en este teléfono. Sin sesión de Google: pulse Sincronizar para iniciar sesión.", auto.texto)
        auto = AutoSync(s, { it("acceso:x@y.example") }) { _, _, _ -> }
        auto.correr()
        repeat(200) { if (auto.corriendo) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals("error" to "Sincronización fallida: No se encontró la hoja. Revise el enlace en Configuración.", auto.tipo to auto.texto)

        val sid = hoja()
        StandIns.google!!.detener()
        val g = Google("acceso:x@y.example").apply { dormir = {} }
        val res = Sync.run(s, g, sid)
        assertFalse(res.ok)
        assertTrue(res.msg, res.msg.startsWith("Sin conexión con Google."))
        assertEquals(7, g.llamadas)      // the first try and six retries
        assertEquals(pendientes, s.pendientes.keys)
        assertEquals(pendientes, Store(s.dir).pendientes.keys)
    }

    @Test
    fun supabaseSubeLoPendienteNoBajaLoViejoYReportaSusFallos() {
        val nube = { StandIns.supabase!!.filas[SupabaseSync.CLOUD_ROW_ID]!! }
        val nombreEnLaNube = { nube().getJSONObject("payload").getJSONArray("items").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.single { it.getString("id") == "CAM-001" }.getString("nombre") } }
        val a = telefono()
        assertTrue(SupabaseSync.sincronizar(a).ok)

        // b has a pending change: it pushes, even though the cloud row is newer than its seed.
        val b = telefono()
        b.sembrarCatalogo45()
        b.upsert("items", mapOf("id" to "CAM-001", "nombre" to "Editado en B"))
        assertEquals("Sincronizado con Supabase (zentafen_cloud_state · 45 equipos).", SupabaseSync.sincronizar(b).msg)
        assertEquals("Editado en B", nombreEnLaNube())
        assertEquals("Editado en B", b.get("items", "CAM-001")!!["nombre"])

        // a has no pending change but holds a newer state than the cloud row: it overwrites it.
        a.get("items", "CAM-001")!!["nombre"] = "Editado en A"
        a.cloudUpdatedAt = nube().getLong("updated_at") + 1
        Thread.sleep(5)
        val res = SupabaseSync.sincronizar(a)
        assertEquals("Catálogo publicado en Supabase (zentafen_cloud_state · 45 equipos).", res.msg)
        assertEquals("Editado en A", nombreEnLaNube())

        // With Supabase unreachable, a sync and a forced push both fail with the error.
        StandIns.supabase!!.detener()
        for (forzar in listOf(false, true)) {
            val r = SupabaseSync.sincronizar(a, null, forzar)
            assertTrue(r.msg, !r.ok && r.msg.startsWith("Error Supabase:"))
        }
    }
}
