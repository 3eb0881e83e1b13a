package dk.jp.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): starts the backend stand-in and the app as Android starts it, lets the
 * first screen settle, prints the texts it shows and saves target/start-screen.png (and the consent
 * dialog of a first start, target/start-dialog.png).
 *   mvn test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {

    @Test
    fun start() {
        val app = TestApp()
        try {
            val root = app.start().window.decorView
            app.settle()
            println("--- texts on screen ---")
            TestApp.texts(root).forEach(::println)
            save(root, "target/start-screen.png")
            // On a first start the consent dialog shows over the list
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
                println("--- dialog ---")
                TestApp.texts(dialog).forEach(::println)
                save(dialog, "target/start-dialog.png")
            }
        } finally {
            app.stop()
        }
    }

    private fun save(view: View, path: String) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("--- screenshot: $path ---")
    }
}
