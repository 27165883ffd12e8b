/*
 * Records option o as the chosen value at slot i and dims the sibling option views.
 */
package mx.zentafen.rentals

import android.view.View
import android.widget.TextView

internal class DialogoCajaMarcar(private val vals: MutableList<String>, private val i: Int, private val o: String, private val chs: ArrayList<View>) : () -> Unit {
    override fun invoke() {
        vals[i] = o
        // Each view in chs is cast to TextView; any view whose text equals o stays at full opacity
        // and the rest drop to 0.55.
        chs.forEach { (it as TextView).alpha = if (it.text == o) 1f else 0.55f }
    }

}
