package mx.zentafen.rentals

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import mx.zentafen.rentals.stubs.StandIns
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not part of the test run): starts the stand-ins, launches MainActivity
 * in Robolectric and writes the screen it shows to target/arranque.png; then signs in as Admin with
 * the code's credentials and writes the home screen to target/inicio.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arrancar {
    private fun foto(a: MainActivity, nombre: String) {
        val v: View = a.window.decorView
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 2340)
        val b = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        File("target/$nombre").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla en target/$nombre: " + a.textos().take(6).joinToString(" | "))
    }

    @Test
    fun iniciar() {
        StandIns.iniciar()
        val a = arrancar()
        foto(a, "arranque.png")
        if (!AutenticacionAdmin.sesionActiva(a)) {
            a.escribir("Usuario", AutenticacionAdmin.USUARIO); a.escribir("Contraseña", AutenticacionAdmin.leerClaveConfigurada()); a.pulsar("Entrar")
            foto(a, "inicio.png")
        }
        StandIns.detener()
    }
}
