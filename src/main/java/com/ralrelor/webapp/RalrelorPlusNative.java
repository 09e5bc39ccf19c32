/*
 * Adds two JavaScript-callable actions to the web app bridge. Each method returns a JsInvoker that
 * reads fields from the call's JSON data and acts on the host activity of the calling WebappView,
 * either opening a url in MainActivity or showing a full-screen or banner ad.
 */
package com.ralrelor.webapp;

import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.valretro.R;
import com.valretro.common.util.StringUtil;
import com.ralrelor.activity.MainActivity;
import com.ralrelor.admob.BannerAdView;
import com.ralrelor.admob.FullAdManager;
import com.webapp.bridge.JsInvoker;
import com.webapp.bridge.PlusNative;
import com.webapp.core.WebappView;

public class RalrelorPlusNative extends PlusNative {
    public JsInvoker openWebPage() {
        return new JsInvoker() {
            @Override
            public void run(WebappView webappView, JSONObject data, String callid) {
                String url = data.getString("url");

                MainActivity.goToMain(webappView.getActivity(), url);
            }
        };
    }

    public JsInvoker showAd() {
        return new JsInvoker() {
            @Override
            public void run(final WebappView webappView, JSONObject data, String callid) {
                String adType = data.getString("adType");
                final String url = data.getString("url");
                // An empty adType returns before the switch; values other than "FullScreen" and
                // "Banner" match no case and do nothing.
                if (StringUtil.isEmpty(adType)) return;
                switch (adType) {
                    case "FullScreen":
                        FullAdManager.showAd(new FullAdManager.FullAdListener() {
                            @Override
                            public void onAdClose() {
                                // Navigation waits until the full-screen ad is closed, and is
                                // skipped when no url was given.
                                if (!StringUtil.isEmpty(url)) {
                                    MainActivity.goToMain(webappView.getActivity(), url);
                                }
                            }
                        });
                        break;
                    case "Banner":
                        // Each Banner call creates a new banner and adds it to the activity's
                        // contentView at full width, pinned to the bottom; the url field is not
                        // used in this case.
                        BannerAdView bannerAdView = new BannerAdView(webappView.getActivity(), null);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        RelativeLayout contentView = webappView.getActivity().findViewById(R.id.contentView);
                        contentView.addView(bannerAdView, lp);
                        break;
                }
            }
        };
    }
}
