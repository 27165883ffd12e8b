/*
 * Turns one package line into a summary row of the form "- qty x folio name", looking up the item
 * named by "ref"; if the item or its folio is absent, the ref itself is shown and the name is left
 * empty.
 */
package mx.zentafen.rentals

internal class ListaPaquetesResumenLineas(
    private val activity: MainActivity
) : (Map<String, String>) -> CharSequence {
    override fun invoke(l: Map<String, String>): CharSequence {
        val equipo = activity.s.get("items", l["ref"])
        return "- ${l["qty"]} x ${equipo?.get("folio") ?: l["ref"]} ${equipo?.get("nombre") ?: ""}"
    }
}
