/*
 * Renders one stored contract version as a PDF, titled with the "num" entry of the version map.
 */
package mx.zentafen.rentals

internal class ContratoVersionAction(private val activity: MainActivity, private val v: Map<String, String>, private val id: String) : () -> Unit {
    override fun invoke() {
        activity.pdf("el contrato V" + v["num"]) { it.contratoVersion(id, v) }
    }
}
