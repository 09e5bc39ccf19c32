/*
 * Stand-in for the Google Mobile Ads service, which is not rebuilt here: a banner that shows a
 * plain local ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Usable as the root of a layout; it reads no attributes.
 */
public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the text "Sample ad" on the main thread, once, without any network. */
    public void loadAd(AdRequest adRequest) {
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                if (getChildCount() == 0) {
                    TextView text = new TextView(getContext());
                    text.setText("Sample ad");
                    addView(text);
                }
            }
        });
    }
}
