/*
 * Drives Google-sheet and Supabase sync from the activity's configuration screens, with a second
 * HTTP client playing the shop's PC. The StandIns servers start before each test and stop after
 * it. In the sheet tests the PC helpers create sheets and write header rows, the phone saves the
 * link and presses Sincronizar, and hasta waits for the background result. One test also opens a
 * second Store in a fresh folder to check what another phone receives from Supabase.
 */
package mx.zentafen.rentals

import mx.zentafen.rentals.stubs.StandIns
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files

// Google-sheet and Supabase sync through the app's screens, against the stand-in servers.
@RunWith(RobolectricTestRunner::class)
class SincronizacionTest {
    @Before fun standIns() = StandIns.iniciar()

    @After fun fin() = StandIns.detener()

    /** Sync runs on a background thread and reports on the main looper: idle it until cond holds (60 s at most). */
    private fun hasta(cond: () -> Boolean): Boolean {
        // 240 rounds of about 250 ms give the 60 s limit; the condition is checked after each
        // espera(1) and before sleeping.
        repeat(240) { espera(1); if (cond()) return true; Thread.sleep(250) }
        return false
    }

    /** The shop's PC, calling the Sheets stand-in over HTTP. */
    private fun pc(metodo: String, ruta: String, cuerpo: JSONObject? = null): JSONObject {
        // The base address is read from the google.sheets system property, and ruta is appended to
        // it.
        val c = URL(System.getProperty("google.sheets") + ruta).openConnection() as HttpURLConnection
        c.requestMethod = metodo
        // The token names the PC's account, which is separate from the phone's Google session.
        c.setRequestProperty("Authorization", "Bearer acceso:pc@empresa.example")
        if (cuerpo != null) { c.doOutput = true; c.outputStream.use { it.write(cuerpo.toString().toByteArray()) } }
        // HttpURLConnection throws when the input stream of an error response is read, so a failed
        // call fails the test instead of returning JSON.
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /** Creates a spreadsheet with these tabs; returns its link. */
    private fun hoja(tabs: List<String>) = pc("POST", "/v4/spreadsheets", JSONObject().put("properties", JSONObject().put("title", "ZENTAFEN"))
        .put("sheets", JSONArray(tabs.map { JSONObject().put("properties", JSONObject().put("title", it)) }))).getString("spreadsheetUrl")

    /**
     * Saves a user name and the sheet link from the Configuración screen; a rejected link is not
     * stored, as the last test checks.
     */
    private fun MainActivity.configurar(enlace: String) {
        pulsar("Configuración"); escribir("Su nombre", "Ana"); escribir("Enlace de la hoja de Google", enlace); pulsar("Guardar")
    }

    @Test
    fun iniciaSesionConGoogleYMuestraElCorreo() {
        val a = arrancarAdmin()
        a.pulsar("Configuración"); a.pulsar("Iniciar sesión con Google")
        assertTrue(hasta { a.muestra("Sesión iniciada como usuario@gmail.example.") })
    }

    @Test
    fun laHojaYElTelefonoIntercambianCambios() {
        // The sheet gets every tab the phone syncs, plus historial and _reinicio.
        val tabs = C.TABLAS + "historial" + "_reinicio"
        val cat = listOf("id", "nombre", "prefijo", "icono", "orden", "borrado", "updated_at", "updated_by")
        val enlace = hoja(tabs)
        val sid = Google.idFrom(enlace)
        // Only header rows are written: categorias gets its full column list, and every other tab
        // gets id, updated_at, updated_by and borrado.
        pc("POST", "/v4/spreadsheets/$sid/values:batchUpdate", JSONObject().put("valueInputOption", "RAW").put("data", JSONArray(tabs.map { t ->
            val cols = when (t) { "categorias" -> cat; "historial" -> C.HIST_COLS; "_reinicio" -> listOf("id", "epoca"); else -> listOf("id", "updated_at", "updated_by", "borrado") }
            JSONObject().put("range", "'$t'!A1").put("values", JSONArray().put(JSONArray(cols)))
        })))
        val a = arrancarAdmin()
        a.configurar(enlace)
        a.s.guardarCategoria("Audio", "AUD")
        a.pulsar("Configuración"); a.pulsar("Sincronizar ahora")
        // The one row sent is the Audio category saved before the sync; nothing is received
        // because the sheet held only headers.
        assertTrue(hasta { a.muestra("Sincronizado: 0 recibidos, 1 enviados.") })
        // The sent row appears in the sheet's categorias values, with its name and prefix side by
        // side.
        assertTrue(pc("GET", "/v4/spreadsheets/$sid/values/categorias").toString().contains("\"Audio\",\"AUD\""))

        // The row follows the categorias column order, with an empty borrado and a current
        // timestamp, so the phone takes it as a live row.
        val fila = listOf("cat-pc", "Iluminación", "LUZ", "generico", "2", "", C.nowIso(), "PC")
        // Appends the row below the existing ones instead of overwriting them.
        pc("POST", "/v4/spreadsheets/$sid/values/categorias!A1:append?valueInputOption=RAW&insertDataOption=INSERT_ROWS",
            JSONObject().put("values", JSONArray().put(JSONArray(fila))))
        a.pulsar("Sincronizar ahora")
        // Succeeds once the PC's row has been pulled into the phone.
        assertTrue(hasta { a.s.get("categorias", "cat-pc")?.get("nombre") == "Iluminación" })
    }

    @Test
    fun unaHojaSinLasPestanasPideSincronizarDesdeLaPc() {
        val a = arrancarAdmin()
        // A sheet created with no tabs at all.
        a.configurar(hoja(emptyList()))
        a.pulsar("Configuración"); a.pulsar("Sincronizar ahora")
        assertTrue(hasta { a.muestra("La hoja aún no tiene las pestañas de ZENTAFEN. Sincronice primero desde la PC.") })
    }

    @Test
    fun supabasePublicaElCatalogoYOtroTelefonoLoRecibe() {
        val a = arrancarAdmin()
        a.pulsar("Configuración"); a.pulsar("Datos del arrendador"); a.escribir("Arrendador", "Cine Renta"); a.pulsar("Guardar"); a.onBackPressed()
        a.pulsar("Sincronizar")
        assertTrue(hasta { a.muestra("Catálogo publicado en Supabase (zentafen_cloud_state · 45 equipos).") })
        // The cloud row is read straight from the Supabase server by its fixed id.
        val fila = StandIns.supabase!!.filas[SupabaseSync.CLOUD_ROW_ID]!!
        assertEquals(45, fila.getJSONObject("payload").getJSONArray("items").length())
        assertEquals("Cine Renta", a.s.cfg()["arrendador"])

        // A second phone in an empty temp folder, synced directly without the activity.
        val otro = Store(Files.createTempDirectory("otro_telefono").toFile())
        val res = SupabaseSync.sincronizar(otro)
        assertTrue(res.msg, res.msg.startsWith("Sincronizado desde Supabase"))
        // Each of the 45 items arrives with a photo.
        assertEquals(45, otro.all("items").count { otro.fotoItem(it) != null })
        // The receiver records the cloud row's timestamp as its own.
        assertEquals(fila.getLong("updated_at"), otro.cloudUpdatedAt)
    }

    @Test
    fun unEnlaceMaloSeRechaza() {
        val a = arrancarAdmin()
        val malo = "https://drive.google.com/drive/folders/1AbCdEfG"
        a.configurar(malo)
        // The message shown on screen is exactly what validarHoja returns for that link.
        assertTrue(a.muestra(Google.validarHoja(malo)!!))
        // The folder link is not saved as the sheet.
        assertEquals("", a.s.sheet)
    }
}
