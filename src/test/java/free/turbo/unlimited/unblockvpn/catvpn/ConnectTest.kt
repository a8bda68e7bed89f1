package free.turbo.unlimited.unblockvpn.catvpn

import android.app.Activity
import android.view.View
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import de.blinkt.openvpn.api.StandInVpnEngine
import free.turbo.unlimited.unblockvpn.catvpn.Harness.text
import free.turbo.unlimited.unblockvpn.catvpn.ad.AdIntentService
import free.turbo.unlimited.unblockvpn.catvpn.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private fun MainActivity.status() = text(R.id.main_button_sub_text)

    private fun MainActivity.tap() = findViewById<View>(R.id.main_connect_button).performClick()

    /** Answers the VPN permission request that VpnService.prepare made the app start. */
    private fun MainActivity.answerPermission(result: Int) {
        val shadow = shadowOf(this)
        Harness.idleUntil { shadow.peekNextStartedActivityForResult() != null }
        val request = shadow.nextStartedActivityForResult
        assertEquals(70, request.requestCode)
        shadow.receiveResult(request.intent, result, null)
    }

    private fun connected(): MainActivity {
        Harness.serveHosts()
        val activity = Harness.launchMain().get()
        Harness.idleUntil { activity.status() == "Not connected" }
        activity.tap()
        activity.answerPermission(Activity.RESULT_OK)
        Harness.idleUntil { activity.status() == "Connected" }
        return activity
    }

    @Test
    fun tapConnectsAndTheInterstitialIsAskedFor() {
        val activity = connected()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.checkedView).visibility)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val adActions = mutableListOf<String?>()
        Harness.idleUntil {
            generateSequence { app.nextStartedService }
                    .filter { it.component?.className == AdIntentService::class.java.name }
                    .forEach { adActions.add(it.action) }
            adActions.size == 2
        }
        assertEquals(listOf(AdIntentService.LOAD_INTER_AD_ACTION, AdIntentService.SHOW_INTER_AD_ACTION), adActions)
    }

    @Test
    fun tapWhileConnectingCancels() {
        Harness.serveHosts()
        val activity = Harness.launchMain().get()
        Harness.idleUntil { activity.status() == "Not connected" }
        activity.tap()
        activity.answerPermission(Activity.RESULT_OK)
        Harness.idleUntil { activity.status() == "Connecting…" }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rocketView).visibility)
        activity.tap()
        Harness.idleUntil { activity.status() == "Not connected" }
        Thread.sleep(StandInVpnEngine.CONNECT_DELAY_MS + 300)
        Harness.idleUntil { true }
        assertEquals("Not connected", activity.status())
    }

    @Test
    fun disconnectDialogNoKeepsTheVpnAndYesStopsIt() {
        val activity = connected()
        activity.tap()
        var dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(View.GONE, dialog.customView!!.findViewById<View>(R.id.adIABView).visibility)
        dialog.getActionButton(DialogAction.NEGATIVE).performClick()
        Harness.idleUntil { true }
        assertFalse(dialog.isShowing)
        assertEquals("Connected", activity.status())

        activity.tap()
        dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        Harness.idleUntil { activity.status() == "Not connected" }
    }

    @Test
    fun attemptWithNoHostEndsInFailedWithAToast() {
        val empty = File.createTempFile("hosts", ".csv")
        Harness.serveHosts(empty)
        val activity = Harness.launchMain().get()
        Harness.idleUntil { activity.status() == "Not connected" }
        activity.tap()
        Harness.idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals("Not connected", activity.status())
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
        empty.delete()
    }

    @Test
    fun refusedPermissionEndsAfterTheRetriesInFailed() {
        Harness.serveHosts()
        val activity = Harness.launchMain().get()
        Harness.idleUntil { activity.status() == "Not connected" }
        activity.tap()
        repeat(4) { activity.answerPermission(Activity.RESULT_CANCELED) }
        Harness.idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals("Failed to get VPN permission", ShadowToast.getTextOfLatestToast())
        assertEquals("Not connected", activity.status())
    }
}
