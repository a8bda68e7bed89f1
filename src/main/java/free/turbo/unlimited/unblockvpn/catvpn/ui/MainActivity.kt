/*
 * Drives the main screen of a VPN client, where one button starts, cancels or offers to stop a
 * connection and animations show the current state. Status updates from VpnManager become one of
 * four strings (connecting, connected, disconnected, failed) pushed into connectStateSubject,
 * whose single subscriber updates the views and stores the last value in connectState, which the
 * click handler then reads. A connect attempt picks hosts, loads configs from ConfigRepository,
 * asks for VPN permission through startActivityForResult and resultHandler, imports a profile and
 * connects, retrying on error. Around this it logs analytics events, shows banner and interstitial
 * ads and builds a drawer with rate and about entries.
 */
package free.turbo.unlimited.unblockvpn.catvpn.ui

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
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
import com.facebook.appevents.AppEventsLogger
import android.support.v4.content.ContextCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import de.blinkt.openvpn.api.IOpenVPNAPIService
import free.turbo.unlimited.unblockvpn.catvpn.R
import free.turbo.unlimited.unblockvpn.catvpn.ad.AdIntentService
import free.turbo.unlimited.unblockvpn.catvpn.hosts.HostRepository
import free.turbo.unlimited.unblockvpn.catvpn.hosts.model.HostServer
import free.turbo.unlimited.unblockvpn.catvpn.hosts.model.ServerRegion
import free.turbo.unlimited.unblockvpn.catvpn.b.AppPrefs
import free.turbo.unlimited.unblockvpn.catvpn.c.ConfigRepository
import kotlinx.android.synthetic.main.activity_main.*
import vpn.connection.VpnManager
import vpn.connection.VpnErrorType
import vpn.connection.VpnStatus
import vpn.privacy.proxy.tam.OneApplication
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity(){

    /**
     * Callback handed over by VpnManager.prepareVpn when it needs the system permission dialog;
     * onActivityResult calls it with true only for RESULT_OK. It stays set after use, so a later
     * request-70 result goes to the last stored handler.
     */
    private var resultHandler : ((Boolean) -> Int)? = null

    /**
     * Subscription of the running connect attempt, set by startConnect and disposed on success, on
     * cancel from the button or dialog, and in onDestroy. Disposing only drops the Rx chain, which
     * is why the cancel paths also call VpnManager.stopVpn.
     */
    private var connectDisposable: Disposable? = null

    /**
     * Last state seen by the UI subscriber, empty until the first value arrives; the button treats
     * empty like disconnected, so a tap before any status starts a connection.
     */
    private var connectState: String = ""

    /**
     * bindConnectState runs before setupViews, so the state subscriber exists before the click
     * listener starts reading connectState.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        bindConnectState()
        setupViews()

        // The same page-enter event goes to Firebase Analytics and to the Facebook app events
        // logger, with an empty parameter bundle for Firebase.
        var mFirebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(OneApplication.getInstance());
        val bundle = Bundle()
        mFirebaseAnalytics.logEvent("mainpage_enter", bundle)

        var fb = AppEventsLogger.newLogger(this);

        fb.logEvent("mainpage_enter");

    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the VpnManager.bind(this) calls made in bindConnectState and connectVpn.
        VpnManager.unbindService(this)
        // A connect attempt still running ends with the screen that started it.
        connectDisposable?.dispose()
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the screen returns, so a region picked in CountyPickerActivity shows up
        // after coming back.
        refreshRegionInfo()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Fed both by the status observer and by connectVpn; as a PublishSubject it replays nothing,
     * so the subscriber only sees values pushed after bindConnectState subscribes.
     */
    private val connectStateSubject = PublishSubject.create<String>()

    /**
     * Supplies host configs for each connect attempt and is told through markIpUsed which host
     * failed to connect.
     */
    private val viewModel = ConfigRepository()

    /**
     * Sets up two subscriptions: one turns state strings into view changes on the main thread, the
     * other binds the VPN service and maps each raw status into those strings. Views change only
     * when the state differs from connectState, so a repeated connecting from both sources leaves
     * the running animations alone, while connectState is reassigned every time.
     */
    private fun bindConnectState() {
        connectStateSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = {
                    if (connectState != it) {
                        // Connected stops the ripple and rocket and plays the check mark from
                        // frame 0 under the connected label with an accent dot.
                        if (it == "connected") {
                            rippleBackground.stopRippleAnimation()
                            rippleBackground.visibility = View.GONE
                            main_button_text.visibility = View.GONE
                            main_button_sub_text.visibility = View.VISIBLE
                            status_dot.visibility = View.VISIBLE
                            status_dot.setTextColor(ContextCompat.getColor(this, R.color.accent))
                            main_button_sub_text.text = getString(R.string.connected)
                            rocketView.cancelAnimation()
                            rocketView.visibility = View.GONE
                            checkedView.visibility = View.VISIBLE
                            checkedView.setFrame(0)
                            checkedView.addAnimatorListener(object : Animator.AnimatorListener {
                                override fun onAnimationStart(animation: Animator?) {
                                }

                                override fun onAnimationEnd(animation: Animator?) {
                                }

                                override fun onAnimationCancel(animation: Animator?) {
                                }

                                override fun onAnimationRepeat(animation: Animator?) {
                                }
                            })
                            checkedView.playAnimation()
                        } else if (it == "disconnected" || it == "failed" ) {
                            // Disconnected and failed share one look: animations hidden, the main
                            // button text back and the not-connected label with a white dot.
                            rippleBackground.stopRippleAnimation()
                            rippleBackground.visibility = View.GONE
                            status_dot.visibility = View.VISIBLE
                            main_button_text.visibility = View.VISIBLE
                            main_button_sub_text.visibility = View.VISIBLE
                            main_button_sub_text.text = getString(R.string.not_connected)
                            status_dot.setTextColor(ContextCompat.getColor(this, R.color.white))
                            rocketView.visibility = View.GONE
                            checkedView.visibility = View.GONE
                        } else if (it == "connecting") {
                            // Connecting restarts the rocket from frame 0 and starts the ripple
                            // behind the button.
                            main_button_text.visibility = View.GONE
                            main_button_sub_text.visibility = View.VISIBLE
                            status_dot.visibility = View.VISIBLE
                            status_dot.setTextColor(ContextCompat.getColor(this, R.color.accent))
                            main_button_sub_text.text = getString(R.string.connecting)

                            rocketView.visibility = View.VISIBLE
                            checkedView.visibility = View.GONE
                            rocketView.setFrame(0)
                            rocketView.playAnimation()
                            rippleBackground.visibility = View.VISIBLE
                            rippleBackground.startRippleAnimation()
                        }
                    }
                    connectState = it
                })

        // Binding yields the service, then flatMap switches to its status stream; statuses are
        // handled on the main thread and an error only shows its message as a toast, after which
        // no further statuses arrive on this subscription.
        VpnManager.bind(this)
                .observeOn(Schedulers.io())
                .flatMap(Function<IOpenVPNAPIService, ObservableSource<VpnStatus>> { VpnManager.observeStatus() })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onNext = {
                            when {
                                // CONNECTED maps to connected, NOPROCESS and EXITING to
                                // disconnected, AUTH_FAIL to failed, and any other state name
                                // counts as connecting.
                                it.state == "CONNECTED" -> {
                                    connectStateSubject.onNext("connected")
                                }
                                it.state == "NOPROCESS" || it.state == "EXITING" -> {
                                    connectStateSubject.onNext("disconnected")
                                }
                                it.state == "AUTH_FAIL" -> {
                                    connectStateSubject.onNext("failed")
                                }
                                else -> {
                                    connectStateSubject.onNext("connecting")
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

        // The action depends on connectState: empty, failed or disconnected start a connection;
        // connecting stops the VPN and drops the attempt; connected asks first through the
        // disconnect dialog. Any other value does nothing.
        main_connect_button.setOnClickListener{
            if (connectState == "" || connectState == "failed" || connectState == "disconnected") {
                startConnect()
            } else if (connectState == "connecting") {
                VpnManager.stopVpn()
                connectDisposable?.dispose()
            } else if (connectState == "connected") {
                showDisconnectDialog()
            }

        }

        county_card.setUseNativeClick(true)
        // Opens the region picker; if starting it throws, the error is only logged.
        county_card.setOnClickListener {
            Log.i("DEBUG", "card click")
            val intent = Intent(this@MainActivity, CountyPickerActivity::class.java)
            try {
                startActivity(intent)
            } catch (e: Exception) {
                Log.e("DEBUG", e.toString());
            }
        }
    }

    /**
     * Preloads an interstitial and logs connect_begin before connecting.
     */
    private fun startConnect() {
        startAdService()

        var mFirebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(OneApplication.getInstance());
        val bundle = Bundle()
        mFirebaseAnalytics.logEvent("connect_begin", bundle)

        // Whichever host source emits first wins through merge and take(1), and its list is
        // ignored: flatMap only uses its arrival to start observeConnectState. getHostsForRegion
        // runs right here on the calling thread, because Observable.just takes a ready value and
        // subscribeOn only moves the subscription. Errors arrive only after the retries in
        // observeConnectState run out; they mark the state failed, toast the message and log
        // connect_failed.
        connectDisposable = Observable
                .merge(
                    HostRepository.localHostsObservable(),
                    Observable.just(HostRepository.getHostsForRegion(ServerRegion.optimalCode))
                )
                .take(1L)
                .subscribeOn(Schedulers.io())
                .flatMap(Function<List<*>, ObservableSource<String>> {_ ->
                        observeConnectState()
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onNext = {
                            if (it == "CONNECTED") {
                                // On CONNECTED the attempt is disposed and cleared, ending the
                                // connect chain, then an interstitial is scheduled and
                                // connect_success is logged.
                                connectDisposable?.dispose()
                                connectDisposable = null
                                scheduleAdDisplay()
                                var mFirebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(OneApplication.getInstance());
                                val bundle = Bundle()
                                mFirebaseAnalytics.logEvent("connect_success", bundle)
                            }
                        },
                        onError = {
                            connectStateSubject.onNext("failed")
                            Toast.makeText(this, it.message, Toast.LENGTH_LONG).show()
                            var mFirebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(OneApplication.getInstance());
                            val bundle = Bundle()
                            mFirebaseAnalytics.logEvent("connect_failed", bundle)
                        }
                )
    }

    /**
     * Connects to each host config emitted, through connectVpn. An error anywhere resubscribes the
     * whole chain, loading configs again, up to three more times, so one tap can make four
     * attempts.
     */
    private fun observeConnectState() : Observable<String> =
        viewModel.loadConfigs()
                .subscribeOn(Schedulers.io())
                .flatMap(Function<HostServer, ObservableSource<String>> { hostServer ->
                    connectVpn(hostServer)
                })
                .retry(3L)



    /**
     * Steps run in a fixed order: permission, connecting state, service binding, profile import,
     * connect. If prepareVpn emits false the chain completes empty, with no error and no
     * connection.
     */
    private fun connectVpn(hostServer: HostServer) : Observable<String>{
        // The VPN permission dialog answers through onActivityResult, request code 70
        return VpnManager.prepareVpn(this@MainActivity, {handle, intent ->
            resultHandler = handle
            startActivityForResult(intent, 70)
            0
        })
        .observeOn(Schedulers.io())
        .map(Function<Boolean, Boolean> { result ->
            connectStateSubject.onNext("connecting")
            result
        })
        .observeOn(Schedulers.io())
        .flatMap(Function<Boolean, ObservableSource<IOpenVPNAPIService>> {
            if (it) {
                VpnManager.bind(this)
            } else {
                Observable.empty<IOpenVPNAPIService>()
            }
        })
        .observeOn(Schedulers.io())
        .map(Function<IOpenVPNAPIService, String> {service ->
            val config = String( buildVpnConfigData(hostServer)!!, Charsets.UTF_8)
            // configData is Base64 text decoded to bytes and read as UTF-8 config text; the
            // profile is registered under the host name, and a missing profile or empty UUID
            // becomes a NO_PROFILE error, which the retry in observeConnectState catches.
            val vpnProfile = VpnManager.addProfile(hostServer.host, config)
            val uuid = vpnProfile?.mUUID ?: ""
            if (uuid.isEmpty()) {
                throw VpnErrorType.NO_PROFILE.createError()
            }
            uuid
        })
        .observeOn(Schedulers.io())
        .flatMap(Function<String, ObservableSource<String>> {profileUUID ->
            VpnManager.connectProfile(profileUUID)
                    .timeout(20L, TimeUnit.SECONDS)
                    .doOnError(Consumer<Throwable> {err ->
                        VpnManager.stopVpn()
                        // On a 20-second timeout or any connect error, the VPN is stopped and the
                        // host is reported to markIpUsed before the error travels on to the retry.
                        viewModel.markIpUsed(hostServer)
                    })
        })
    }

    /**
     * Returns null only for a null host; otherwise it decodes configData with the default Base64
     * flags, and Base64.decode throws IllegalArgumentException on malformed input.
     */
    private fun buildVpnConfigData(hostServer: HostServer?): ByteArray? {
        return hostServer?.let {
            Base64.decode(hostServer.configData.toByteArray(), Base64.DEFAULT)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Only request code 70 is handled; RESULT_OK gives the handler true, while any other
            // result, such as a cancelled dialog, gives false.
            70 -> {
                resultHandler?.invoke(resultCode == Activity.RESULT_OK)
            }
       }
    }

    private fun refreshRegionInfo() {

        // Builds a ServerRegion from the stored preference to get the flag and country name; for
        // the optimal code the flag is replaced by a 23 dp globe icon in the primary color.
        var region = ServerRegion()
        region.countryCode = AppPrefs.region
        region_flag.setImageResource(region.flagResId)
        if (region.countryCode == ServerRegion.optimalCode)
            region_flag.setImageDrawable(
                    IconicsDrawable(this)
                            .icon(FontAwesome.Icon.faw_globe)//icon from the FontAwesome set
                            .sizeDp(23)
                            .color(OneApplication.getInstance().resources.getColor(R.color.colorPrimary))
            )
        current_connect_to_info.text = region.countryName
    }

    private fun getColorCompat(colorId:Int) : Int {
        return resources.getColor(colorId);
    }

    private fun setupDrawer() {

        // The two items are told apart by identifier: 1 opens the store listing, 5 opens
        // AboutActivity.
        var result = DrawerBuilder()
                .withToolbar(toolbar)
                .withActivity(this)
                .withHeader(R.layout.drawer_header)
                .addDrawerItems(
                        PrimaryDrawerItem().withName(R.string.drawer_item_rateus)
                                .withIcon(FontAwesome.Icon.faw_star)
                                .withIdentifier(1L)
                                .withIconColor(getColorCompat(R.color.colorPrimary)),
                        PrimaryDrawerItem().withName(R.string.drawer_item_aboutus)
                                .withIcon(FontAwesome.Icon.faw_address_card)
                                .withIdentifier(5L)
                                .withIconColor(getColorCompat(R.color.colorPrimary))
                )
                .build()

        // Selection is cleared after building and after each click, so no item stays highlighted;
        // returning true marks the click handled.
        result.deselect();
        result.setOnDrawerItemClickListener(object : Drawer.OnDrawerItemClickListener {
            override fun onItemClick(view: View?, i: Int, iDrawerItem: IDrawerItem<Any, RecyclerView.ViewHolder>): Boolean {
                val identify = iDrawerItem.identifier;
                if (identify == 1L) {
                    val intent = Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=free.turbo.unlimited.unblockvpn.catvpn"))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } else if (identify == 5L) {
                    val intent = Intent(this@MainActivity, AboutActivity::class.java)
                    startActivity(intent)
                }
                result.deselect();
                result.closeDrawer();
                return true;
            }
        })

    }

    private fun setupAds(){
        val adRequest = AdRequest.Builder().build()

        // ad_card is made visible only once an ad loads; nothing here hides it again.
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                ad_card.visibility = View.VISIBLE
            }
        }

        adView.loadAd(adRequest)
    }

    private fun startAdService() {
        // Loading starts at connect time so an interstitial can be ready when scheduleAdDisplay
        // asks for it after success.
        AdIntentService.requestLoadInterAd(this)
    }

    private fun scheduleAdDisplay() {

        // Waits 2.5 seconds off the main thread, then asks the ad service to show the interstitial
        // from the main thread; the empty onError keeps an error from reaching the global Rx error
        // handler.
        Observable.just(0)
                .observeOn(Schedulers.io())
                .delay(2500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(Consumer<Int> {_ ->
                    AdIntentService.requestShowInterAd(this)
                }).subscribeBy(onError = {}, onNext = {})
    }

    private fun showDisconnectDialog() {
        // Confirming clears the dismiss listener, stops the VPN and drops any running attempt; the
        // new state arrives later from the status stream, not from this callback.
        val dialog: MaterialDialog = MaterialDialog.Builder(this)
                .title(R.string.disconnect_dialog_ttitle)
                .customView(R.layout.dialog_disconnect, false)
                .negativeText(R.string.disconnect_dialog_no)
                .positiveText(R.string.disconnect_dialog_yes)
                .positiveColorRes(R.color.colorPrimary)
                .negativeColorRes(R.color.colorPrimary)
                .onPositive(MaterialDialog.SingleButtonCallback { materialDialog, dialogAction ->
                    materialDialog.setOnDismissListener(null)
                    VpnManager.stopVpn()
                    connectDisposable?.dispose()
                })
                .onNegative(MaterialDialog.SingleButtonCallback { materialDialog, _ ->
                    materialDialog.dismiss()
                })
                .build()
        dialog.show()
        val dialogView = dialog.customView

        // The custom layout may hold a banner; if the custom view or the ad view is absent, the
        // safe calls skip loading, and otherwise the banner shows only once its ad loads.
        val adView: AdView? = dialogView?.findViewById(R.id.adIABView)
        val adRequest = AdRequest.Builder().build()

        adView?.adListener = object : AdListener() {
            override fun onAdLoaded() {
                adView?.visibility = View.VISIBLE
            }
        }

        adView?.loadAd(adRequest)

    }
}
