/*
 * Stand-in for the Google Mobile Ads service, which is not rebuilt here: a plain local native ad.
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.ColorDrawable;

/**
 * The sample ad: headline "Sample ad", an advertiser and no store, a plain coloured icon.
 */
public class UnifiedNativeAd {

    public String getHeadline() {
        return "Sample ad";
    }

    public String getBody() {
        return "A local ad; no network is used.";
    }

    public String getCallToAction() {
        return "Open";
    }

    public String getAdvertiser() {
        return "Sample advertiser";
    }

    public String getStore() {
        return null;
    }

    public NativeAd.Image getIcon() {
        return new NativeAd.Image(new ColorDrawable(0xFF4285F4));
    }

    /** A local ad holds nothing to release. */
    public void destroy() {
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }
}
