/*
 * Starts the stand-ins for the outside world that the app talks to over HTTP: ServidorGoogle
 * (Google Sheets, Drive and userinfo) and ServidorSupabase (Supabase's REST API), and points the
 * app at them through the system properties that Google.kt and SupabaseSync.kt read where their
 * hosts stand: google.sheets, google.api and supabase.url.
 */
package mx.zentafen.rentals.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

object StandIns {
    var google: ServidorGoogle? = null
        private set
    var supabase: ServidorSupabase? = null
        private set

    /** Starts both servers afresh (empty) on free ports and sets the properties; call it before the app starts. */
    @Synchronized
    fun iniciar() {
        detener()
        val g = ServidorGoogle()
        val s = ServidorSupabase()
        val urlGoogle = g.iniciar()
        System.setProperty("google.sheets", urlGoogle)
        System.setProperty("google.api", urlGoogle)
        System.setProperty("supabase.url", s.iniciar())
        google = g
        supabase = s
    }

    /** Stops both servers. The properties stay set, so a late call fails here instead of reaching the real hosts. */
    @Synchronized
    fun detener() {
        google?.detener()
        supabase?.detener()
        google = null
        supabase = null
    }
}

/** An HTTP server on 127.0.0.1 that hands every request to atender; both stand-ins are one. */
abstract class ServidorLocal {
    private var server: HttpServer? = null

    protected abstract fun atender(ex: HttpExchange)

    /** Starts on a free port and returns the base URL, e.g. http://127.0.0.1:PORT. */
    fun iniciar(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { atender(it) }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun detener() { server?.stop(0); server = null }
}
