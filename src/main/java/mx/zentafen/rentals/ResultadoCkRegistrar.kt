/*
 * Registers a scanned or manual code against a rental, saves, plays a sound and shows the result
 * message.
 */
package mx.zentafen.rentals

internal class ResultadoCkRegistrar(
    private val activity: MainActivity,
    private val rid: String,
    private val codigo: String,
    private val tipo: String,
    private val manual: Boolean,
) : () -> Unit {
    override fun invoke() {
        val res = activity.s.registrarEscaneo(rid, codigo, tipo, manual)
        activity.s.save()
        activity.sfx.play("guardar")
        activity.say(res.msg)
        // Matches on the message text, so changing that wording in registrarEscaneo stops the
        // dialog from opening.
        if ("responsable de recolección" in res.msg) activity.recolectorDialogo(rid)
    }
}
