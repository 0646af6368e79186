/*
 * Starts the AppLovin SDK with MAX mediation and, once it is initialized, has AdLovinHelper create
 * and load the rewarded ad. The unit id used is the one given to setLovinAdUnitId if any,
 * otherwise normalLovinUnitId. isInitializing is true from the start of adMobSDKInit until the
 * init callback runs. Watch requests are forwarded to AdLovinHelper, and runtime exceptions are
 * printed instead of thrown.
 */
package com.velvatro.helper;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.velvatro.BaseActivity;
import com.velvatro.RGInerface.RGCallBackFunction;

public class AdMobLovinHelper {
    public static final String Tag = "AdMobHelper";
    private final String normalLovinUnitId = "YOUR_MAX_AD_UNIT_ID";
    private String currentUnitId = null;

    private static AdMobLovinHelper _instance;
    public boolean isInitializing = false;

    public static AdMobLovinHelper getInstance() {
        if (_instance == null) {
            _instance = new AdMobLovinHelper();
        }
        return _instance;
    }

    public void adMobSDKInit() {
        isInitializing = true;
        AppLovinSdk.getInstance( BaseActivity.current ).setMediationProvider( "max" );
        AppLovinSdk.initializeSdk( BaseActivity.current, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {
                isInitializing = false;
                // The unit id is read when initialization completes, so setLovinAdUnitId must be
                // called before then to affect this ad.
                if (currentUnitId != null ){
                    AdLovinHelper.getInstance().createRewardedAd( currentUnitId );
                }
                else{
                    AdLovinHelper.getInstance().createRewardedAd( normalLovinUnitId );
                }
            }
        } );
        AppLovinPrivacySettings.setIsAgeRestrictedUser( false, BaseActivity.current );
    }

    public void setLovinAdUnitId(String adUnitId)
    {
        // A null or empty id is ignored, so the earlier id stays in use.
        if ( adUnitId != null && adUnitId.length() > 0 ) {
            currentUnitId = adUnitId;
        }
    }
    
    public void adModDoWatch(RGCallBackFunction vCallbackFunc) {
        try {
            AdLovinHelper.getInstance().rg_doAdPlayer(vCallbackFunc);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
