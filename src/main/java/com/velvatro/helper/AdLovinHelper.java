/*
 * Wraps a single MAX rewarded ad and serves as its listener, linking the ad's life cycle to the
 * caller's callback. AdMobLovinHelper calls createRewardedAd once the SDK is ready, which builds
 * the ad and starts a load. rg_doAdPlayer stores the callback and shows the ad if it is ready;
 * otherwise it starts a load and shows a no-fill prompt, and onAdLoaded later shows the ad if a
 * callback is still pending. The callback is answered with "Complete" on reward, or with
 * "SeeVdFailed" on display failure or on a close without completion. Failed loads retry with
 * growing delays, and every failure code is kept per ad unit.
 */
package com.velvatro.helper;

import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.velvatro.BaseActivity;
import com.velvatro.RGInerface.RGCallBackFunction;
import com.velvatro.util.RGAndroidUnityHelper;
import com.velvatro.util.UnityMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

class AdLovinHelper implements MaxRewardedAdListener {
    /**
     * Set only by onRewardedVideoCompleted and cleared on each show request; onAdHidden uses it to
     * tell a finished view from an early close.
     */
    private boolean rg_seeFinish;

    public static final String Tag = "AdLovinHelper";

    private static AdLovinHelper _instance;
    private MaxRewardedAd rewardedAd;
    /**
     * The pending request; while it is non-null, a finished load shows the ad at once.
     */
    private RGCallBackFunction callback = null;
    /**
     * Number of consecutive load failures, which sets the retry delay; a successful load sets it
     * back to 0.
     */
    private int retryAttempt;
    private boolean notFillFlag = false;

    /**
     * Maps each ad unit id to the distinct error codes seen for its load and display failures.
     */
    private HashMap<String,HashSet<Integer>> _videoFailedReasonMap = new HashMap<String,HashSet<Integer>>();

    public static AdLovinHelper getInstance() {
        if (_instance == null) {
            _instance = new AdLovinHelper();
        }
        return _instance;
    }

    AdLovinHelper() {
        rg_seeFinish = false;
    }

    /**
     * Replaces any earlier ad object, binds this listener and starts the first load for the given
     * unit id.
     */
    void createRewardedAd(final String unitId) {
        Log.d(Tag, "unitId: " + unitId); 
        rewardedAd = MaxRewardedAd.getInstance( unitId, BaseActivity.current );
        rewardedAd.setListener( this );
        rewardedAd.loadAd();
    }

    void rg_doAdPlayer(RGCallBackFunction vCallbackFunc)
    {
        // Before createRewardedAd has run, for example while the SDK is still initializing, the
        // request fails at once with the prompt.
        if (rewardedAd == null) {
            if (vCallbackFunc != null)
                vCallbackFunc.onComplete("SeeVdFailed");
            showDisplayerrorAlert();
            return;
        }
        // The callback is stored even when no ad is ready, so that onAdLoaded can show the ad for
        // this request when the load completes.
        callback = vCallbackFunc;
        rg_seeFinish = false;
        if (rewardedAd.isReady()) {
            rewardedAd.showAd();
        }else{
            rewardedAd.loadAd();
            showDisplayerrorAlert();
        }
    }

