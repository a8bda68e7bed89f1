/*
 * Shows a static about screen, with the layout's toolbar as the action bar, a fixed title and an
 * up arrow that acts like Back.
 */
package free.turbo.unlimited.unblockvpn.catvpn.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import free.turbo.unlimited.unblockvpn.catvpn.R
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setSupportActionBar(toolbar)
        // The non-null assertion holds because setSupportActionBar has just installed the toolbar.
        supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setTitle(R.string.title_about_us)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
