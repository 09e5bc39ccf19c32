/*
 * Stand-in for the Google Mobile Ads service, which is not rebuilt here: initialisation needs no
 * network and completes at once.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    /** Reports completion on the main thread, after the caller returns. */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(new InitializationStatus());
            }
        });
    }

    /** Runs the task later on the main looper, so ad callbacks arrive asynchronously. */
    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
