/*
 * Checks an admin user name and password against a key read from a text file, then records the
 * login in a Store and in private SharedPreferences. validar calls leerClaveConfigurada on every
 * attempt, so the file is read again each time. iniciarSesion writes session data only after
 * validation passes, and sesionActiva and cerrarSesion read and clear the logged_in flag.
 */
package mx.zentafen.rentals

import android.content.Context
import java.io.File

object AutenticacionAdmin {
    const val PREFS_NAME = "zentafen_admin_auth_v10"
    const val USUARIO = "Admin"
    const val CORREO = "contacto@empresa.example"
    const val CORREO_FACTURACION = "facturacion@empresa.example"
    const val WEB = "empresa.example"
    private const val CLAVE_ADMIN_DEFAULT = "CLAVE_ADMIN_PLACEHOLDER"

    /**
     * Returns the trimmed text after the first colon on the first line that contains "Contraseña".
     * A missing file, no matching line, an empty value or a read error all fall back to
     * CLAVE_ADMIN_DEFAULT.
     */
    fun leerClaveConfigurada(): String = runCatching {
        val archivo = File("/workspace/zentafen_app_web/ACCESOS_ADMIN_ZENTAFEN.txt")
        if (!archivo.exists()) return CLAVE_ADMIN_DEFAULT
        archivo.readLines(Charsets.UTF_8)
            .firstNotNullOfOrNull { linea ->
                val partes = linea.split(":", limit = 2)
                val quienEsAdmin = linea.contains("Contraseña")
                if (partes.size == 2 && quienEsAdmin) partes[1].trim().takeIf { it.isNotEmpty() } else null
            }
    }.getOrNull() ?: CLAVE_ADMIN_DEFAULT

    fun validar(usuario: String, password: String): Boolean {
        val u = usuario.trim().lowercase()
        val p = password.trim()
        // Three user names are accepted, trimmed and compared without case. The password is only
        // trimmed, so its case must match.
        val usuarioAdmin = u == "admin" || u == CORREO.lowercase() || u == CORREO_FACTURACION.lowercase()
        return usuarioAdmin && p == leerClaveConfigurada()
    }

    fun iniciarSesion(ctx: Context?, s: Store?, usuario: String, password: String): Boolean {
        if (!validar(usuario, password)) return false
        // The Store is changed under its own lock. A null Store or Context is skipped and true is
        // still returned.
        s?.let { synchronized(it) { it.usuario = USUARIO; it.save() } }
        ctx?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putBoolean("logged_in", true)
            ?.putString("username", USUARIO)
            ?.putString("email", CORREO)
            ?.putLong("login_at", System.currentTimeMillis())
            ?.apply()
        return true
    }

    fun sesionActiva(ctx: Context?): Boolean {
        if (ctx == null) return false
        val p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return p.getBoolean("logged_in", false)
    }

    fun cerrarSesion(ctx: Context?) {
        // Only logged_in is reset, so username, email and login_at stay stored.
        ctx?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.edit()?.putBoolean("logged_in", false)?.apply()
    }
}
