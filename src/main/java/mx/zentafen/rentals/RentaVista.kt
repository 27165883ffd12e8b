/*
 * Builds the view from activity.renta for the row's id and throws if "id" is missing.
 */
package mx.zentafen.rentals

import android.view.View

private class RentaVista(private val activity: MainActivity, private val row: Map<String, String>) : () -> View {
    override fun invoke(): View = activity.renta(row["id"]!!)
}
