/*
 * Launches the main screen and checks its resting state: the engine status, the optimal-region
 * label and the hidden ad card.
 */
package free.turbo.unlimited.unblockvpn.catvpn

import android.view.View
import free.turbo.unlimited.unblockvpn.catvpn.Harness.text
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainScreenShowsOptimalRegionAndTheEngineStatus() {
        val activity = Harness.launchMain().get()
        // The status text appears only after the bound engine reports its first state.
        Harness.idleUntil { activity.text(R.id.main_button_sub_text) == "Not connected" }
        assertEquals("Optimal server", activity.text(R.id.current_connect_to_info))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ad_card).visibility)
    }
}
