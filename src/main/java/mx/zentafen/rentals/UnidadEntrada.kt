/*
 * Records a unit's "entrada" movement for a rental via UnidadMovimiento.mov, passing "Disponible"
 * as the state argument.
 */
package mx.zentafen.rentals

internal class UnidadEntrada(
    private val activity: MainActivity,
    private val r: Map<String, String>,
    private val uid: String,
    private val u: Map<String, String>,
) : () -> Unit {
    override fun invoke() = UnidadMovimiento.mov(activity, r, uid, u, "entrada", "Disponible")
}
