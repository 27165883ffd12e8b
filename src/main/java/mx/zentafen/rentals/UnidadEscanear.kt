/*
 * Starts scanning for this rental; a missing id passes null to escanear.
 */
package mx.zentafen.rentals

internal class UnidadEscanear(private val activity: MainActivity, private val r: Map<String, String>) : () -> Unit {
    override fun invoke() = activity.escanear(r["id"])
}
