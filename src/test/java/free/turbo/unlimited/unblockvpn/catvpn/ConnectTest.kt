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
        // The permission activity is started asynchronously, so this polls until it is queued
        // before taking it.
        Harness.idleUntil { shadow.peekNextStartedActivityForResult() != null }
        val request = shadow.nextStartedActivityForResult
        // The app's permission request must use request code 70.
        assertEquals(70, request.requestCode)
        // Hands the result back to the activity as the system would after the permission screen
        // closes.
        shadow.receiveResult(request.intent, result, null)
    }

    /** The main screen, once the engine's first status shows, tapped with [csv] served as the host list. */
    private fun tapConnect(csv: File = Harness.sampleCsv): MainActivity {
        Harness.serveHosts(csv)
        val activity = Harness.launchMain().get()
        // Waits until the engine's first status is on screen, so that the tap acts on a screen
        // that already shows the engine state.
        Harness.idleUntil { activity.status() == "Not connected" }
        activity.tap()
        return activity
    }

    private fun connected() = tapConnect().apply {
        answerPermission(Activity.RESULT_OK)
        Harness.idleUntil { status() == "Connected" }
    }

    @Test
    fun tapConnectsAndTheInterstitialIsAskedFor() {
        val activity = connected()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.checkedView).visibility)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val adActions = mutableListOf<String?>()
        Harness.idleUntil {
            // Each poll drains the services started since the last poll and keeps only
            // AdIntentService starts, until both the load and the show have arrived.
            generateSequence { app.nextStartedService }
                    .filter { it.component?.className == AdIntentService::class.java.name }
                    .forEach { adActions.add(it.action) }
            adActions.size == 2
        }
        // Load must come before show.
        assertEquals(listOf(AdIntentService.LOAD_INTER_AD_ACTION, AdIntentService.SHOW_INTER_AD_ACTION), adActions)
    }

    @Test
    fun tapWhileConnectingCancels() {
        val activity = tapConnect()
        activity.answerPermission(Activity.RESULT_OK)
        Harness.idleUntil { activity.status() == "Connecting…" }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rocketView).visibility)
        // A second tap while connecting cancels the attempt.
        activity.tap()
        Harness.idleUntil { activity.status() == "Not connected" }
        Thread.sleep(StandInVpnEngine.CONNECT_DELAY_MS + 300)
        // Lets any status posted in the meantime reach the screen before the final check.
        Harness.idleUntil { true }
        assertEquals("Not connected", activity.status())
    }

    @Test
    fun disconnectDialogNoKeepsTheVpnAndYesStopsIt() {
        val activity = connected()
        activity.tap()
        var dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // The dialog's ad view stays hidden; the stub AdView only ever reports a failed load.
        assertEquals(View.GONE, dialog.customView!!.findViewById<View>(R.id.adIABView).visibility)
        // NEGATIVE closes the dialog and leaves the VPN connected.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick()
        Harness.idleUntil { true }
        assertFalse(dialog.isShowing)
        assertEquals("Connected", activity.status())

        activity.tap()
        dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // POSITIVE disconnects, which the engine reports as NOPROCESS.
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        Harness.idleUntil { activity.status() == "Not connected" }
    }

    @Test
    fun attemptWithNoHostEndsInFailedWithAToast() {
        // An empty temp file is served as a host list with no rows.
        val empty = File.createTempFile("hosts", ".csv")
        val activity = tapConnect(empty)
        Harness.idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals("Not connected", activity.status())
        // Only checks that the toast has text, not what it says.
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
        empty.delete()
    }

    @Test
    fun refusedPermissionEndsAfterTheRetriesInFailed() {
        val activity = tapConnect()
        // The app asks again after a refusal; four refusals in all end the attempt with the toast
        // below.
        repeat(4) { activity.answerPermission(Activity.RESULT_CANCELED) }
        Harness.idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals("Failed to get VPN permission", ShadowToast.getTextOfLatestToast())
        assertEquals("Not connected", activity.status())
    }
}
