package free.turbo.unlimited.unblockvpn.catvpn.ui

import a.b.h.a
import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.facebook.a.g
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import de.blinkt.openvpn.api.IOpenVPNAPIService
import free.turbo.unlimited.unblockvpn.catvpn.R
import free.turbo.unlimited.unblockvpn.catvpn.ad.AdIntentService
import free.turbo.unlimited.unblockvpn.catvpn.data.ServerRepository
import free.turbo.unlimited.unblockvpn.catvpn.hosts.model.HostServer
import free.turbo.unlimited.unblockvpn.catvpn.hosts.model.ServerRegion
import free.turbo.unlimited.unblockvpn.catvpn.b.AppPrefs
import free.turbo.unlimited.unblockvpn.catvpn.c.ConfigRepository
import kotlinx.android.synthetic.main.activity_main.*
import vpn.helper.VPNHelper
import vpn.helper.VpnError
import vpn.connection.VpnStatus
import vpn.privacy.proxy.tam.OneApplication
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity(){

    companion object

    private var resultHandler : ((Boolean) -> Int)? = null

    private var connectDisposable: a.b.b.b_2? = null

    private var connectState: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        bindConnectState()
        setupViews()

        var mFirebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(OneApplication.getInstance());
        val bundle = Bundle()
        mFirebaseAnalytics.logEvent("mainpage_enter", bundle)

        var fb = g.a(this);

        fb.a("mainpage_enter");

    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the binding made in bindConnectState when the activity is destroyed.
        VPNHelper.unbindService(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume so a region picked in the county picker shows up when returning
        // here.
        refreshRegionInfo()
    }

    override fun onPause() {
        super.onPause()
    }

    private val connectStateSubject = a.b.j.a_2.c<String>()

    private val viewModel = ConfigRepository()

    private fun bindConnectState() {
        connectStateSubject
                .a(a.b.a.b.a_2.a())
                .a(onNext = {
                    if (connectState != it) {
                        // The connected view stops the ripple and rocket animations and replays
                        // the check animation from its first frame.
                        if (it == "connected") {
                            rippleBackground.b()
                            rippleBackground.visibility = View.GONE
                            main_button_text.visibility = View.GONE
                            main_button_sub_text.visibility = View.VISIBLE
                            status_dot.visibility = View.VISIBLE
                            status_dot.setTextColor(android.support.v4.a.a_2.c(this, R.color.accent))
                            main_button_sub_text.text = getString(R.string.connected)
                            rocketView.d()
                            rocketView.visibility = View.GONE
                            checkedView.visibility = View.VISIBLE
                            checkedView.setFrame(0)
                            checkedView.a(object : Animator.AnimatorListener {
                                override fun onAnimationStart(animation: Animator?) {
                                }

                                override fun onAnimationEnd(animation: Animator?) {
                                }

                                override fun onAnimationCancel(animation: Animator?) {
                                }

                                override fun onAnimationRepeat(animation: Animator?) {
                                }
                            })
                            checkedView.b()
                        } else if (it == "disconnected" || it == "failed" ) {
                            rippleBackground.b()
                            rippleBackground.visibility = View.GONE
                            status_dot.visibility = View.VISIBLE
                            main_button_text.visibility = View.VISIBLE
                            main_button_sub_text.visibility = View.VISIBLE
                            main_button_sub_text.text = getString(R.string.not_connected)
                            status_dot.setTextColor(android.support.v4.a.a_2.c(this, R.color.white))
                            rocketView.visibility = View.GONE
                            checkedView.visibility = View.GONE
                        } else if (it == "connecting") {
                            main_button_text.visibility = View.GONE
                            main_button_sub_text.visibility = View.VISIBLE
                            status_dot.visibility = View.VISIBLE
                            status_dot.setTextColor(android.support.v4.a.a_2.c(this, R.color.accent))
                            main_button_sub_text.text = getString(R.string.connecting)

                            rocketView.visibility = View.VISIBLE
                            checkedView.visibility = View.GONE
                            // The rocket animation is reset to frame 0 so each connecting phase
                            // starts from the beginning.
                            rocketView.setFrame(0)
                            rocketView.b()
                            rippleBackground.visibility = View.VISIBLE
                            rippleBackground.a()
                        }
                    }
                    connectState = it
                })

        // This binding lives for the whole activity and reflects status from the VPN service, even
        // when the connection was not started by this screen.
        VPNHelper.bind(this)
                .a(a.b.i.a_2.b())
                .a(a.b.d.e<IOpenVPNAPIService, a.b.f_2<VpnStatus>> { VPNHelper.observeStatus() })
                .b(a.b.i.a_2.b())
                .a(a.b.a.b.a_2.a())
                .a(
                        onNext = {
                            when {
                                // Raw VPN status strings map to four UI states: CONNECTED,
                                // NOPROCESS/EXITING, AUTH_FAIL, and every other value counts as
                                // still connecting.
                                it.state == "CONNECTED" -> {
                                    connectStateSubject.a_("connected")
                                }
                                // NOPROCESS and EXITING both mean no tunnel is running, so both
                                // show as disconnected.
                                it.state == "NOPROCESS" || it.state == "EXITING" -> {
                                    connectStateSubject.a_("disconnected")
                                }
                                it.state == "AUTH_FAIL" -> {
                                    connectStateSubject.a_("failed")
                                }
                                else -> {
                                    connectStateSubject.a_("connecting")
                                }
                            }
                        },
                        onError = {
                            Toast.makeText(this, it.message, Toast.LENGTH_LONG).show()
                        }
                )
    }

    private fun setupViews() {

        setupAds()
        setupDrawer()

        rocketView.speed = 2.0f
        rocketView.scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
        rocketView.scaleX = 1.5f
        rocketView.scaleY = 1.5f
        checkedView.speed = 0.65f

        main_connect_button.setOnClickListener{
            // An empty state means no status has been received yet, and it is treated like
            // disconnected so the first tap can start a connection.
            if (connectState == "" || connectState == "failed" || connectState == "disconnected") {
                startConnect()
            } else if (connectState == "connecting") {
                // Tapping while connecting cancels: the VPN is stopped and the pending connect
                // chain is dropped so it cannot finish later.
                VPNHelper.stopVpn()
                connectDisposable?.dispose()
            } else if (connectState == "connected") {
                showDisconnectDialog()
            }

        }

        county_card.setUseNativeClick(true)
        county_card.setOnClickListener {
            Log.i("DEBUG", "card click")
            val intent = Intent(MainActivity@this, CountyPickerActivity::class.java)
            try {
                startActivity(intent)
            } catch (e: Exception) {
                Log.e("DEBUG", e.toString());
            }
        }
    }

    private fun startConnect() {
        startAdService()

        var mFirebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(OneApplication.getInstance());
        val bundle = Bundle()
        mFirebaseAnalytics.logEvent("connect_begin", bundle)

        // Cached server data and a fresh fetch for the fastest region are combined, and only the
        // first list to arrive is used to move on to reading the config.
        connectDisposable = a.b.c_2
                .a(
                    ServerRepository.getCachedObservable(),
                    a.b.c_2.a(ServerRepository.getServerList(ServerRegion.FASTEST_COUNTRY_CODE))
                )
                .b(1L)
                .b(a.b.i.a_2.b())
                .a(a.b.d.e<List<*>, a.b.f_2<String>> {_ ->
                        observeConnectState()
                })
                .a(a.b.a.b.a_2.a())
                .a(
                        onNext = {
                            if (it == "CONNECTED") {
                                // Only the first CONNECTED status is acted on; disposing here
                                // stops further status handling, so the ad schedule and
                                // connect_success event run once per attempt.
                                connectDisposable?.dispose()
                                // Cleared so a later tap in the connecting state has nothing stale
                                // to dispose.
                                connectDisposable = null
                                scheduleAdDisplay()
                                var mFirebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(OneApplication.getInstance());
                                val bundle = Bundle()
                                mFirebaseAnalytics.logEvent("connect_success", bundle)
                            }
                        },
                        onError = {
                            connectStateSubject.a_("failed")
                            Toast.makeText(this, it.message, Toast.LENGTH_LONG).show()
                            var mFirebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(OneApplication.getInstance());
                            val bundle = Bundle()
                            mFirebaseAnalytics.logEvent("connect_failed", bundle)
                        }
                )
    }

    /**
     * The config read and connect run up to 3 more times after an error before the error reaches
     * the caller.
     */
    private fun observeConnectState() : a.b.c_2<String> =
        viewModel.readConfig()
                .b(a.b.i.a_2.b())
                .a(a.b.d.e<HostServer, a.b.f_2<String>> { hostIp ->
                    connectVpn(hostIp)
                })
                .a(3L)



    private fun connectVpn(hostServer: HostServer) : a.b.c_2<String>{
        // The VPN permission dialog answers through onActivityResult, request code 70
        var vpnDo = VPNHelper.prepareVpn(this@MainActivity, {handle, intent ->
            resultHandler = handle
            // The result comes back in onActivityResult under this same request code 70;
            // resultHandler must be set before launching so the callback can be found.
            startActivityForResult(intent, 70)
            0
        })
        .a(a.b.i.a_2.b())
        .b(a.b.d.e<Boolean, Boolean> { result ->
            connectStateSubject.a_("connecting")
            result
        })
        .a(a.b.i.a_2.b())
        .a(a.b.d.e<Boolean, a.b.f_2<IOpenVPNAPIService>> {
            if (it) {
                VPNHelper.bind(this)
            } else {
                // A refused permission yields an empty stream here, so no bind, profile or connect
                // step runs for this attempt.
                a.b.c_2.b<IOpenVPNAPIService>()
            }
        })
        .a(a.b.i.a_2.b())
        .b(a.b.d.e<IOpenVPNAPIService, String> {service ->
            val config = String( buildVpnConfigData(hostServer)!!, Charsets.UTF_8)
            val vpnProfile = VPNHelper.addProfile(hostServer.ip, config)
            val uuid = vpnProfile?.a ?: ""
            // A missing profile or an empty id both become a NO_PROFILE error instead of trying to
            // connect with an empty id.
            if (uuid.isEmpty()) {
                throw VpnError.NO_PROFILE.createError()
            }
            uuid
        })
        .a(a.b.i.a_2.b())
        .a(a.b.d.e<String, a.b.f_2<String>> {profileUUID ->
            VPNHelper.connectProfile(profileUUID)
                    .b(20L, TimeUnit.SECONDS)
                    .a(a.b.d.d_2<Throwable> {err ->
                        VPNHelper.stopVpn()
                        // On any error from the connect step, including the 20-second timeout, the
                        // VPN is stopped and this host is marked as failed in the config
                        // repository.
                        viewModel.markIpAsFailure(hostServer)
                    })
        })
        return vpnDo
    }

    private fun buildVpnConfigData(_serverContainer: HostServer?): ByteArray? {
        return _serverContainer?.let {
            var ret: ByteArray? = Base64.decode(_serverContainer.configData.toByteArray(), Base64.DEFAULT)
            return ret
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            70 -> {
                // resultCode is reduced to a Boolean: anything other than RESULT_OK, including a
                // dismissed dialog, counts as a refusal. If resultHandler is still null the answer
                // is dropped.
                resultHandler?.invoke(resultCode == Activity.RESULT_OK)
            }
       }
    }

    private fun refreshRegionInfo() {

        var region = ServerRegion()
        region.setCountryCode(AppPrefs.getRegion())
        region_flag.setImageResource(region.getFlagResId())
        // The fastest-region option has no country flag, so a globe icon replaces the flag picked
        // above.
        if (region.getCountryCode() == ServerRegion.FASTEST_COUNTRY_CODE)
            region_flag.setImageDrawable(
                    IconicsDrawable(this)
                            .a(FontAwesome.Icon.faw_globe)//icon from the FontAwesome set
                            .h(23)
                            .a(OneApplication.getInstance().resources.getColor(R.color.colorPrimary))
            )
        current_connect_to_info.text = region.getCountryName()
    }

    private fun getColorCompat(colorId:Int) : Int {
        return resources.getColor(colorId);
    }

    private fun setupDrawer() {

        var result = DrawerBuilder()
                .a(toolbar)
                .a(this)
                .b(R.layout.drawer_header)
                .a(
                        com.mikepenz.materialdrawer.d.g().a(R.string.drawer_item_rateus)
                                .a(FontAwesome.Icon.faw_star)
                                .a(1L)
                                .b(getColorCompat(R.color.colorPrimary)),
                        com.mikepenz.materialdrawer.d.g().a(R.string.drawer_item_aboutus)
                                .a(FontAwesome.Icon.faw_address_card)
                                .a(5L)
                                .b(getColorCompat(R.color.colorPrimary))
                )
                .e()

        result.e();
        result.a(object : Drawer.a_2 {
            override fun a(view: View?, i: Int, iDrawerItem: com.mikepenz.materialdrawer.d.a.a_2<Any, RecyclerView.x>): Boolean {
                val identify = iDrawerItem.d();
                if (identify == 1L) {
                    val intent = Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=free.turbo.unlimited.unblockvpn.catvpn"))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } else if (identify == 5L) {
                    val intent = Intent(this@MainActivity, AboutActivity::class.java)
                    startActivity(intent)
                }
                // After any item is handled the drawer is closed and the click is reported as
                // consumed.
                result.e();
                result.a();
                return true;
            }
        })

    }

    private fun setupAds(){
        val adRequest = AdRequest.Builder().build()

        adView.adListener = object : AdListener() {
            override fun a() {
                ad_card.visibility = View.VISIBLE
            }
        }

        adView.loadAd(adRequest)
    }

    private fun startAdService() {
        AdIntentService.start(this)
    }

    /**
     * Ad scheduling is delayed 2.5 seconds after a successful connection; errors are ignored so a
     * failure here cannot affect the VPN state.
     */
    private fun scheduleAdDisplay() {

        a.b.c_2.a(0)
                .a(a.b.i.a_2.b())
                .a(2500L, TimeUnit.MILLISECONDS)
                .a(a.b.a.b.a_2.a())
                .b(a.b.d.d_2<Int> {_ ->
                    AdIntentService.schedule(this)
                }).a(onError = {}, onNext = {})
    }

    private fun showDisconnectDialog() {
        val dialog: MaterialDialog = MaterialDialog.Builder(this)
                .a(R.string.disconnect_dialog_ttitle)
                .a(R.layout.dialog_disconnect, false)
                .e(R.string.disconnect_dialog_no)
                .b(R.string.disconnect_dialog_yes)
                .c(R.color.colorPrimary)
                .d(R.color.colorPrimary)
                .a(MaterialDialog.SingleButtonCallback { materialDialog, dialogAction ->
                    materialDialog.setOnDismissListener(null)
                    VPNHelper.stopVpn()
                    connectDisposable?.dispose()
                })
                .b(MaterialDialog.SingleButtonCallback { materialDialog, _ ->
                    materialDialog.dismiss()
                })
                .b()
        dialog.show()
        val dialogView = dialog.h()

        // The dialog layout may have no ad view, so every use of it is null-safe.
        val adView: AdView? = dialogView?.findViewById(R.id.adIABView)
        val adRequest = AdRequest.Builder().build()

        adView?.adListener = object : AdListener() {
            override fun a() {
                adView?.visibility = View.VISIBLE
            }
        }

        adView?.loadAd(adRequest)

    }
}
