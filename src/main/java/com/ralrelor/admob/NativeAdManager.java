/*
 * Keeps one preloaded native ad in a static slot. getNativeAd hands out the cached ad and starts
 * loading the next one. If the slot is empty, it starts a load that delivers straight to the
 * caller.
 */
package com.ralrelor.admob;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class NativeAdManager {
    private final static String tag=NativeAdManager.class.getSimpleName();
    private static UnifiedNativeAd unifiedNativeAd;

    /**
     * 获取原生广告, 取出后自动加载下一条广告
     * @param listener 加载成功回调
     */
    synchronized public static void getNativeAd(final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
        // A cached ad is delivered synchronously, after the next preload has been started.
        if (unifiedNativeAd != null) {
            //有广告直接回调
            UnifiedNativeAd showItem = unifiedNativeAd;
            unifiedNativeAd = null;
            preloadNativeAd(null);
            listener.onUnifiedNativeAdLoaded(showItem);
        } else {
            //没有广告加载一次
            preloadNativeAd(listener);
        }
    }

    /**
     * 预加载原生广告
     * @param listener 加载成功回调
     */
    protected static void preloadNativeAd(final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
        Log.d(tag, "AdMob开始加载原生广告");
        AdLoader.Builder builder = new AdLoader.Builder(AdMobContext.appContext, AdMobContext.AdUnitId_Native);
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                // The parameter shadows the static field, hence the class-qualified name. With no
                // listener, the ad simply stays in the slot and replaces any previous one.
                NativeAdManager.unifiedNativeAd = unifiedNativeAd;
                Log.d(tag, "AdMob加载原生广告成功");
                if (listener != null) {
                    // With a listener, the ad goes to that listener, the slot is emptied and
                    // another preload begins, so the slot later holds a different ad.
                    listener.onUnifiedNativeAdLoaded(NativeAdManager.unifiedNativeAd);
                    //回调一次后, 自动再加载一次
                    NativeAdManager.unifiedNativeAd = null;
                    NativeAdManager.preloadNativeAd(null);
                }
            }
        });
        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(tag, "AdMob加载原生广告失败");
                // A failed load empties the slot and drops any ad already cached there.
                unifiedNativeAd = null;
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        builder.build().loadAd(adRequest);
    }
}
