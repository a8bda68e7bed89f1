package free.turbo.unlimited.unblockvpn.catvpn

import android.app.Activity
import android.content.ComponentName
import android.os.Looper
import android.widget.TextView
import de.blinkt.openvpn.api.StandInVpnEngine
import example.storage.HostListServer
import free.turbo.unlimited.unblockvpn.catvpn.b.AppPrefs
import free.turbo.unlimited.unblockvpn.catvpn.hosts.HostRepository
import free.turbo.unlimited.unblockvpn.catvpn.hosts.model.HostServer
import free.turbo.unlimited.unblockvpn.catvpn.ui.MainActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

/** What the tests share: the sample host list, waiting on the main looper, and the app as its host starts it. */
object Harness {
    /**
     * A relative path resolves against the working directory, so the tests must run from the
     * project root.
     */
    val sampleCsv = File("stubs/example/storage/host_lite.csv")

    fun idleUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The fake clock moves too, so that animations can finish
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            // After the deadline, the test fails on the first check that finds the condition still
            // false.
            assertTrue("timed out waiting", System.currentTimeMillis() < end)
            // Real time passes so that background threads, such as the engine's timer and the HTTP
            // fetch, can move on.
            Thread.sleep(20)
        }
    }

    /** Calls [fetch] and returns the next list that HostRepository emits. */
    fun nextHosts(fetch: () -> Unit): List<HostServer> {
        val hosts = AtomicReference<List<HostServer>>()
        // Subscribes before fetch, so the emission that the fetch causes is not missed.
        val subscription = HostRepository.hostsSubject.subscribe { hosts.set(it) }
        fetch()
        idleUntil { hosts.get() != null }
        // Disposed so that later emissions cannot overwrite the result.
        subscription.dispose()
        return hosts.get()
    }

    /**
     * Serves [csv], points the app's host-list setting at it and fetches the list again. AppPrefs outlives
     * a test's files, so the validators of an earlier test are dropped first.
     */
    fun serveHosts(csv: File = sampleCsv): HostListServer {
        val server = HostListServer(csv)
        AppPrefs.hostListUrl = server.url()
        // Empty validators mean the server cannot answer 304, so the full list is downloaded.
        AppPrefs.eTag = ""
        AppPrefs.lastModified = ""
        nextHosts { HostRepository.fetchRemoteHosts() }
        return server
    }

    /** The app from its launcher, with the VPN engine stand-in handed to bindService. */
    fun launchMain(): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        // Every bindService to this component gets this engine's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app.packageName, StandInVpnEngine::class.java.name), StandInVpnEngine())
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // setup takes the activity through create, start and resume, so it is visible.
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()
}
