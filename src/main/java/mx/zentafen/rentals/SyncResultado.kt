/*
 * Finishes a sync: unless the activity is already open, it fills the bar and opens it after 300 ms
 * on success, or after 2200 ms with a note built from auto.texto.
 */
package mx.zentafen.rentals

internal class SyncResultado(
    private val activity: MainActivity,
    private val cb: (Int, String, String?) -> Unit
) : (Sync.Res?) -> Unit {
    override fun invoke(res: Sync.Res?) {
        if (activity.abierta) return
        // A null result counts as a failure, so the longer delay gives time to read the note.
        if (res?.ok == true) {
            cb(100, "Listo", null)
            activity.root.postDelayed({ activity.abrir() }, 300)
        } else {
            cb(100, "Listo", "${activity.auto.texto}. Se abre con los datos de este teléfono.")
            activity.root.postDelayed({ activity.abrir() }, 2200)
        }
    }
}
