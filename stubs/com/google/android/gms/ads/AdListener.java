/*
 * Stand-in for the Google Mobile Ads service, which is not rebuilt here: ad events, each empty
 * unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    /** The stand-in never fails a load; this is here for callers that override it. */
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
