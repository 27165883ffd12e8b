/*
 * Defers the checklist view: each call asks MainActivity.checklist for this id with "salida".
 */
package mx.zentafen.rentals

import android.view.View

internal class RentaChecklistSalida(private val activity: MainActivity, private val id: String) : () -> View {
    override fun invoke(): View = activity.checklist(id, "salida")
}
