/*
 * Builds one summary line shaped "folio  carga a devolucion"; an absent key prints as null.
 */
package mx.zentafen.rentals

internal object CrewResumenFila : (Map<String, String>) -> CharSequence {
    override fun invoke(renta: Map<String, String>): CharSequence =
        (renta["folio"] + "  " + renta["carga"] + " a " + renta["devolucion"])
}
