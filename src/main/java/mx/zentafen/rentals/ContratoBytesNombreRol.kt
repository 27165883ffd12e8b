package mx.zentafen.rentals

/** Texto "nombre (rol)" de una parte del contrato. */
private val contratoBytesNombreRol: (Map<String, String>) -> CharSequence = {
    "${it["nombre"]} (${it["rol"]})"
}
