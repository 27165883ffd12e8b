package mx.zentafen.rentals

// ── Modelos de escaneo ───────────────────────────────────
data class ResEscaneo(val estado: String, val msg: String, val fila: Map<String,String>?)
