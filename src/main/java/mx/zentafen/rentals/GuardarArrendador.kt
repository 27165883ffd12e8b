/*
 * Saves arrendador settings by pairing keys with values and rejects a blank first value. zip keeps
 * only as many pairs as the shorter list.
 */
package mx.zentafen.rentals

internal class GuardarArrendador(private val values: List<String>, private val activity: MainActivity, private val keys: List<String>) : () -> Unit {
    override fun invoke() {
        if (values[0].isBlank()) throw IllegalArgumentException("Escriba el nombre del arrendador.")
        activity.s.guardarCfg(keys.zip(values).toMap())
        activity.sfx.play("guardar")
        activity.say("Datos del arrendador guardados.")
    }
}
