/*
 * Starts the stand-ins for the outside world that the app talks to over HTTP: ServidorGoogle
 * (Google Sheets, Drive and userinfo) and ServidorSupabase (Supabase's REST API), and points the
 * app at them through the system properties that Google.kt and SupabaseSync.kt read where their
 * hosts stand: google.sheets, google.api and supabase.url.
 */
package mx.zentafen.rentals.stubs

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
