/*
 * Exercises the region picker: opening it from the main screen's county card, listing "Optimal
 * server" followed by the countries of the sample list, saving a pick in AppPrefs.region and
 * showing it on the main screen once it resumes, and pull-to-refresh. Rows are read from the
 * RecyclerView's attached children, so the list has to be laid out before any row can be checked.
 */
package free.turbo.unlimited.unblockvpn.catvpn

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import free.turbo.unlimited.unblockvpn.catvpn.Harness.text
import free.turbo.unlimited.unblockvpn.catvpn.b.AppPrefs
import free.turbo.unlimited.unblockvpn.catvpn.ui.CountyPickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CountyPickerTest {
    /**
     * Only the children that are laid out, not every adapter item.
     */
    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }

    private fun View.name() = findViewById<TextView>(R.id.country_name).text.toString()

    private fun View.checked() = findViewById<View>(R.id.check_box).visibility == View.VISIBLE

    @Test
    fun pickedRegionIsSavedAndShownOnTheMainScreen() {
        Harness.serveHosts()
        val main = Harness.launchMain()
        main.get().findViewById<View>(R.id.county_card).performClick()
        val intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(CountyPickerActivity::class.java.name, intent.component!!.className)
        // The main screen is paused and stopped as when another activity covers it, and is brought
        // back later so that it shows the new region.
        main.pause().stop()

        // The picker is built with the very intent that the main screen started.
        val picker = Robolectric.buildActivity(CountyPickerActivity::class.java, intent).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.country_list_view)
        // Forces a layout on each poll, since nothing else lays the list out here, until five rows
        // exist: the optimal entry plus four countries.
        Harness.idleUntil { list.layout(0, 0, 320, 2000); list.childCount == 5 }
        assertEquals(listOf("Optimal server", "United States", "Singapore", "Japan", "Germany"), list.rows().map { it.name() })
        // With no pick made yet, the optimal entry is the checked one.
        assertEquals(listOf(true, false, false, false, false), list.rows().map { it.checked() })

        // Row 3 is Japan.
        list.rows()[3].performClick()
        assertEquals("JP", AppPrefs.region)
        assertEquals(listOf(false, false, false, true, false), list.rows().map { it.checked() })
        // Clicking the checked row again leaves it checked.
        list.rows()[3].performClick()
        assertTrue(list.rows()[3].checked())

        main.restart().resume()
        assertEquals("Japan", main.get().text(R.id.current_connect_to_info))
        // The flag must come from the jp mipmap resource.
        assertEquals(R.mipmap.jp, shadowOf(main.get().findViewById<android.widget.ImageView>(R.id.region_flag).drawable).createdFromResId)
    }

    @Test
    fun pullToRefreshFetchesAgainAndStopsTheSpinner() {
        val server = Harness.serveHosts()
        val picker = Robolectric.buildActivity(CountyPickerActivity::class.java).setup().get()
        Harness.idleUntil { picker.findViewById<RecyclerView>(R.id.country_list_view).adapter!!.itemCount == 5 }
        val swipe = picker.findViewById<SwipeRefreshLayout>(R.id.region_list_swipe_refreshlayout)
        swipe.isRefreshing = true
        // No public getter exposes the refresh listener, so the private mListener field is read by
        // reflection; calling it stands in for the swipe gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh must end by turning the spinner off.
        Harness.idleUntil { !swipe.isRefreshing }
        server.stop()
    }
}
