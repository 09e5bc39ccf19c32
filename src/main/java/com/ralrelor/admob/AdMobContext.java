/*
 * Holds the application context for the ad managers and starts the ad SDK. For pro users only the
 * context is stored and the SDK is never initialized. Otherwise, once initialization completes,
 * one interstitial ad and one native ad are preloaded.
 */
package com.ralrelor.admob;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.ralrelor.core.Profile;

public class AdMobContext {
    private final static String tag=AdMobContext.class.getSimpleName();

    /**
     * Set by init and read by FullAdManager and NativeAdManager, so init must run before they load
     * ads.
     */
    protected static Context appContext;
    /**
     * 原生广告ID
     */
    protected final static String AdUnitId_Native = "ca-app-pub-XXXXXXXXXXXXXXXX/NATIVE_AD_UNIT_ID";
    /**
     * 插屏广告ID
     */
    protected final static String AdUnitId_Full = "ca-app-pub-XXXXXXXXXXXXXXXX/FULL_AD_UNIT_ID";

    /**
     * 初始化广告
     * @param context 上下文
     */
    public static void init(Context context) {
        appContext = context;
        if(Profile.isPro(context)) {
            return;
        }
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // Logs each adapter's status as JSON.
                Log.d(tag, "AdMob初始化完成" + JSON.toJSON(initializationStatus.getAdapterStatusMap()));
                // 预加载插屏广告
                FullAdManager.preloadFullAd();
                //预加载原生广告
                NativeAdManager.preloadNativeAd(null);
            }
        });
    }

}
