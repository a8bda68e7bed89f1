package free.turbo.unlimited.unblockvpn.catvpn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import free.turbo.unlimited.unblockvpn.catvpn.hosts.HostRepository
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Plays the host's part through Harness: hands the VPN engine stand-in to bindService and launches the app
 * from its launcher activity, starts the host-list stand-in and asks the app for the list, then shows the
 * main screen's texts and saves a screenshot of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // The app launches before the hosts are served, in the order its host uses.
        val activity = Harness.launchMain().get()
        val server = Harness.serveHosts()
        println("hosts fetched from ${server.url()}: ${HostRepository.getHostsForRegion("optimal").size}")
        // Runs the looper once, so the fetched list reaches the screen.
        Harness.idleUntil { true }

        val root = activity.window.decorView
        printTexts(root)
        // Needs a laid-out decor view, because createBitmap throws when the width or height is 0.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target folder must already exist, or outputStream throws FileNotFoundException.
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/main-screen.png")
        server.stop()
    }

    private fun printTexts(view: View) {
        // Hidden subtrees are skipped, so their texts are not printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("shows: ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
