/*
 * Deferred detail view for a record; throws if its id is missing.
 */
package mx.zentafen.rentals

import android.view.View

private class RentaItemVer(private val activity: MainActivity, private val r: Map<String, String>) : () -> View {
    override fun invoke(): View = activity.renta(r["id"]!!)
}
