package mx.zentafen.rentals

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Conector mínimo con google: leer la hoja, escribir celdas puntuales, añadir filas, asegurar pestañas y manejar
 * carpetas y archivos de Drive (multipart).
 */
class Google(private val token: String) {

    var llamadas = 0
    /**
     * Replacing this skips red, including its Authorization header and timeouts.
     */
    var http: (String, String, ByteArray?, String) -> Pair<Int, String> = { m, u, bs, t -> red(m, u, bs, t) }
    var onWait: (String) -> Unit = {}
    /**
     * The argument is in seconds.
     */
    var dormir: (Long) -> Unit = { Thread.sleep(it * 1000) }

    // Reintentos acotados con espera creciente ante rate-limit (429) o fallos transitorios (5xx).
    fun call(method: String, url: String, body: ByteArray? = null, ctype: String = "application/json; charset=utf-8"): JSONObject {
        var intento = 0
        var code: Int
        var txt: String
        while (true) {
            // This counts every attempt, including retries and network failures.
            llamadas++                                                   // cada intento, incluido el primero
            var res: Pair<Int, String>
            try {
                res = http(method, url, body, ctype)
            } catch (e: IOException) {                                   // de red: se reintenta como un 599
                // A network failure on the last allowed attempt is rethrown as the original
                // IOException, so mensaje reports it as lost connection rather than as a 599.
                if (intento >= ESPERAS.size) throw e
                res = Pair(599, "")
            }
            code = res.first
            txt = res.second
            // Only 429 and 5xx are retried. Any other code ends the loop at once, and a non-2xx
            // code such as a 3xx or 4xx is then thrown as GError.
            if (code != 429 && code < 500) break                         // ok o error definitivo (400, 403…): al tiro
            if (intento >= ESPERAS.size) break                           // se agotaron los reintentos
            // ESPERAS has six entries, so there are at most seven attempts and 2+4+8+16+32+60 =
            // 122 s of waiting before giving up.
            val espera = ESPERAS[intento]
            onWait("Esperando a Google... (límite de solicitudes por minuto; reintento en $espera s)")
            dormir(espera)
            intento++
        }
        if (code !in 200..299) throw GError(code, "HTTP $code")
        // An empty body, as on a 204, becomes an empty object.
        return if (txt.isBlank()) JSONObject() else JSONObject(txt)
    }

