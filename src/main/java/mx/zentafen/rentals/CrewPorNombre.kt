package mx.zentafen.rentals

internal class CrewPorNombre : Comparator<Map<String, String>> {

    override fun compare(o1: Map<String, String>, o2: Map<String, String>): Int {

        // Compares "nombre" as plain strings; a missing name is null and sorts first.
        return compareValues(o1["nombre"], o2["nombre"])

    }

}
