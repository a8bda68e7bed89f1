/*
 * Reads the "ad_dummy_action" extra, passes it to one of two AdIntentService handlers, and
 * finishes at once, so the screen lasts only for that call.
 */
package free.turbo.unlimited.unblockvpn.catvpn.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import free.turbo.unlimited.unblockvpn.catvpn.R
import free.turbo.unlimited.unblockvpn.catvpn.ad.AdIntentService

class AdDummyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ad_dummy)
        // A missing extra gives null, which matches neither branch, so no handler runs.
        val action: String? = intent.getStringExtra(
                "ad_dummy_action")
        try {
            when (action) {
                "1" ->
                    AdIntentService.handleAdDummyActionOne()
                "2" ->
                    AdIntentService.handleAdDummyActionTwo()
            }
        } catch (ignore: NullPointerException) {
        }
        // Reached after a handler returns or throws NullPointerException.
        finish()
    }
}
