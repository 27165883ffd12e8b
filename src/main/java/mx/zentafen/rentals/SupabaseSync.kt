/*
 * Keeps a Store in step with one row of a Supabase REST table, sending every request through the
 * replaceable http function. sincronizar picks the direction. It pushes when forced or when the
 * store has pending changes. Otherwise it reads the cloud row and applies it if the row has at
 * least 45 items and is not older than the store's cloudUpdatedAt, and publishes the local catalog
 * in any other case. fetchCloudState and pushCloudState throw on non-2xx replies, and sincronizar
 * turns any exception into a failed ResSupabase.
 */
package mx.zentafen.rentals

import android.content.res.AssetManager
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object SupabaseSync {
    /**
     * Read on each access, so setting the system property later still changes the target.
     */
    val SUPABASE_URL get() = System.getProperty("supabase.url", "https://sync-project.example")
    const val SUPABASE_ANON_KEY = "YOUR_SUPABASE_ANON_KEY"
    const val CLOUD_TABLE = "zentafen_cloud_state"
    const val CLOUD_ROW_ID = "zentafen_shared_db"

    // Inyectable: (method, url, jsonBody, headers) -> (code, bodyText)
    var http: (String, String, ByteArray?, Map<String, String>) -> Pair<Int, String> = { method, url, body, headers ->
        val conn = (URL(url).openConnection() as HttpURLConnection)
        conn.requestMethod = method
        conn.connectTimeout = 15000
        conn.readTimeout = 20000
        headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
        if (body != null) {
            // Output is enabled only when a body is given, so a GET writes nothing.
            conn.doOutput = true
            conn.outputStream.use { it.write(body) }
        }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
        val txt = stream.bufferedReader().use { it.readText() }
        code to txt
    }

    private fun headers(extra: Map<String, String> = emptyMap()): Map<String, String> {
        val h = mutableMapOf(
            "apikey" to SUPABASE_ANON_KEY,
            "Authorization" to "Bearer $SUPABASE_ANON_KEY",
            "Content-Type" to "application/json",
            "Accept" to "application/json"
        )
        // Extra entries go in after the defaults, so they override a default header with the same
        // name.
        h.putAll(extra)
        return h
    }

    fun fetchCloudState(rowId: String = CLOUD_ROW_ID): JSONObject? {
        // PostgREST eq filter on the URL-encoded row id; select limits the returned columns.
        val url = "$SUPABASE_URL/rest/v1/$CLOUD_TABLE?id=eq.${URLEncoder.encode(rowId, "UTF-8")}&select=id,updated_at,payload,updated_by"
        val (code, body) = http("GET", url, null, headers())
        // Only the first 160 characters of the response body go into the message.
        if (code !in 200..299) throw IllegalStateException("Supabase GET HTTP $code: ${body.take(160)}")
        val arr = JSONArray(body)
        // An empty array means no row has that id.
        return if (arr.length() == 0) null else arr.getJSONObject(0)
    }

    fun pushCloudState(s: Store, updatedBy: String = "Admin", rowId: String = CLOUD_ROW_ID): JSONObject {
        val payload = Catalogo45.construirPayloadDesdeStore(s)
        // Uses the payload's own updated_at when present, otherwise the current time.
        val updatedAt = payload.optLong("updated_at", System.currentTimeMillis())
        val req = JSONObject()
            .put("id", rowId).put("updated_at", updatedAt)
            .put("payload", payload).put("updated_by", updatedBy.ifBlank { "Admin" })
        // on_conflict=id together with the merge-duplicates preference makes this POST an upsert
        // on id, and return=representation asks for the stored row back.
        val url = "$SUPABASE_URL/rest/v1/$CLOUD_TABLE?on_conflict=id"
        val (code, body) = http("POST", url, req.toString().toByteArray(),
            headers(mapOf("Prefer" to "resolution=merge-duplicates,return=representation")))
        if (code !in 200..299) throw IllegalStateException("Supabase POST HTTP $code: ${body.take(160)}")
        // A reply that is not a JSON array, or is empty, falls back to the request object, so
        // callers still find an updated_at.
        val arr = try { JSONArray(body) } catch (_: Throwable) { null }
        return if (arr != null && arr.length() > 0) arr.getJSONObject(0) else req
    }

    fun sincronizar(s: Store, assets: AssetManager? = null, forzarPush: Boolean = false): ResSupabase {
        return try {
            // A store holding fewer than 45 items is reseeded before any sync.
            if (s.all("items").size < 45) s.sembrarCatalogo45(assets, true)
            // Local pending changes are pushed without reading the cloud row first.
            if (forzarPush || s.pendientes.isNotEmpty()) {
                val res = pushCloudState(s, s.usuario.ifBlank { "Admin" })
                val upd = res.optLong("updated_at", s.cloudUpdatedAt)
                return ResSupabase(true, "Sincronizado con Supabase (${CLOUD_TABLE} · ${s.all("items").size} equipos).", upd, s.all("items").size)
            }
            val cloud = fetchCloudState(CLOUD_ROW_ID)
            val payload = cloud?.optJSONObject("payload")
            val cloudItems = payload?.optJSONArray("items")?.length() ?: 0
            // Takes the newer of the row and payload timestamps, and a missing row gives 0. For
            // example, row 100 and payload 120 give 120.
            val cloudUpdatedAt = maxOf(cloud?.optLong("updated_at", 0L) ?: 0L, payload?.optLong("updated_at", 0L) ?: 0L)

            // With the store at 100, a cloud row of 45 items at 120 is applied. A row of 44 items,
            // or one at 90, leads to a push instead. Equal timestamps apply the cloud copy.
            if (payload != null && cloudItems >= 45 && cloudUpdatedAt >= s.cloudUpdatedAt) {
                Catalogo45.aplicarPayloadEnStore(s, payload, assets, false)
                // Stored before save so the next sync compares against this timestamp.
                s.cloudUpdatedAt = cloudUpdatedAt
                s.save()
                ResSupabase(true, "Sincronizado desde Supabase (${CLOUD_TABLE} · $cloudItems equipos).", cloudUpdatedAt, cloudItems)
            } else {
                val res = pushCloudState(s, s.usuario.ifBlank { "Admin" })
                val upd = res.optLong("updated_at", s.cloudUpdatedAt)
                ResSupabase(true, "Catálogo publicado en Supabase (${CLOUD_TABLE} · ${s.all("items").size} equipos).", upd, s.all("items").size)
            }
        } catch (e: Exception) {
            // Uses the exception's class name when it has no message.
            ResSupabase(false, "Error Supabase: ${e.message ?: e.javaClass.simpleName}")
        }
    }
}