    private fun red(method: String, url: String, body: ByteArray?, ctype: String): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 15000
        c.readTimeout = 60000
        c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", ctype)
            c.outputStream.use { it.write(body) }
        }
        val code = c.responseCode
        // errorStream may be null, in which case the body is "".
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        val txt = stream?.bufferedReader()?.use { it.readText() } ?: ""
        return Pair(code, txt)
    }

    private fun json(method: String, url: String, o: JSONObject): JSONObject = call(method, url, o.toString().toByteArray())

    /**
     * Lee todo de la hoja. Devuelve pestaña → (encabezados, filas como mapa columna→valor con "_row"). Solo las que
     * existen. Las filas llevan el número de renglón para escribir celdas puntuales.
     */
    fun leer(sid: String, tabs: List<String>): Map<String, Pair<List<String>, List<Map<String, String>>>> {
        val meta = call("GET", "${SHEETS}$sid?fields=sheets.properties.title")
        val presentes = (meta.optJSONArray("sheets") ?: JSONArray()).let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it).getJSONObject("properties").optString("title") }.toSet()
        }
        val ex = tabs.filter { it in presentes }
        if (ex.isEmpty()) return emptyMap()
        // Tab names are wrapped in single quotes for A1 notation, so names with spaces work, and
        // are then URL-encoded.
        val ranges = ex.joinToString("&") { "ranges=${q("'$it'")}" }
        val br = call("GET", "${SHEETS}$sid/values:batchGet?$ranges&valueRenderOption=FORMATTED_VALUE")
        val out = mutableMapOf<String, Pair<List<String>, List<Map<String, String>>>>()
        val arr = br.optJSONArray("valueRanges") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val vals = arr.getJSONObject(i).optJSONArray("values") ?: JSONArray()
            // valueRanges come back in the order requested, so index i matches ex[i].
            if (vals.length() == 0) { out[ex[i]] = Pair(emptyList(), emptyList()); continue }
            val head = vals.getJSONArray(0).let { h -> (0 until h.length()).map { h.optString(it).trim() } }
            val rows = mutableListOf<Map<String, String>>()
            for (r in 1 until vals.length()) {
                val vrow = vals.getJSONArray(r)
                val m = mutableMapOf<String, String>()
                // Columns with a blank header are ignored, and a short row gives "" for the
                // missing cells. If two headers repeat a name, the later column wins.
                head.forEachIndexed { idx, name -> if (name.isNotEmpty()) m[name] = vrow.optString(idx, "") }
                val hasId = !m["id"].isNullOrBlank()
                // Rows without an id are dropped, except in "_reinicio", where a row without an id
                // is kept only if it has an "epoca".
                if (!hasId && ex[i] != "_reinicio") continue
                if (!hasId && m["epoca"].isNullOrBlank()) continue          // renglón de reinicio sin época
                // Row 0 of the values is the header, taken as sheet row 1, so data index r is
                // sheet row r+1. For example, r=1 is row 2.
                m["_row"] = (r + 1).toString()                       // número de renglón real en la hoja
                rows += m
            }
            out[ex[i]] = Pair(head, rows)
        }
        return out
    }

    /** Lee rangos arbitrarios como texto crudo, sin mapeo a encabezados. Una salida por rango, en orden. */
    fun leerRangos(sid: String, rangos: List<String>): List<List<List<String>>> {
        if (rangos.isEmpty()) return emptyList()
        val ranges = rangos.joinToString("&") { "ranges=${q(it)}" }
        val br = call("GET", "${SHEETS}$sid/values:batchGet?$ranges")
        val arr = br.optJSONArray("valueRanges") ?: JSONArray()
        // Ranges missing from the response become empty lists, so the output always has one entry
        // per requested range.
        return rangos.indices.map { i ->
            val vals = if (i < arr.length()) arr.getJSONObject(i).optJSONArray("values") ?: JSONArray() else JSONArray()
            (0 until vals.length()).map { r ->
                val vrow = vals.getJSONArray(r)
                (0 until vrow.length()).map { vrow.optString(it) }
            }
        }
    }

    /** Crea la pestaña si no existe (no toca las existentes). */
    fun asegurarPestana(sid: String, tab: String) {
        val meta = call("GET", "${SHEETS}$sid?fields=sheets.properties.title")
        val arr = meta.optJSONArray("sheets") ?: JSONArray()
        val existe = (0 until arr.length()).any { arr.getJSONObject(it).getJSONObject("properties").optString("title") == tab }
        if (existe) return
        val body = JSONObject().put("requests", JSONArray().put(JSONObject().put("addSheet", JSONObject().put("properties", JSONObject().put("title", tab)))))
        json("POST", "${SHEETS}$sid:batchUpdate", body)
    }

    /** Celdas puntuales: lista de {range:"'Pestaña'!F7", values:[[x]]}. */
    fun escribir(sid: String, data: JSONArray) {
        // RAW stores the values as given, without parsing them as formulas or dates. An empty list
        // sends no request.
        if (data.length() > 0) json("POST", "${SHEETS}$sid/values:batchUpdate", JSONObject().put("valueInputOption", "RAW").put("data", data))
    }

    fun agregar(sid: String, tab: String, rows: List<List<String>>) {
        if (rows.isEmpty()) return
        val range = q("'$tab'!A1").replace("+", "%20")
        // INSERT_ROWS inserts new rows after the table found from A1 instead of overwriting the
        // cells below it.
        json("POST", "${SHEETS}$sid/values/$range:append?valueInputOption=RAW&insertDataOption=INSERT_ROWS",
            JSONObject().put("values", JSONArray(rows.map { JSONArray(it) })))
    }

    /** Correo de la cuenta de google con la que inició sesión, o vacío si la API no responde. */
    fun email(): String = try {
        // Any failure, including an expired session, yields "".
        call("GET", "$API/oauth2/v3/userinfo").optString("email")
    } catch (e: Exception) { "" }

    /** Sube un archivo a una carpeta de Drive (multipart). Devuelve el id. */
    fun subir(archivo: java.io.File, padre: String, mime: String = "image/jpeg"): String {
        // A fresh id in the boundary makes it unlikely that the boundary text appears inside the
        // file bytes.
        val b = "frontera${C.newId()}"
        val meta = JSONObject().put("name", archivo.name).put("parents", JSONArray().put(padre)).toString()
        // The metadata part must come before the media part, and the closing delimiter ends with
        // "--". The whole file is held in memory.
        val cuerpo = ("--$b\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n$meta\r\n" +
            "--$b\r\nContent-Type: $mime\r\n\r\n").toByteArray() + archivo.readBytes() + "\r\n--$b--".toByteArray()
        val resp = call("POST", "$API/upload/drive/v3/files?uploadType=multipart&fields=id",
            cuerpo, "multipart/related; boundary=$b")
        return resp.optString("id")
    }

    /** Busca una subcarpeta por nombre (bajo padre, si se da) y, si no existe, la crea. Devuelve su id. */
    fun carpeta(nombre: String, padre: String?): String {
        // Single quotes are backslash-escaped, as Drive query strings require.
        val qEsc = nombre.replace("'", "\\'")
        val ext = if (padre != null) " and '$padre' in parents" else ""
        val q = "name = '$qEsc' and mimeType = 'application/vnd.google-apps.folder' and trashed = false$ext"
        val ya = call("GET", "$API/drive/v3/files?q=${q(q)}&fields=files(id)").optJSONArray("files")
        // If several folders share the name, the first one returned is used.
        if (ya != null && ya.length() > 0) return ya.getJSONObject(0).getString("id")
        val meta = JSONObject().put("name", nombre).put("mimeType", "application/vnd.google-apps.folder")
        if (padre != null) meta.put("parents", JSONArray().put(padre))
        return json("POST", "$API/drive/v3/files?fields=id", meta).getString("id")
    }

    /** Descarga el contenido de un archivo de Drive (GET alt=media). */
    fun bajar(id: String): ByteArray {
        // This bypasses call, so there are no retries, llamadas is not counted and the http
        // override is not used.
        val c = URL("$API/drive/v3/files/$id?alt=media").openConnection() as HttpURLConnection
        c.connectTimeout = 15000
        c.readTimeout = 60000
        c.setRequestProperty("Authorization", "Bearer $token")
        if (c.responseCode !in 200..299) throw GError(c.responseCode, "HTTP ${c.responseCode}")
        return c.inputStream.use { it.readBytes() }
    }

    companion object {
        /** Traduce el fallo a un mensaje que guía al usuario (sesión, permisos, reintento) sin términos técnicos. */
        fun mensaje(e: Exception): String = when {
            e is GError -> when (e.code) {
                401 -> "La sesión de Google venció. Vuelva a iniciar sesión en Configuración."
                429 -> "Google limitó temporalmente las solicitudes (límite por minuto). Sus datos quedan guardados en el teléfono; intente de nuevo en un minuto."
                404 -> "No se encontró la hoja. Revise el enlace en Configuración."
                403 -> "Google negó el permiso. Revise que la hoja esté compartida con su cuenta y que aceptó los permisos."
                in 500..Int.MAX_VALUE -> "Google no está disponible en este momento (código ${e.code}). Sus datos quedan guardados en el teléfono; intente más tarde."
                else -> "Google respondió con el código ${e.code}. Intente más tarde."
            }
            e is IOException -> "Sin conexión con Google. Sus cambios quedan guardados en el teléfono y se enviarán en la próxima sincronización."
            else -> "No se pudo sincronizar (${e.javaClass.simpleName}: ${e.message ?: "sin detalle"}). Sus cambios quedan guardados en el teléfono."
        }

        fun q(s: String): String = java.net.URLEncoder.encode(s, "UTF-8")
        /**
         * Bijective base 26 from 1: 1→A, 26→Z, 27→AA. For 28: x=27 gives B and leaves x=1, then
         * x=0 gives A, so the result is "AB". Zero or a negative number gives "".
         */
        fun colLetter(n: Int): String { var x = n; var s = ""; while (x > 0) { x--; s = ('A' + (x % 26)) + s; x /= 26 }; return s }
        /** Revisa el enlace antes de llamar a Google: un enlace de carpeta de Drive (o cualquier cosa sin 20+
         *  caracteres de id) recibe un mensaje que explica el error. Devuelve null si el enlace sirve, o el mensaje a
         *  mostrar. */
        fun validarHoja(link: String): String? {
            val l = link.trim()
            // An empty link counts as valid here.
            if (l.isEmpty() || idFrom(l).isNotEmpty()) return null
            return if (l.contains("drive.google.com"))
                "Ese enlace es de una carpeta de Drive. Aquí debe pegar el enlace de la hoja de Google (https://docs.google.com/spreadsheets/d/...)."
            else "El enlace de la hoja de Google no es válido. Copie la dirección completa de la hoja (https://docs.google.com/spreadsheets/d/...)."
        }
        const val SCOPE_SHEETS = "https://www.googleapis.com/auth/spreadsheets"
        const val SCOPE_DRIVE = "https://www.googleapis.com/auth/drive.file"
        val SHEETS get() = System.getProperty("google.sheets", "https://sheets.googleapis.com") + "/v4/spreadsheets/"
        val API get() = System.getProperty("google.api", "https://www.googleapis.com")
        const val FOTOS_TAB = "fotos_datos"
        val FOTOS_HEAD = listOf("archivo", "parte", "partes", "datos")
        const val FOTO_TROZO = 45000
        // Espera en segundos entre reintentos ante rate-limit o fallos 5xx.
        val ESPERAS = longArrayOf(2, 4, 8, 16, 32, 60)

        /** Extrae el id de una URL de google sheets, o el string si ya es un id. */
        fun idFrom(link: String): String {
            val l = link.trim()
            // A spreadsheet URL path is tried first. Otherwise the whole trimmed text must itself
            // be a 20+ character id, or "" is returned.
            Regex("""/spreadsheets/d/([A-Za-z0-9_-]{20,})""").find(l)?.let { return it.groupValues[1] }
            return if (Regex("""^[A-Za-z0-9_-]{20,}$""").matches(l)) l else ""
        }
    }
}
