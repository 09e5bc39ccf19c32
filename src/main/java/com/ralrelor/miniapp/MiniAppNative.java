/*
 * Exposes back() to page JavaScript and hands the call to MiniAppView.back on the UI thread
 * through HandlerUtil, because WebView JavaScript interface calls arrive on a background thread.
 */
package com.ralrelor.miniapp;

import android.webkit.JavascriptInterface;

import com.valretro.common.util.HandlerUtil;

/**
 * 供网页 JavaScript 调用的原生接口
 */
public class MiniAppNative {

    private MiniAppView miniAppView;

    public MiniAppNative(MiniAppView miniAppView) {
        this.miniAppView = miniAppView;
    }

    @JavascriptInterface
    public void back() {
        HandlerUtil.updateUI(miniAppView.getActivity(), new HandlerUtil.Handle() {
            public void updateUI(Object... objs) {
                miniAppView.back();
            }
        });
    }
}
