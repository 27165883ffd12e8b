package mx.zentafen.rentals

/** Salida o entrada de una unidad en una renta, desde la pantalla de la unidad. */
object UnidadMovimiento {
    /** Registra el movimiento como un escaneo manual; si se acepta, la unidad queda en estado. */
    fun mov(activity: MainActivity, r: Map<String, String>, uid: String, u: Map<String, String>, tipo: String, estado: String) =
        activity.seguro("registrar la $tipo") {
            val res = activity.s.registrarEscaneo(r["id"]!!, u["serie"] ?: uid, tipo, manual = true)
            activity.s.save()
            activity.sfx.play(if (res.estado == "ok") "escaneo" else "error")
            activity.say(if (res.estado == "ok") "${res.msg} Unidad en estado $estado." else res.msg, res.estado != "ok")
        }
}
