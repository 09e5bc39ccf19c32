/*
 * Configures a WebView subclass for browsing. init() turns on JavaScript, storage, caching, zoom,
 * file and content access and safe browsing, then calls setBrowserMode(), which picks a desktop or
 * mobile user agent and zoom setup from the shared Constants.IsPcMode flag. The constructors only
 * pass through to WebView, so none of these settings apply until init() is called.
 */
package com.ralrelor.tab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralrelor.core.Constants;

public class RalrelorWebView extends WebView {

    private static String tag = RalrelorWebView.class.getSimpleName();

    public RalrelorWebView(Context context) {
        super(context);
    }

    public RalrelorWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RalrelorWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RalrelorWebView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Both branches set the same user agent, zoom, overview and initial-scale values, so running
     * this again after the flag changes replaces every value the other branch set.
     */
    private void setBrowserMode() {
        WebSettings settings = getSettings();
        if (Constants.IsPcMode) {
            // Desktop mode sends a fixed desktop browser user agent so that sites serve their
            // desktop layout. It starts at 25 percent scale with overview mode so that the wide
            // page fits the screen.
            settings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.100 Safari/537.36");
            settings.setSupportZoom(true);
            // 设置是否支持戳屏显示大小
            settings.setLoadWithOverviewMode(true);
            // 设置显示大小
            this.setInitialScale(25);
        } else {
            String defUA = WebSettings.getDefaultUserAgent(getContext());
            // Dropping the "; wv" token turns the default WebView agent into an ordinary mobile
            // browser agent, e.g. "...; wv) AppleWebKit" becomes "...) AppleWebKit"; if the token
            // is absent the string is unchanged.
            String customUA = defUA.replace("; wv", "");
            settings.setUserAgentString(customUA);
            settings.setSupportZoom(false);
            settings.setLoadWithOverviewMode(false);
            // 0 restores the default scale that desktop mode's 25 percent replaced.
            this.setInitialScale(0);
        }
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    protected void init() {
        WebSettings settings = this.getSettings();
        // 设置启用或禁用文件系统的内容WebView渲染的基本内容URL URIs
        settings.setAllowContentAccess(true);
        // 设置支持文件系统url,如file:///sdcard/android.webkit.cts.CTS_TEST_PAGE
        settings.setAllowFileAccess(true);
        // 当基本内容来源于一个本地文件时，不允许js访问其它本地文件或其它来源的内容。
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // 推荐的方法来使页面宽度适应屏幕大小
        settings.setUseWideViewPort(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // 启动应用缓存
        String cacheDir = getContext().getApplicationContext().getDir("webview_cache", Context.MODE_PRIVATE).getPath();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(cacheDir);
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setSafeBrowsingEnabled(true);
        // Runs last so that its zoom choice overrides the setSupportZoom(true) above; in mobile
        // mode, zoom ends up off.
        setBrowserMode();
    }
}
