/*
 * Holds checklist rows with counts out and back, plus extra, unreturned and damaged entries.
 */
package mx.zentafen.rentals

data class Checklist(
    val filas: List<FilaCk>,
    val total: Int,
    val salida: Int,
    val entrada: Int,
    val extras: List<Map<String, String>>,
    val noDevueltas: List<Map<String, String>>,
    val danos: List<Map<String, String>>,
    val nSal: Int = 0,
) {
    val salidaCompleta: Boolean get() = total > 0 && salida >= total
    /**
     * Return is checked against the smaller of salida and total, and also needs nSal above zero
     * and no unreturned items.
     */
    val entradaCompleta: Boolean
        get() = total > 0 && nSal > 0 && noDevueltas.isEmpty() &&
            entrada >= minOf(salida, total)
}
