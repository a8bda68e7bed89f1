/*
 * Lists the server regions the user can pick from. ConfigLoader emits country codes, which are
 * turned into ServerRegion rows and given to CountryAdapter on the main thread. Loading restarts
 * in onResume and stops in onPause. Swipe-to-refresh starts HostRepository.fetchRemoteHosts. The
 * spinner is turned off only when configs emits a new list.
 */
package free.turbo.unlimited.unblockvpn.catvpn.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager

import free.turbo.unlimited.unblockvpn.catvpn.R
import free.turbo.unlimited.unblockvpn.catvpn.c.ConfigLoader
import free.turbo.unlimited.unblockvpn.catvpn.hosts.HostRepository
import free.turbo.unlimited.unblockvpn.catvpn.hosts.model.ServerRegion
import free.turbo.unlimited.unblockvpn.catvpn.ui.adapter.CountryAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_county_picker.*

class CountyPickerActivity : AppCompatActivity() {
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: CountryAdapter? = null
    // Subscribed once in onCreate, while reload and cancel follow the lifecycle, so one
    // subscription sees every reload.
    private val viewModel = ConfigLoader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_county_picker)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setTitle(R.string.region_switch_title)
        layoutManager = LinearLayoutManager(this)
        adapter = CountryAdapter(this)
        country_list_view.adapter = adapter
        country_list_view.layoutManager = layoutManager
        // This listener only starts a fetch. The indicator keeps spinning until the configs onNext
        // below turns it off.
        region_list_swipe_refreshlayout
                .setOnRefreshListener { HostRepository.fetchRemoteHosts() }
        region_list_swipe_refreshlayout
                .setColorSchemeColors(resolveColor(R.color.colorPrimary),
                        resolveColor(R.color.colorPrimaryDark),
                        resolveColor(R.color.accent))
        // The empty onError swallows failures, so the previous list and any running spinner stay
        // as they are.
        viewModel.configs
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { }, onNext = {
                    adapter?.setCountries(it.map {
                        // Each emitted code becomes a ServerRegion, with only countryCode assigned
                        // here.
                        ServerRegion().apply {
                            countryCode = it
                        }
                    })
                    adapter?.notifyDataSetChanged()
                    region_list_swipe_refreshlayout.isRefreshing = false
                })
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so the list is reloaded after the user leaves
        // and comes back.
        viewModel.reload()
    }

    override fun onPause() {
        super.onPause()
        viewModel.cancel()
    }

    // Converts a colour resource id into the colour int that setColorSchemeColors expects.
    private fun resolveColor(colorRes: Int): Int {
        return resources.getColor(colorRes)
    }
}
