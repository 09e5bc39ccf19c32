/*
 * Keeps at most one preloaded interstitial in a static field and shows it on demand. Each ad
 * handed out triggers a load of the next one. When none is ready, a load is started and the
 * caller's close callback runs at once.
 */
package com.ralrelor.admob;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ralrelor.core.Profile;

public class FullAdManager {
    private final static String tag=FullAdManager.class.getSimpleName();
    /**
     * Assigned only when a load succeeds, and cleared when the ad is taken or a load fails.
     */
    private static InterstitialAd fullAd;

    public static void showAd(final FullAdListener adListener) {
        if(Profile.isPro(AdMobContext.appContext)) {
            // Pro users skip ads, but the callback still runs so the caller can continue.
            adListener.onAdClose();
            return;
        }

        final InterstitialAd interstitialAd = getFullAd();
        if (interstitialAd != null) {
            // The callback fires after the user closes the ad, not when it appears.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    adListener.onAdClose();
                }
            });
            interstitialAd.show();
        } else {
            adListener.onAdClose();
        }
    }

    /**
     * 预加载插屏广告
     */
    protected static void preloadFullAd() {
        //加载插屏
        Log.d(tag, "AdMob开始加载插屏广告");
        final InterstitialAd interstitialAd = new InterstitialAd(AdMobContext.appContext);
        interstitialAd.setAdUnitId(AdMobContext.AdUnitId_Full);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(tag, "AdMob加载插屏广告成功");
                fullAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(tag, "AdMob加载插屏广告失败: " + errorCode);
                fullAd = null;
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    private static InterstitialAd getFullAd() {
        // The cached ad is taken, the field is cleared and the next preload starts before the ad
        // is returned.
        if(fullAd != null && fullAd.isLoaded()) {
            InterstitialAd showItem = fullAd;
            fullAd = null;
            FullAdManager.preloadFullAd();
            return showItem;
        }
        //没有广告加载一次
        preloadFullAd();
        // Without a ready ad this call shows nothing; only a later call can use the ad now
        // loading.
        return null;
    }

    public interface FullAdListener {
        void onAdClose();
    }
}
