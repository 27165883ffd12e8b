/*
 * Calls editarDatosPaqueteDialogo with the stored pid and nothing else.
 */
package mx.zentafen.rentals

class PaqueteEditarAction(
    private val activity: MainActivity,
    private val pid: String,
) : () -> Unit {
    override fun invoke() {
        with(activity) { editarDatosPaqueteDialogo(pid) }
    }
}
