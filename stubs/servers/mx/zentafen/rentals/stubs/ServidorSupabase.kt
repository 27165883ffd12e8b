/*
 * Stand-in for Supabase's REST API (PostgREST) as SupabaseSync.kt calls it: the one table
 * zentafen_cloud_state (id text primary key, updated_at bigint, payload jsonb, updated_by text),
 * kept in memory by a small working HTTP server on 127.0.0.1. It serves GET with eq. filters and
 * select=, and POST inserts and upserts (on_conflict=id, Prefer: resolution=merge-duplicates,
 * return=representation). Every call needs an apikey header, as Supabase does.
 */
package mx.zentafen.rentals.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder

class ServidorSupabase : ServidorLocal() {
    /** The rows of zentafen_cloud_state, by id. */
    val filas = LinkedHashMap<String, JSONObject>()
    private val columnas = listOf("id", "updated_at", "payload", "updated_by")

    private class Fallo(val code: Int, val pgCode: String, msg: String) : Exception(msg)

    @Synchronized
    override fun atender(ex: HttpExchange) {
        val (code, cuerpo) = try {
            if (ex.requestHeaders.getFirst("apikey").isNullOrBlank()) throw Fallo(401, "", "No API key found in request")
            val tabla = ex.requestURI.path.removePrefix("/rest/v1/")
            if (tabla != "zentafen_cloud_state") throw Fallo(404, "PGRST205", "Could not find the table 'public.$tabla' in the schema cache")
            val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            when (ex.requestMethod) {
                "GET" -> 200 to leer(q).toString()
                "POST" -> guardar(q, ex.requestHeaders.getFirst("Prefer").orEmpty(), String(ex.requestBody.readBytes()))
                else -> throw Fallo(405, "", "Method ${ex.requestMethod} is not served here")
            }
        } catch (e: Fallo) { e.code to JSONObject().put("code", e.pgCode).put("message", e.message).toString() }
        catch (e: org.json.JSONException) { 400 to JSONObject().put("code", "PGRST102").put("message", "Empty or invalid json").toString() }
        val bytes = cuerpo.toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun columna(c: String) = c.also { if (it !in columnas) throw Fallo(400, "42703", "column zentafen_cloud_state.$it does not exist") }

    private fun leer(q: Map<String, String>): JSONArray {
        val sel = q["select"]?.takeIf { it.isNotBlank() && it != "*" }?.split(',')?.map { columna(it.trim()) } ?: columnas
        // Every other parameter is a filter; only eq. is served.
        val filtros = (q - "select").map { (c, v) ->
            if (!v.startsWith("eq.")) throw Fallo(400, "PGRST100", "Only eq. filters are served here: $c=$v")
            columna(c) to v.removePrefix("eq.")
        }
        return JSONArray(filas.values.filter { f -> filtros.all { (c, v) -> f.opt(c)?.toString() == v } }.map { f ->
            JSONObject().apply { sel.forEach { put(it, f.opt(it) ?: JSONObject.NULL) } }
        })
    }

    private fun guardar(q: Map<String, String>, prefer: String, cuerpo: String): Pair<Int, String> {
        val conflicto = q["on_conflict"] ?: "id"
        if (conflicto != "id") throw Fallo(400, "42P10", "there is no unique or exclusion constraint matching the ON CONFLICT specification")
        val nuevas = cuerpo.trim().let { if (it.startsWith("[")) JSONArray(it) else JSONArray().put(JSONObject(it)) }
        val guardadas = (0 until nuevas.length()).mapNotNull { i ->
            val n = nuevas.getJSONObject(i)
            n.keys().forEach { if (it !in columnas) throw Fallo(400, "PGRST204", "Could not find the '$it' column of 'zentafen_cloud_state' in the schema cache") }
            val id = n.optString("id").takeIf { n.has("id") && !n.isNull("id") }
                ?: throw Fallo(400, "23502", "null value in column \"id\" of relation \"zentafen_cloud_state\" violates not-null constraint")
            val vieja = filas[id]
            when {
                vieja == null -> JSONObject().also { f -> columnas.forEach { f.put(it, n.opt(it) ?: JSONObject.NULL) }; filas[id] = f }
                "resolution=merge-duplicates" in prefer -> vieja.also { f -> n.keys().forEach { f.put(it, n.get(it)) } }
                "resolution=ignore-duplicates" in prefer -> null
                else -> throw Fallo(409, "23505", "duplicate key value violates unique constraint \"zentafen_cloud_state_pkey\"")
            }
        }
        return 201 to if ("return=representation" in prefer) JSONArray(guardadas.map { JSONObject(it.toString()) }).toString() else ""
    }
}
