package mx.zentafen.rentals

// Cierra el diálogo abierto y pide la foto del desperfecto del equipo escaneado.
internal class DanoFotoAccion(private val activity: MainActivity, private val escId: String, private val e: Map<String, String>) : () -> Unit {
    override fun invoke() {
        // Removes the top child of root, so the open dialog must be the last view added.
        activity.root.removeViewAt(activity.root.childCount - 1)
        activity.elegirFoto("dano:" + escId, "Foto del desperfecto " + e["serie"].toString())
    }
}
