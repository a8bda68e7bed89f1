/*
 * Holds the single application instance for static lookup and, at startup, requests remote hosts,
 * initializes mobile ads and installs an Android log adapter.
 */
package vpn.privacy.proxy.tam

import android.support.multidex.MultiDexApplication
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.google.android.gms.ads.MobileAds
import free.turbo.unlimited.unblockvpn.catvpn.hosts.HostRepository

class OneApplication : MultiDexApplication() {

    companion object {
        private lateinit var sApp: OneApplication

        @JvmStatic
        fun getInstance(): OneApplication { return sApp }
    }

    /**
     * Runs at construction, before onCreate, so getInstance is usable from then on.
     */
    init { sApp = this }

    override fun onCreate() {
        super.onCreate()
        HostRepository.fetchRemoteHosts()
        // init ads
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        Logger.addLogAdapter(AndroidLogAdapter())
    }


}
