package mx.zentafen.rentals

import kotlin.comparisons.compareValues

internal class CrewPorCarga<T> : Comparator<Map<String, String>> {

    override fun compare(o1: Map<String, String>?, o2: Map<String, String>?): Int {

        // Compares "carga" as strings, not parsed values; a missing carga is null and sorts first.
        return compareValues(o1!!.get("carga"), o2!!.get("carga"))

    }

}
