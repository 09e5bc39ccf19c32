package com.webapp.core;

import com.valretro.common.activity.CommonBaseActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out WebappViews. A view lives in the activity that took it (its dialogs and file chooser
 * use that activity, and WebappActivity destroys it in onDestroy), so a loaded view is kept per
 * webapp name and handed again only to the activity it lives in; any other activity gets a new one.
 */
public class WebappViewPool {
    private static final Map<String, WebappView> webviews = new HashMap<>();

    public static void getWebview(CommonBaseActivity activity, String url, final OnWebappViewListener listener) {
        WebappInfo info = WebappManager.getWebappInfo(activity, url);
        final String name = info != null ? info.name : url;
        WebappView kept = webviews.get(name);
        if (kept != null && kept.getContext() == activity) {
            listener.onFinish(kept, true);
            return;
        }
        WebappView webappView = new WebappView(activity);
        webappView.setActivity(activity);
        listener.onLoad(webappView);
        webappView.loadWebapp(url, new Callback() {
            @Override
            public void callback(WebappView view, boolean ok) {
                if (ok) {
                    webviews.put(name, view);
                }
                listener.onFinish(view, ok);
            }
        });
    }

    /**
     * Drops the kept views and destroys those no screen shows; a shown view is destroyed by its
     * activity (destroying it here would blank the open page and make that second destroy fail).
     */
    public static void clearWebviewCache() {
        for (WebappView view : webviews.values()) {
            if (view.getParent() == null) {
                view.destroy(false);
            }
        }
        webviews.clear();
    }
}
