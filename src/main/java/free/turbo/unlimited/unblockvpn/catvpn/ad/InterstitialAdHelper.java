/*
 * Manages two independent interstitial slots, a general one and a connection-test one, each with
 * its own InterstitialAd, unit id and loaded, opened and ready-to-show flags. A load method builds
 * a fresh InterstitialAd, attaches a listener and requests an ad. The listener marks the slot
 * loaded and, if a show was requested meanwhile, shows it at once. A show method displays a loaded
 * ad or records the request in the ready flag for onAdLoaded to act on. Once an ad opens or
 * records an impression, its instance is dropped and the loaded flag cleared, so each show needs a
 * new load.
 */
package free.turbo.unlimited.unblockvpn.catvpn.ad;

import android.content.Context;
import android.text.TextUtils;

import com.tracking.core.Tracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdHelper {

    /**
     * Used only to construct each InterstitialAd.
     */
    private Context context;
    private InterstitialAd interAd;
    private boolean isInterAdLoaded = false;
    private boolean isInterAdOpened = false;
    /**
     * Set when a show is requested before the ad has loaded; onAdLoaded consumes it.
     */
    private boolean interReadyToShow = false;
    /**
     * Static, so shared by every helper instance; an empty value makes loadInterAd return before
     * any request.
     */
    private static String interAdUnitId = "";

    private boolean isConnectionTestAdLoaded = false;
    private boolean isConnectionTestAdOpened = false;
    private boolean connectionTestReadyToShow = false;
    private static String connectionTestAdUnitId = "";
    private InterstitialAd connectionTestInterAd;


    public InterstitialAdHelper(Context context){
        this.context = context;
    }

    public void loadInterAd(){
        // The unit id is cleared here, so loading stops at the empty check below
        interAdUnitId = "";

        if(TextUtils.isEmpty(interAdUnitId)){return;}
        Tracker
                .log("going to load ad");
        // A loaded ad that has not been shown is kept, because reloading would replace it.
        if(isInterAdLoaded){return;}

        // Clears a pending show request, so only a request made after this point triggers the
        // automatic show in onAdLoaded.
        interReadyToShow = false;
        // A new instance is made for each load; the previous one, if any, is dropped.
        interAd = new InterstitialAd(context);
        interAd.setAdUnitId(interAdUnitId);
        interAd.setAdListener(
                new AdListener() {
                    @Override
                    public void onAdClosed() {
                        Tracker
                                .log("ad is closed");
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        Tracker
                                .log("ad failed to load");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        Tracker
                                .log("ad left application");
                    }

                    @Override
                    public void onAdOpened() {
                        Tracker
                                .log("ad opened");
                        // Clearing the instance and the loaded flag together means the next
                        // showInterAd takes the not-ready path until a new load completes.
                        // onAdImpression repeats these same assignments, so both firing for one ad
                        // is harmless.
                        isInterAdOpened = true;
                        interAd = null;
                        isInterAdLoaded = false;
                    }

                    @Override
                    public void onAdLoaded() {
                        Tracker
                                .log("ad loaded mReadyToShow = "+interReadyToShow);
                        // The flag must be set before showInterAd, or that method would take its
                        // not-ready branch and only set the ready flag again. Example: show
                        // requested mid-load, interReadyToShow true, then here showInterAd sees
                        // loaded and a non-null interAd, calls show(), and the flag is cleared.
                        isInterAdLoaded = true;
                        if(interReadyToShow){
                            showInterAd();
                            interReadyToShow = false;
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        Tracker
                                .log("ad clicked");
                    }

                    @Override
                    public void onAdImpression() {
                        Tracker
                                .log("ad impressed");
                        isInterAdOpened = true;
                        interAd = null;
                        isInterAdLoaded = false;
                    }
                }
        );
        interAd.loadAd(buildAdRequest());
    }

    /**
     * Same flow as loadInterAd but on the connection-test fields; the two slots share only context
     * and buildAdRequest.
     */
    public void loadConnectionTestAd(){
        // The unit id is cleared here, so loading stops at the empty check below
        connectionTestAdUnitId = "";

        if(TextUtils.isEmpty(connectionTestAdUnitId)){return;}
        Tracker
                .log("going to load ad");
        if(isConnectionTestAdLoaded){return;}

        connectionTestReadyToShow = false;
        connectionTestInterAd = new InterstitialAd(context);
        connectionTestInterAd.setAdUnitId(connectionTestAdUnitId);
        connectionTestInterAd.setAdListener(
                new AdListener() {
                    @Override
                    public void onAdClosed() {
                        Tracker
                                .log("ad is closed");
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        Tracker
                                .log("ad failed to load");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        Tracker
                                .log("ad left application");
                    }

                    @Override
                    public void onAdOpened() {
                        Tracker
                                .log("ad opened");
                        isConnectionTestAdOpened = true;
                        connectionTestInterAd = null;
                        isConnectionTestAdLoaded = false;
                    }

                    @Override
                    public void onAdLoaded() {
                        Tracker
                                .log("ad loaded mReadyToShow = "+interReadyToShow);
                        // Set before showConnectionTestAd for the same reason as in the general
                        // slot's onAdLoaded.
                        isConnectionTestAdLoaded = true;
                        if(connectionTestReadyToShow){
                            showConnectionTestAd();
                            connectionTestReadyToShow = false;
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        Tracker
                                .log("ad clicked");
                    }

                    @Override
                    public void onAdImpression() {
                        Tracker
                                .log("ad impressed");
                        isConnectionTestAdOpened = true;
                        connectionTestInterAd = null;
                        isConnectionTestAdLoaded = false;
                    }
                }
        );
        connectionTestInterAd.loadAd(buildAdRequest());
    }

    /**
     * A plain request with no targeting options, built anew for each load.
     */
    private AdRequest buildAdRequest(){
        return
                new AdRequest
                        .Builder()
                        .build();
    }

    public boolean isInterAdLoaded() {
        return isInterAdLoaded;
    }

    public void setInterReadyToShow() {
        this.interReadyToShow = true;
    }

    public boolean isConnectionTestAdLoaded() {
        return isConnectionTestAdLoaded;
    }

    public void setConnectionTestReadyToShow() {
        this.connectionTestReadyToShow = true;
    }

    public void showInterAd() {
        // Both checks matter, since the open and impression callbacks null the instance and clear
        // the flag together; either one alone would show a discarded ad or call show on null.
        if(isInterAdLoaded() && interAd != null){
            Tracker
                    .log("ad is ready, going to show");
            interAd.show();
        }else{
            Tracker
                    .log("ad is not ready, set readyToShowFlag");
            // Consumed by the next onAdLoaded; a later loadInterAd clears it again when it starts.
            interReadyToShow = true;
        }
    }

    public void showConnectionTestAd() {
        // Same two-part readiness test as showInterAd, on the connection-test slot.
        if(isConnectionTestAdLoaded() && connectionTestInterAd != null){
            Tracker
                    .log("ad is ready, going to show");
            connectionTestInterAd.show();
        }else{
            Tracker
                    .log("ad is not ready, set readyToShowFlag");
            connectionTestReadyToShow = true;
        }
    }
}
