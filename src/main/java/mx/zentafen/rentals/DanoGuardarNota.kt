/*
 * Stores the trimmed first dialog value as the note for scan escId, passing null for the photo
 * argument, then saves, plays a sound and confirms.
 */
package mx.zentafen.rentals

internal class DanoGuardarNota(private val activity: MainActivity, private val escId: String, private val v: List<String>) : () -> Unit {
    override fun invoke() {
        activity.s.ponerFotoEscaneo(escId, null, v[0].trim())
        activity.s.save()
        activity.sfx.play("guardar")
        activity.say("Nota de desperfecto guardada.")
    }
}
