/*
 * Drives the package screens through the activity: a shared helper opens a fresh package PAQ-006
 * on the seeded catalogue, then each test adds equipment by scan, typed code or picker and checks
 * the resulting lines and daily price. Lines are read back from storage as a reference-to-quantity
 * map, so their order is ignored and quantities compare as strings.
 */
package mx.zentafen.rentals

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaquetesTest {
    /** Admin with the seed catalogue, inside the new package PAQ-006. */
    private fun nuevoPaquete(): MainActivity = arrancarAdmin().apply {
        // The seed catalogue must be loaded before the package is created, since every reference
        // scanned or picked below comes from it.
        s.sembrarCatalogo45(assets)
        pulsar("Paquetes"); pulsar("Nuevo paquete")
        escribir("Nombre", "Kit corto"); escribir("Descuento %", "10"); pulsar("Crear")
    }

    /**
     * The !! makes a test fail at once if PAQ-006 was never created, instead of comparing against
     * an empty map.
     */
    private fun MainActivity.lineas() = s.lineasPaquete(s.get("paquetes", "PAQ-006")!!).associate { it["ref"] to it["qty"] }

    @Test
    fun escanearDosUnidadesYAjustarLasCantidades() {
        val a = nuevoPaquete()
        assertTrue(a.muestra("Paquete PAQ-006 creado. Escanee los equipos para integrarlos."))
        a.pulsar("Escanear")
        a.escribir("Código", "CMR-ILU-001-01"); a.pulsar("OK")
        assertTrue(a.muestra("Equipo agregado al paquete PAQ-006: ILU-001 Panel LED bicolor 1x1 (Cantidad: 1 · Total unidades en paquete: 1)."))
        a.escribir("Código", "CMR-TRA-001-02"); a.pulsar("OK")
        a.pulsar("Cancelar")
        assertEquals(mapOf("ILU-001" to "1", "TRA-001" to "1"), a.lineas())
        // Each row label carries its current quantity, so every tap targets the new label: + takes
        // 1 to 2, + takes 2 to 3, then − brings it back to 2.
        a.pulsarEn("1 × ILU-001", "+")
        a.pulsarEn("2 × ILU-001", "+")
        a.pulsarEn("3 × ILU-001", "−")
        a.pulsarEn("1 × TRA-001", "Quitar")
        assertTrue(a.muestra("Equipo TRA-001 retirado del paquete PAQ-006."))
        assertEquals(mapOf("ILU-001" to "2"), a.lineas())
        // Two ILU-001 units at 10 % off: 810 means 900 a day before the discount, so the price
        // follows the quantity edits and the TRA-001 removal.
        assertEquals("810", a.s.get("paquetes", "PAQ-006")!!["precio_dia"])
    }

    @Test
    fun unCodigoDesconocidoNoCambiaNada() {
        val a = nuevoPaquete()
        a.pulsar("Escribir código"); a.escribir("Código", "XYZ-999"); a.pulsar("Agregar")
        assertTrue(a.muestra("DESCONOCIDO: El código XYZ-999 no corresponde a ningún equipo ni serie del inventario."))
        assertTrue(a.lineas().isEmpty())
    }

    @Test
    fun elegirEquipoEditarDatosYLimiteDeExistencias() {
        val a = nuevoPaquete()
        a.pulsar("Elegir equipo"); a.escribir("Equipo", "slider"); a.pulsar("TRA-008 · Slider 1 m"); a.pulsar("Agregar")
        a.pulsar("Escribir código"); a.escribir("Código", "CMR-TRA-006-01"); a.pulsar("Agregar")
        // The serial CMR-TRA-006-01 already took the only TRA-006 unit, so adding the bare
        // reference is refused and the line stays at 1.
        a.pulsar("Escribir código"); a.escribir("Código", "TRA-006"); a.pulsar("Agregar")
        assertTrue(a.muestra("LÍMITE DE STOCK: [TRA-006] Dolly de piso solo tiene 1 unidad(es) en inventario."))
        assertEquals(mapOf("TRA-008" to "1", "TRA-006" to "1"), a.lineas())
        a.pulsar("Editar datos"); a.escribir("Nombre", "Kit de movimiento"); a.escribir("Descuento %", "20"); a.pulsar("Guardar")
        assertTrue(a.muestra("Paquete PAQ-006 actualizado."))
        // (350 + 900) a day less 20 %.
        assertEquals("1000", a.s.get("paquetes", "PAQ-006")!!["precio_dia"])
        // Going back must show the renamed package with both lines, proving the edit reached the
        // package list.
        a.onBackPressed()
        assertTrue(a.muestra("PAQ-006  Kit de movimiento"))
        assertTrue(a.muestra("- 1 x TRA-008 Slider 1 m\n- 1 x TRA-006 Dolly de piso"))
    }
}
