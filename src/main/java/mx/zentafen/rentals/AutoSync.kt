/*
 * Schedules Google sheet syncs of a Store on the main-thread Handler, runs each sync on a new
 * background thread and reports status through the al callback. Saves go through alGuardar, which
 * debounces via programar. programar replaces any pending run and, unless forced, keeps runs at
 * least MIN after the last finished one. When a sync ends, the main looper clears corriendo,
 * stamps ultima and schedules the next run: PERIODO after success, or a growing delay from
 * REINTENTOS after failure. texto and tipo hold the last status sent to al.
 */
package mx.zentafen.rentals

import android.os.Handler
import android.os.Looper
import java.time.LocalTime
import kotlin.math.max

/** Programa, ejecuta y reintenta sincronizaciones en un único hilo lógico. */
class AutoSync(
    private val s: Store,
    private val token: ((String?) -> Unit) -> Unit,
    private val al: (String, String, Sync.Res?) -> Unit
) {
    companion object {
        const val ESPERA = 4000L                  // periodo de gracia para agrupar cambios cercanos
        const val MIN = 20000L                    // separación mínima entre operaciones no forzadas
        const val PERIODO = 5 * 60_000L           // intervalo tras una sincronización correcta
        // Segundos de espera tras cada fallo consecutivo.
        val REINTENTOS = longArrayOf(30L, 60L, 120L, 300L)
    }

    var texto = ""
    var tipo = "ok"
    var pausado = false

    @Volatile var corriendo = false
        private set
    @Volatile private var trabajador: Thread? = null

    private val handler = Handler(Looper.getMainLooper())
    private var ultima = 0L
    private var fallos = 0
    private val tarea = Runnable { correr() }

    /** Agenda una sola operación dentro del periodo de gracia tras guardar cambios. */
    fun alGuardar() {
        // Saves made from the sync thread itself are ignored, so writes done inside Sync.run do
        // not queue another sync.
        if (Thread.currentThread() === trabajador) return
        handler.post { programar(ESPERA) }
    }

    /** Reemplaza cualquier operación pendiente; sin forzar, respeta la separación mínima MIN
     *  desde la última operación. */
    fun programar(ms: Long, forzar: Boolean = false) {
        // Example: if the last sync ended 5 s ago, ms=4000 gives max(4000, 20000−5000)=15000 ms.
        // With ultima still 0, the second term is negative and ms is used.
        val demora = if (forzar) ms else max(ms, ultima + MIN - System.currentTimeMillis())
        handler.removeCallbacks(tarea)
        handler.postDelayed(tarea, demora.coerceAtLeast(0L))
    }

    fun ahora() = programar(0L, forzar = true)

    /** Cancela el siguiente ciclo; una operación ya iniciada puede terminar. */
    fun detener() {
        handler.removeCallbacks(tarea)
        // While pausado is true, correr returns at once with fin(null).
        pausado = true
    }

    private fun estado(text: String, kind: String, result: Sync.Res? = null) {
        texto = text
        tipo = kind
        al(text, kind, result)
    }

    fun correr(progreso: (Int, Int, String) -> Unit = { _, _, _ -> }, fin: (Sync.Res?) -> Unit = {}) {
        // A paused or busy instance skips without calling estado, so the shown status stays
        // unchanged.
        if (pausado || corriendo) { fin(null); return }
        val hoja = Google.idFrom(s.sheet)
        val prefijo = if (s.pendientes.isNotEmpty()) "Cambios guardados en este teléfono. " else ""
        if (hoja.isEmpty()) {
            estado(prefijo + "Sin configurar: escriba el enlace de la hoja de Google en Configuración.", "config")
            fin(null); return
        }
        // This is set before asking for the token, so calls made during sign-in are rejected. It
        // is cleared again if no token arrives.
        corriendo = true
        token { tok ->
            if (tok == null) {
                corriendo = false
                estado(prefijo + "Sin sesión de Google: pulse Sincronizar para iniciar sesión.", "config")
                fin(null); return@token
            }
            estado("Sincronizando...", "sync")
            Thread {
                // Recorded so that alGuardar can recognise calls coming from this thread.
                trabajador = Thread.currentThread()
                var resultado: Sync.Res? = null
                try { resultado = Sync.run(s, Google(tok), hoja, progreso) }
                catch (e: Exception) { Sync.ultimoError = e }
                handler.post {
                    // ultima is stamped on success and failure alike, and it is the base for the
                    // MIN spacing in programar.
                    corriendo = false; trabajador = null; ultima = System.currentTimeMillis()
                    val result = resultado
                    if (result?.ok == true) {
                        fallos = 0
                        // LocalTime text such as 14:07:33.123 becomes "14:07".
                        val hora = LocalTime.now().toString().take(5)
                        estado("Sincronizado $hora", "ok", result)
                        programar(PERIODO, true)
                    } else {
                        fallos++
                        val espera = REINTENTOS[(fallos - 1).coerceAtMost(REINTENTOS.size - 1)]
                        val e = Sync.ultimoError
                        // Only 4xx GErrors other than 429 show as "error". Network errors, 5xx,
                        // 429 and other exceptions show as "offline". Both cases retry with the
                        // same delay.
                        if (e is GError && e.code in 400..499 && e.code != 429) {
                            val mensaje = result?.msg ?: Google.mensaje(e)
                            estado("Sincronización fallida: $mensaje", "error", result)
                        } else estado("Pendiente sin conexión; se reintentará en $espera s", "offline", result)
                        programar(espera * 1000L, true)
                    }
                    fin(result)
                }
            }.start()
        }
    }
}
