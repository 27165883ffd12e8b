/*
 * Records a unit's "salida" movement via UnidadMovimiento.mov, passing "Fuera" as the state
 * argument.
 */
package mx.zentafen.rentals

internal class UnidadSalida(
    private val activity: MainActivity,
    private val r: Map<String, String>,
    private val uid: String,
    private val u: Map<String, String>,
) : () -> Unit {
    override fun invoke() = UnidadMovimiento.mov(activity, r, uid, u, "salida", "Fuera")
}
