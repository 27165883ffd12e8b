package mx.zentafen.rentals

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// Test helpers: drive MainActivity through its own views, as a user does.

fun espera(s: Long = 3) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))

/** Starts the app and waits out the loading screen. */
fun arrancar(): MainActivity {
    // FileProvider caches its roots in a static map, which would keep an earlier test's files folder.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { espera() }
}

/** Starts the app already signed in as Admin, on the home screen. */
fun arrancarAdmin(): MainActivity = arrancar().apply {
    escribir("Usuario", AutenticacionAdmin.USUARIO); escribir("Contraseña", AutenticacionAdmin.leerClaveConfigurada()); pulsar("Entrar")
}

fun vistas(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else emptyList()

/** Texts shown, topmost (dialog) last. */
fun MainActivity.textos(): List<String> = vistas(root).filterIsInstance<TextView>().filter { it !is EditText }.map { it.text.toString() }

fun MainActivity.muestra(parte: String) = textos().any { parte in it }

/** Clicks the topmost view whose text is t, or the card that holds it. */
fun MainActivity.pulsar(t: String) {
    var v: View = vistas(root).filterIsInstance<TextView>().last { it !is EditText && it.text.toString() == t }
    while (!v.hasOnClickListeners()) v = v.parent as View
    v.performClick()
}

/** Types into the topmost field labelled etiqueta. */
fun MainActivity.escribir(etiqueta: String, valor: String) =
    vistas(root).filterIsInstance<EditText>().last { it.hint == etiqueta }.setText(valor)

/** Admin on the home screen with the seed catalogue, then a new quote for cliente with n of folio on it. */
fun cotizar(cliente: String, folio: String = "CAM-003", n: Int = 2): MainActivity = arrancarAdmin().apply {
    s.sembrarCatalogo45(assets)
    pulsar("Rentas activas"); pulsar("Nueva cotización")
    escribir("Cliente", cliente); escribir("Proyecto", "Corto"); pulsar("Guardar")
    pulsar("Agregar equipo"); pulsar("$folio  ${s.get("items", folio)!!["nombre"]}")
    escribir("Cantidad", "$n"); pulsar("Agregar")
}

val MainActivity.renta get() = s.all("rentas").single()

/** Clicks t inside the card whose first line starts with fila. */
fun MainActivity.pulsarEn(fila: String, t: String) {
    val tarjeta = vistas(root).filterIsInstance<TextView>().last { it.text.startsWith(fila) }.parent as View
    vistas(tarjeta).filterIsInstance<TextView>().single { it.text == t }.performClick()
}
