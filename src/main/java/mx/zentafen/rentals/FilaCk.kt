package mx.zentafen.rentals

// --- filas del checklist -----------------------------------------------------
data class FilaCk(
    val itemId: String,
    val folio: String,
    val nombre: String,
    val qty: Int,
    val salida: Int,
    val entrada: Int,
)
