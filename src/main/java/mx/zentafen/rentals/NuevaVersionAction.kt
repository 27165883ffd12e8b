/*
 * Creates a new version through the one-argument nuevaVersion inside seguro, then plays the save
 * sound and announces the assigned number.
 */
package mx.zentafen.rentals

internal class NuevaVersionAction(private val activity: MainActivity, private val id: String) : () -> Unit {
    override fun invoke() {
        activity.seguro("crear la versión") {
            val v = activity.s.nuevaVersion(id)
            activity.sfx.play("guardar")
            activity.say("Versión V" + v["num"] + " creada.")
        }
    }
}
