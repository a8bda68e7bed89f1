/*
 * Runs ad load and show requests on the IntentService worker thread and hands each real ad call to
 * the main thread. Callers start it with an action string; onHandleIntent dispatches on that
 * action, lazily creates the shared static InterstitialAdHelper and posts the matching helper call
 * through MainThreadRunner. A show request either marks the helper to show once loading finishes
 * or, when an ad is already loaded, launches AdDummyActivity. That activity then calls the static
 * handleAdDummyAction methods, which need the helper to exist already.
 */
package free.turbo.unlimited.unblockvpn.catvpn.ad;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.tracking.core.Tracker;

import free.turbo.unlimited.unblockvpn.catvpn.ui.AdDummyActivity;

import vpn.privacy.proxy.tam.OneApplication;

public class AdIntentService extends IntentService {

    /**
     * Action strings matched in onHandleIntent; each load/show pair drives one of the helper's two
     * independent ad slots.
     */
    public static final String LOAD_INTER_AD_ACTION =
            "onelab.onevpn.ad.action.load_inter_ad";
    public static final String SHOW_INTER_AD_ACTION =
            "onelab.onevpn.ad.action.show_inter_ad";

    public static final String LOAD_INTER_CONNECTION_TEST_AD_ACTION =
            "onelab.onevpn.ad.action.load_inter_connection_test_ad";
    public static final String SHOW_INTER_CONNECTION_TEST_AD_ACTION =
            "onelab.onevpn.ad.action.show_inter_connection_test_ad";

    /**
     * IntentService takes a name for its worker thread.
     */
    public AdIntentService() {
        super("AdIntentService");
    }

    /**
     * Static so the helper and its loaded ad outlive each short-lived service instance and stay
     * reachable from the static handleAdDummyAction methods.
     */
    public static InterstitialAdHelper adHelper;
    /**
     * Built from OneApplication.getInstance() rather than this service, and only once, so later
     * requests reuse the same helper state.
     */
    private void initAdHelper() {
        if (adHelper == null) {
            adHelper = new InterstitialAdHelper(OneApplication.getInstance());
        }
    }

    /**
     * The intent reaches onHandleIntent on the worker thread, not on the caller's thread.
     */
    public static void requestLoadInterAd(Context context){
        Intent intent = new Intent(context,AdIntentService.class);
        intent.setAction(LOAD_INTER_AD_ACTION);
        context.startService(intent);
    }

    public static void requestShowInterAd(Context context){
        Intent intent = new Intent(context,AdIntentService.class);
        intent.setAction(SHOW_INTER_AD_ACTION);
        context.startService(intent);
    }

    // Called from AdDummyActivity; a null adHelper throws NullPointerException, which it catches.
    public static void handleAdDummyActionOne(){
        adHelper.showInterAd();
    }

    /**
     * Connection-test counterpart of handleAdDummyActionOne; it also throws NullPointerException
     * if no request has created adHelper yet.
     */
    public static void handleAdDummyActionTwo(){
        adHelper.showConnectionTestAd();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null){
            String action = intent.getAction();
            Tracker
                    .log("AdIntentService","onHandleIntent action = "+action);
            // A null intent or an action matching none of the four strings does nothing beyond the
            // log line.
            if (LOAD_INTER_AD_ACTION.equals(action)) {
                loadInterAd();
            } else if (SHOW_INTER_AD_ACTION.equals(action)){
                showInterAd();
            } else if (LOAD_INTER_CONNECTION_TEST_AD_ACTION.equals(action)) {
                loadConnectionTestAd();
            } else if (SHOW_INTER_CONNECTION_TEST_AD_ACTION.equals(action)){
                showConnectionTestAd();
            }
        }
    }

    private void loadInterAd(){
        initAdHelper();
        if(adHelper == null){return;}
        // InterstitialAd calls must run on the main thread, so the load is posted there and the
        // worker thread returns at once.
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                adHelper.loadInterAd();
            }
        });
    }

    private void loadConnectionTestAd(){
        initAdHelper();
        if(adHelper == null){return;}
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                adHelper.loadConnectionTestAd();
            }
        });
    }

    private void showInterAd(){
        initAdHelper();
        if(adHelper == null){return;}
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                // Not loaded yet: the ready flag makes the helper's onAdLoaded show the ad as soon
                // as it arrives. Loaded: the dummy activity is started, and it shows the ad.
                if(!adHelper.isInterAdLoaded()){
                    adHelper.setInterReadyToShow();
                }else{
                    launchDummyForInterAd();
                }
            }
        });
    }

    private void showConnectionTestAd(){
        initAdHelper();
        if(adHelper == null){return;}
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                if(!adHelper.isConnectionTestAdLoaded()){
                    adHelper.setConnectionTestReadyToShow();
                }else{
                    launchDummyForConnectionTestAd();
                }
            }
        });
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because a Service is not an Activity context; without it
     * startActivity throws. The "1" extra distinguishes this launch from
     * launchDummyForConnectionTestAd, which passes "2".
     */
    private void launchDummyForInterAd(){
        Intent launchActivityIntent =
                new Intent(this, AdDummyActivity.class);
        launchActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchActivityIntent.putExtra(
                "ad_dummy_action",
                "1"
        );
        startActivity(launchActivityIntent);
    }

    private void launchDummyForConnectionTestAd(){
        Intent launchActivityIntent =
                new Intent(this, AdDummyActivity.class);
        launchActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchActivityIntent.putExtra(
                "ad_dummy_action",
                "2"
        );
        startActivity(launchActivityIntent);
    }

}
