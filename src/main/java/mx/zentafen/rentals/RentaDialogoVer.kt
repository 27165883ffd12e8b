/*
 * Defers the rental detail view; invoking it throws if the map has no id.
 */
package mx.zentafen.rentals

import android.view.View

internal class RentaDialogoVer(private val activity: MainActivity, private val renta: Map<String, String>) : () -> View {
    override fun invoke(): View = activity.renta(renta["id"]!!)
}
