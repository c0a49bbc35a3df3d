package ru.solnovan.messenger

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start example (`mvn -q test -Dtest=StartApp`): Robolectric hosts the app against the CRM
 * backend replacement, seeded. It does the host's part only: launches MainActivity as the
 * launcher would, prints what the screen shows and writes it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val seed = Seed()
        println("CRM backend replacement: ${seed.backend.url}")
        seed.backend.users.forEach { println("user: ${it.name}, e-mail ${it.email}, password ${it.password}") }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        waitFor { "Войти" in texts(root) || "Чаты" in texts(root) }
        println("screen: " + texts(root).joinToString(" | ") { it.replace("\n", " / ") })
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start-screen.png")
        seed.backend.stop()
    }
}
