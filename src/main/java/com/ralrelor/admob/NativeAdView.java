/*
 * Frame layout that shows one native ad. It stays hidden until NativeAdManager delivers an ad. It
 * then fills the headline, the advertiser or store line, the call-to-action and the icon, and
 * registers those views with the SDK. It asks for a new ad when built and again on every resume of
 * its activity, and destroys the ad it replaces.
 */
package com.ralrelor.admob;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.valretro.R;
import com.valretro.common.activity.CommonBaseActivity;
import com.ralrelor.core.Profile;

public class NativeAdView extends FrameLayout {

    /**
     * The ad currently shown; it is destroyed when another ad replaces it.
     */
    private UnifiedNativeAd nativeAd;
    private UnifiedNativeAdView nativeAdView;
    private Button callToActionView;
    private TextView primaryView;
    private TextView secondaryView;
    private TextView tertiaryView;
    private ImageView iconView;

    public NativeAdView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            // Pro users get a hidden, empty view with no ad request.
            if (Profile.isPro(getContext())) {
                setVisibility(View.GONE);
                return;
            }
            // Hidden until the first ad arrives through showAd.
            setVisibility(View.GONE);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.ad_native, null);
            nativeAdView = view.findViewById(R.id.native_ad_view);
            primaryView = view.findViewById(R.id.primary);
            secondaryView = view.findViewById(R.id.secondary);
            callToActionView = view.findViewById(R.id.cta);
            iconView = view.findViewById(R.id.icon);

            addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            // 加载广告
            showAd();
            ((CommonBaseActivity)context).addOnActivityStateListener(new CommonBaseActivity.OnActivityStateListener() {
                @Override
                public void onResume() {
                    // Each time the hosting activity resumes, a new ad is requested. The
                    // constructor casts the context to CommonBaseActivity to register this
                    // listener, so the view must live in such an activity.
                    showAd();
                }

                @Override
                public void onPause() {

                }
            });
        }
    }

    private void showAd() {
        // The listener may run at once when an ad is cached, or later when a load completes.
        NativeAdManager.getNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                NativeAdView.this.setNativeAd(unifiedNativeAd);
                NativeAdView.this.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Returns true when the ad has a store but no advertiser.
     */
    private boolean adHasOnlyStore(UnifiedNativeAd ad) {
        String store = ad.getStore();
        String advertiser = ad.getAdvertiser();
        // For example, a set store and an empty advertiser give true; a set store and a set
        // advertiser give false, so the advertiser is preferred.
        return !TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser);
    }

    /**
     * Populates a {@link UnifiedNativeAdView} object with data from a given
     * {@link UnifiedNativeAd}.
     *
     * @param nativeAd the object containing the ad's assets
     */
    private void setNativeAd(UnifiedNativeAd nativeAd) {
        // Each ad is handed out once, so the one shown before is released here.
        if (this.nativeAd != null && this.nativeAd != nativeAd) {
            this.nativeAd.destroy();
        }
        this.nativeAd = nativeAd;

        String secondaryText = "";
        String store = nativeAd.getStore();
        String advertiser = nativeAd.getAdvertiser();
        String headline = nativeAd.getHeadline();
        String body = nativeAd.getBody();

        String cta = nativeAd.getCallToAction();

        NativeAd.Image icon = nativeAd.getIcon();

        // The call-to-action and headline views are registered with the ad view on every call.
        nativeAdView.setCallToActionView(callToActionView);
        nativeAdView.setHeadlineView(primaryView);
        secondaryView.setVisibility(VISIBLE);

        // Secondary line choice: the store if only the store is set, else the advertiser, else
        // blank. The chosen view is registered with the SDK as the store view or the advertiser
        // view.
        if (adHasOnlyStore(nativeAd)) {
            nativeAdView.setStoreView(secondaryView);
            secondaryText = store;
        } else if (!TextUtils.isEmpty(advertiser)) {
            nativeAdView.setAdvertiserView(secondaryView);
            secondaryText = advertiser;
        } else {
            secondaryText = "";
        }

        primaryView.setText(headline);
        callToActionView.setText(cta);
        secondaryView.setText(secondaryText);
        secondaryView.setVisibility(View.VISIBLE);

        // Without an icon, the image view is removed from the layout.
        if (icon != null) {
            iconView.setVisibility(VISIBLE);
            iconView.setImageDrawable(icon.getDrawable());
        } else {
            iconView.setVisibility(GONE);
        }

        // The body text is shown only when a tertiary view is present.
        if (tertiaryView != null) {
            tertiaryView.setText(body);
            nativeAdView.setBodyView(tertiaryView);
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        nativeAdView.setNativeAd(nativeAd);
    }

}
