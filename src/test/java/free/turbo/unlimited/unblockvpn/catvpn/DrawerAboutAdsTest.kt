/*
 * Covers the drawer's entries, the About screen's up button, AdDummyActivity and AdIntentService.
 * The main screen is searched by view type and label rather than by id, through a small recursive
 * finder, and drawer frames are stepped by hand until the close finishes. Private ad-helper state
 * is read by reflection, since the stub ad SDK never loads an ad and the helper exposes no other
 * sign of its state.
 */
package free.turbo.unlimited.unblockvpn.catvpn

import android.content.Intent
import android.net.Uri
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBar
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import free.turbo.unlimited.unblockvpn.catvpn.ad.AdIntentService
import free.turbo.unlimited.unblockvpn.catvpn.ad.InterstitialAdHelper
import free.turbo.unlimited.unblockvpn.catvpn.ui.AboutActivity
import free.turbo.unlimited.unblockvpn.catvpn.ui.AdDummyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DrawerAboutAdsTest {
    /**
     * Depth-first search that tests the view itself before its children; the return inside forEach
     * leaves find with the first match, because forEach is inline.
     */
    private fun <T : View> View.find(type: Class<T>, match: (T) -> Boolean = { true }): T? {
        if (type.isInstance(this) && match(type.cast(this))) return type.cast(this)
        if (this is ViewGroup) (0 until childCount).forEach { i -> getChildAt(i).find(type, match)?.let { return it } }
        return null
    }

    @Test
    fun drawerItemsStartTheStorePageAndAboutThenCloseTheDrawer() {
        val activity = Harness.launchMain().get()
        val root = activity.window.decorView
        val drawer = root.find(DrawerLayout::class.java)!!
        val list = root.find(RecyclerView::class.java)!!
        // Each drawer label paired with the intent it must start; action, data and component are
        // compared one by one because Intent has no value equality.
        for ((name, expected) in listOf(
                "Rate us" to Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=free.turbo.unlimited.unblockvpn.catvpn")),
                "About us" to Intent(activity, AboutActivity::class.java))) {
            // Reopened without animation each round, since the previous item closed the drawer.
            drawer.openDrawer(Gravity.START, false)
            // The row whose subtree holds a TextView with exactly that label.
            val item = (0 until list.childCount).map { list.getChildAt(it) }.first { it.find(TextView::class.java) { t -> t.text == name } != null }
            item.performClick()
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(expected.action, started.action)
            assertEquals(expected.data, started.data)
            assertEquals(expected.component, started.component)
            // computeScroll stands for the frames that play the closing slide
            Harness.idleUntil { drawer.computeScroll(); !drawer.isDrawerOpen(Gravity.START) }
            // The clicked row must not stay selected.
            assertFalse(item.isSelected)
        }
    }

    @Test
    fun aboutShowsItsTitleWithUpAndUpLeaves() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val bar = activity.supportActionBar!!
        assertEquals("About us", bar.title)
        // The DISPLAY_HOME_AS_UP bit must be set in the display options.
        assertTrue(bar.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        // The up button is the ImageButton inside the toolbar.
        activity.findViewById<Toolbar>(R.id.toolbar).find(ImageButton::class.java)!!.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun adDummyAlwaysFinishes() {
        // Extras "1", "2" and none at all each leave the activity finishing right after setup.
        for (extra in listOf("1", "2", null)) {
            val intent = Intent().putExtra("ad_dummy_action", extra)
            assertTrue(Robolectric.buildActivity(AdDummyActivity::class.java, intent).setup().get().isFinishing)
        }
    }

    @Test
    fun adServiceLoadsAndAShowWithNoAdLeavesItReadyToShow() {
        for (action in listOf(AdIntentService.LOAD_INTER_AD_ACTION, AdIntentService.SHOW_INTER_AD_ACTION)) {
            // Each action is delivered as a start command with flags 0 and start id 1.
            Robolectric.buildService(AdIntentService::class.java, Intent(action)).create().startCommand(0, 1)
        }
        val ready = InterstitialAdHelper::class.java.getDeclaredField("interReadyToShow").apply { isAccessible = true }
        // Waits until the service has made its helper and the private interReadyToShow flag is
        // true.
        Harness.idleUntil { AdIntentService.adHelper != null && ready.get(AdIntentService.adHelper) == true }
        // No interstitial is ever loaded, because the stub InterstitialAd always reports a failed
        // load.
        assertFalse(AdIntentService.adHelper.isInterAdLoaded)
    }
}
