/*
 * Builds the view of the scanned unit, passing the optional rental id; u must contain "id".
 */
package mx.zentafen.rentals

import android.view.View

/** Abre la unidad escaneada. */
class EscanearUnidadView(
    private val activity: MainActivity,
    private val u: Map<String, String>,
    private val rentaId: String?,
) : () -> View {
    override fun invoke(): View = activity.unidad(u["id"]!!, rentaId)
}
