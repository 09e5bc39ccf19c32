package com.ralrelor;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A WebView shadow that remembers each WebView that loads a url, so a test can play the WebView of
 * a view the app keeps to itself (a WebappView before its page finished). Use it with
 * {@code @Config(shadows = LoadedWebViews.class)}.
 */
@Implements(WebView.class)
public class LoadedWebViews extends ShadowWebView {
    private static final List<WebView> loading = new CopyOnWriteArrayList<>();
    @RealObject
    private WebView real;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        loading.add(real);
    }

    /** Runs the main looper until a WebView loads url (10 s at most) and hands it out once. */
    public static WebView loaded(String url) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (WebView view : loading) {
                if (url.equals(Shadow.<ShadowWebView>extract(view).getLastLoadedUrl())) {
                    loading.remove(view);
                    return view;
                }
            }
            Driver.idle(10);
        }
        throw new AssertionError("no WebView loaded " + url);
    }
}
