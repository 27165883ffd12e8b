package mx.zentafen.rentals

import kotlin.comparisons.compareValues

internal class CrewPorNombre<T> : Comparator<Map<String, String>> {

    override fun compare(o1: Map<String, String>?, o2: Map<String, String>?): Int {

        // Compares "nombre" as plain strings; a missing name is null and sorts first. Null maps
        // throw.
        return compareValues(o1!!.get("nombre"), o2!!.get("nombre"))

    }

}
