package com.webapp.bridge;

import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.HandlerUtil;
import com.webapp.core.WebappView;

/**
 * The "PlusNative" JavaScript interface of a WebappView. A page calls
 * {@code PlusNative.invoke(name, JSON.stringify(params), callId)}; the invoker
 * PlusNative.getInvoker(name) runs with the parsed params on the main thread. Invokers that return
 * a value answer through JsInvoker.returnData, which calls the page's
 * {@code window.plus.bridge._onCallback(callId, value)}; an unknown name or bad JSON is answered
 * there with {"error": message}.
 */
public class JsBridge {
    private final WebappView webappView;

    public JsBridge(WebappView webappView) {
        this.webappView = webappView;
    }

    @JavascriptInterface
    public void invoke(final String name, final String params, final String callId) {
        HandlerUtil.updateUI(webappView.getContext(), new HandlerUtil.Handle() {
            @Override
            public void updateUI(Object... args) {
                JsInvoker invoker = PlusNative.getInvoker(name);
                if (invoker == null) {
                    JsInvoker.returnData(webappView, callId, new JSONObject().fluentPut("error", "unknown invoker: " + name));
                    return;
                }
                JSONObject json;
                try {
                    json = JSON.parseObject(params);
                } catch (JSONException e) {
                    JsInvoker.returnData(webappView, callId, new JSONObject().fluentPut("error", "bad params: " + e.getMessage()));
                    return;
                }
                invoker.run(webappView, json, callId);
            }
        });
    }
}
