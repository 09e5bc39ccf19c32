package com.webapp.bridge;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.webapp.core.WebappView;

/**
 * A native function a page calls through JsBridge; run comes on the main thread.
 */
public abstract class JsInvoker {

    public abstract void run(WebappView webappView, JSONObject params, String callId);

    /**
     * Answers the page's call callId with value: runs window.plus.bridge._onCallback(callId, value),
     * both as JSON literals with non-ASCII characters escaped (null becomes null).
     */
    public static void returnData(WebappView webappView, String callId, Object value) {
        webappView.evaluateJavascript("window.plus.bridge._onCallback("
                + JSON.toJSONString(callId, SerializerFeature.BrowserCompatible) + ","
                + JSON.toJSONString(value, SerializerFeature.BrowserCompatible) + ");", null);
    }
}