    public void showDisplayerrorAlert() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("title", "system_131845");
        map.put("msg", "ad_not_fill");
        UnityMessage.send("PayShowPrompt",map);
    }

    /**
     * Shows the ad immediately if a request is waiting, resets the retry state and reports "1" as
     * the video state.
     */
    @Override
    public void onAdLoaded(final MaxAd maxAd)
    {
        if ( callback != null )
        {
            rewardedAd.showAd();
        }
        // Reset retry attempt
        notFillFlag = false;
        retryAttempt = 0;
        RGAndroidUnityHelper.SyncVideoState("1");
        UnityMessage.SendRemoteLog("AdLoaded");
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error)
    {
        int code = error.getCode();
        UnityMessage.SendRemoteLog("AdLoadFailed - " + code);

        // A set per unit id keeps each error code once, no matter how often it repeats.
        if (_videoFailedReasonMap.containsKey(adUnitId)) {
            HashSet<Integer> reasonSet =_videoFailedReasonMap.get(adUnitId);
            if (!reasonSet.contains(code)) {
                reasonSet.add(code);
            }
        }else{
            HashSet<Integer> reasonSet = new HashSet<Integer>();
            reasonSet.add(code);
            _videoFailedReasonMap.put(adUnitId,reasonSet);
        }

        RGAndroidUnityHelper.SyncVideoState("0");
        Boolean retryLoading = true;
        // Code 204 sets notFillFlag; every other code clears it.
        if (code==204){
            notFillFlag = true;
        }else {
            notFillFlag = false;
        }

        if ( retryLoading )
        {
            // Rewarded ad failed to load
            // We recommend retrying with exponentially higher delays up to a maximum delay (in this case 64 seconds)

            retryAttempt++;
            // The delay is 2^min(6, attempt) seconds: attempt 1 gives 2 s, attempt 3 gives 8 s,
            // and attempt 6 or later stays at 64 s.
            long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow( 2, Math.min( 6, retryAttempt ) ) );

            new Handler().postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    // Reloads the same ad object; if the load succeeds, onAdLoaded resets
                    // retryAttempt.
                    rewardedAd.loadAd();
                }
            }, delayMillis );
        }
        Log.e(Tag, "onAdLoadFailed  errorCode: " + code);
    }

    @Override
    public void onAdDisplayed(final MaxAd maxAd)
    {
    }

    @Override
    public void onAdDisplayFailed(final MaxAd maxAd, final MaxError error)
    {
        int code = error.getCode();
        // The pending request is answered and cleared first, so the reload does not show it again.
        if ( callback != null ) {
            callback.onComplete( "SeeVdFailed" );
            callback = null;
        }
        // Starts a new load so that a later request can find an ad ready.
        rewardedAd.loadAd();
        UnityMessage.SendRemoteLog("AdDisplayFailed - " + code);

        // Used as the map key when the SDK passes no ad object.
        String adUnitId = "default-id-max-ad-null";
        if (maxAd !=null ){
            adUnitId = maxAd.getAdUnitId();
        }
        if(_videoFailedReasonMap.containsKey(adUnitId)){
            HashSet<Integer> reasonSet = _videoFailedReasonMap.get(adUnitId);
            if (!reasonSet.contains(code)){
                reasonSet.add(code);
            }
        }else {
            HashSet<Integer> reasonSet = new HashSet<Integer>();
            reasonSet.add(code);
            _videoFailedReasonMap.put(adUnitId,reasonSet);
        }
    }

    @Override
    public void onAdClicked(final MaxAd maxAd)
    {
    }

    @Override
    public void onAdHidden(final MaxAd maxAd)
    {
        // A close after completion only logs the network, because onUserRewarded answers the
        // callback; a close without completion reports failure and clears the request.
        if (rg_seeFinish) {
            AdHelper.getInstance().trackNetWork();
        }else{
            if ( callback != null ){
                callback.onComplete( "SeeVdFailed" );
                callback = null;
            }
        }
        // Each close starts the next load, so the following request can find an ad ready.
        rewardedAd.loadAd();
    }

    @Override
    public void onRewardedVideoStarted(final MaxAd maxAd)
    {
    }

    @Override
    public void onRewardedVideoCompleted(final MaxAd maxAd)
    {
        rg_seeFinish = true;
    }

    @Override
    public void onUserRewarded(final MaxAd maxAd, final MaxReward maxReward)
    {
        // The network is logged before "Complete" is sent; the callback is then cleared so that a
        // later close cannot also report failure.
        AdHelper.getInstance().trackNetWork();
        if ( callback != null ) {
            callback.onComplete("Complete");
        }
        callback = null;
    }
}
