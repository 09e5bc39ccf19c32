/*
 * Frame layout that hosts a banner ad: it is hidden for pro users, and otherwise it inflates the
 * banner layout, adds it at full width and loads an ad.
 */
package com.ralrelor.admob;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valretro.R;
import com.ralrelor.core.Profile;

public class BannerAdView extends FrameLayout {
    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor nothing is added.
        if(!isInEditMode()) {
            if(Profile.isPro(getContext())) {
                setVisibility(View.GONE);
            } else {
                // The root of R.layout.ad_banner is cast to AdView, so that layout must have an
                // AdView as its root.
                AdView bannerAd = (AdView) LayoutInflater.from(getContext()).inflate(R.layout.ad_banner, null);
                addView(bannerAd, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                AdRequest adRequest = new AdRequest.Builder().build();
                bannerAd.loadAd(adRequest);
            }

        }
    }

}
