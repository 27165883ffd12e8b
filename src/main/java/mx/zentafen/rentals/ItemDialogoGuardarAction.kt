/*
 * Saves the item dialog. v[0] must name an existing category, and the values in v pair with claves
 * as field data. The item is added when id is null and edited otherwise. Then a pending fotoTmp is
 * copied in as the item's photo, or a photo marked for removal is cleared, and both flags are
 * reset.
 */
package mx.zentafen.rentals

import java.io.File

class ItemDialogoGuardarAction(
    private val activity: MainActivity,
    private val claves: List<String>,
    private val v: List<String>,
    private val id: String?,
) : () -> Unit {
    override fun invoke() {
        with(activity) {
            val catNombres = s.categoriasOrden()
            // Throws with a prompt to choose a category when no category's nombre equals v[0].
            val cat = catNombres.firstOrNull { it["nombre"] == v[0] }
                ?: throw IllegalArgumentException("Elija una categoría.")
            // zip stops at the shorter list, and for a repeated key the later value wins.
            val data = claves.zip(v).toMap()
            val item = if (id == null) s.altaItemCompleto(
                cat["id"]!!,
                data["nombre"]!!,
                data["cantidad"]!!,
                data,
            ) else s.editarItemCompleto(
                id,
                cat["id"]!!,
                data["nombre"]!!,
                data,
            )

            val tmp = fotoTmp
            if (tmp != null && tmp.exists()) {
                val dir = s.carpetaFotos()
                // Keeps the first 19 characters of C.nowIso() with colons and dashes removed, for
                // the file name.
                val stamp = C.nowIso().take(19)
                    .replace(":", "").replace("-", "")
                val final =
                    File(dir, "${item["folio"]}_$stamp.jpg")
                tmp.copyTo(final, overwrite = true)
                s.ponerFotoItem(item["id"]!!, final.name)
            } else if (fotoQuitar && id != null) {
                s.quitarFotoItem(id)
            }

            // Cleared so a later save does not reuse this photo choice.
            fotoTmp = null
            fotoQuitar = false
            sfx.play("guardar")
            say("Artículo ${item["folio"]} guardado en ${cat["nombre"]}.")
        }
    }
}
