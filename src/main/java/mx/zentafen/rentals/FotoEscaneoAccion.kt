package mx.zentafen.rentals

import java.io.File

/** Adjunta la foto a la versión firmada o al escaneo. */
class FotoEscaneoAccion(
    private val itemId: String,
    private val activity: MainActivity,
    private val file: File,
) : () -> Unit {
    override fun invoke() {
        // Text after the first ":" is the version or scan id.
        val id = itemId.substringAfter(":")
        if (itemId.startsWith("firmado:")) {
            // La foto es el escaneo del contrato firmado: lo adjunta y la versión queda firmada.
            val v = activity.s.get("versiones", id)
            activity.s.ponerFotoFirmada(id, file); activity.s.save(); activity.sfx.play("guardar")
            // A deeper stack is left as is; an unknown version skips the push.
            if (activity.stack.size <= 1 && v != null) activity.push { activity.renta(v["renta_id"]!!) }
            activity.say("Foto del contrato firmado guardada en Contrato_firmado; " +
                    "V${v?.get("num")} quedó como firmada. Se enviará a la PC al sincronizar.")
        } else {
            // Any id without the "firmado:" prefix is handled as a scan.
            val e = activity.s.get("escaneos", id)
            activity.s.ponerFotoEscaneo(id, file, null); activity.s.save(); activity.sfx.play("guardar")
            // Reopens the "entrada" checklist of the scan's rental when the stack is shallow.
            if (activity.stack.size <= 1 && e != null) activity.push { activity.checklist(e["renta_id"]!!, "entrada") }
            activity.say("Foto de desperfecto guardada en Fotos_desperfectos. Se enviará a la PC al sincronizar.")
        }
    }
}
