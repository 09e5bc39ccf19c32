/*
 * Hosts a WebView that shows a packaged web app, plus a sibling container that takes over the
 * screen for full-screen custom views such as video. init inflates the layout, configures the
 * WebView, installs the chrome and page clients and registers the JS bridge under the name
 * PlusNative. loadWebapp records the target url and a one-shot finish callback. If the url belongs
 * to a known package, it first runs the package download and then loads the url. While loading,
 * shouldInterceptRequest answers the exact recorded url from WebappManager.loadWebapp. The
 * callback reports true when a page finishes or false on a host lookup error, and is then cleared.
 */
package com.webapp.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.FileChooserUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.LogUtil;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.StringUtil;
import com.webapp.R;
import com.webapp.bridge.JsBridge;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WebappView extends FrameLayout {

    /**
     * Null when the view is built in edit mode and after destroy; evaluateJavascript and the
     * download callbacks check for that.
     */
    private WebView webview; //尽量避免直接使用，通过安全的方式来执行事件
    /**
     * Holds the custom view while full screen is active; its visibility is always the opposite of
     * the webview's.
     */
    private FrameLayout fullContainer;
    /**
     * Set by onShowCustomView and cleared once onHideCustomView has notified it, so the callback
     * fires at most once per custom view.
     */
    private WebChromeClient.CustomViewCallback fullScreenCallback;

    /**
     * The one url whose request is served from the local package; set by loadWebapp and updated by
     * changePage.
     */
    private String webappUrl;

    /**
     * One-shot: cleared right after its first report, so later page loads or errors do not call it
     * again.
     */
    private Callback onFinishListener;

    private static final String tag = "WebappView";


    /**
     * Weak, so this view does not keep the activity alive; getActivity yields null when unset or
     * already collected.
     */
    private WeakReference<CommonBaseActivity> activityWeakReference;

    public WebappView(Context context) {
        super(context);
        init();
    }

    public WebappView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebappView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        init();
    }

    public WebappView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs);
        init();
    }

    private void init() {

        //在androidstudio编辑器中，不加载webappview
        if (isInEditMode()){
            // Returns before anything is inflated, so in the layout preview webview stays null and
            // no settings or clients exist.
            return;
        }

        // Inflated without a parent and then added with match_parent in both directions, so the
        // layout fills this frame.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.lib_webapp_view, null);
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webview = view.findViewById(R.id.webview);
        fullContainer = view.findViewById(R.id.fullContainer);


        //设置滚动条为悬浮模式,距离状态栏48dp
        setScrollbarStyle(true, ScreenUtil.getStatusBarHeight(getContext(), true) + 48, 0);


        final WebSettings webSettings = webview.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        // File urls may read content and files, but not other file urls or other origins, and
        // https pages may not load http content.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // The flag is cleared in onPageFinished, so images start loading only once the first page
        // is done.
        webSettings.setBlockNetworkImage(true); //首屏加载结束后取消禁止图片加载

        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        webSettings.setAppCacheEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple windows off, a window.open from script loads in this same view instead of
        // asking for a new window.
        webSettings.setSupportMultipleWindows(false);
        webSettings.setSupportZoom(false);//不支持缩放
        webSettings.setUseWideViewPort(true); //自适应webview宽度

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSaveFormData(true);

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.d(tag, "Webapp日志: " + message);
                Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
                // Cancelling releases the page's blocked alert call; returning true suppresses the
                // default dialog, so the message appears only as a short toast.
                result.cancel();
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                LogUtil.log(tag, "Webapp日志: " + consoleMessage.message() + "  " + consoleMessage.sourceId() + " " + consoleMessage.lineNumber());
                // Returning true marks the message as handled after it is written through LogUtil.
                return true;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Keeps the callback for onHideCustomView and swaps the webview out for the
                // container holding the supplied view.
                fullScreenCallback = callback;
                webview.setVisibility(GONE);
                fullContainer.setVisibility(VISIBLE);
                fullContainer.addView(view);
                super.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                if (fullScreenCallback != null) {
                    fullScreenCallback.onCustomViewHidden();
                    fullScreenCallback = null;
                }
                // Removing the custom view before restoring visibility leaves the container empty
                // for the next full-screen request.
                fullContainer.removeAllViews();
                fullContainer.setVisibility(GONE);
                webview.setVisibility(VISIBLE);
                super.onHideCustomView();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                // Requires the WebView's context to be a CommonBaseActivity; any other context
                // makes this cast throw.
                FileChooserUtil.chooseFile(((CommonBaseActivity) webView.getContext()), new FileChooserUtil.OnFileChooseListener() {
                    @Override
                    public void onChoose(Uri uri, String filePath, long fileSize) {
                        Uri[] uris = new Uri[1];
                        uris[0] = uri;
                        // Each path answers filePathCallback once, with a one-element array on a
                        // choice or null on cancel, which the WebView needs before it offers
                        // another chooser.
                        filePathCallback.onReceiveValue(uris);
                    }

                    @Override
                    public void onCancel() {
                        filePathCallback.onReceiveValue(null);
                    }
                });

                // True tells the WebView the app handles the chooser itself.
                return true;
            }
        });

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any url containing favicon.ico is consumed without loading.
                if (url.contains("favicon.ico")) {
                    return true;
                }

                // Links are reloaded inside this same view; every other url is also consumed and
                // not loaded, since all branches return true.
                if (StringUtil.isLink(url)) {
                    view.loadUrl(url);
                    return true;
                }

                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Log.d(tag, "拦截请求:" + request.getUrl());

                // In dev mode nothing is served locally, so every resource comes from the network.
                if (WebappContext.getWebappSpi().isDev()) {
                    return super.shouldInterceptRequest(view, request);
                }

                // data: urls carry their content inline and are left to the default handling.
                if (request.getUrl().toString().startsWith("data:")) {
                    return super.shouldInterceptRequest(view, request);
                }

                // Only a request whose full string equals webappUrl is answered from the package;
                // a null response falls through to the default network load.
                if (request.getUrl().toString().equals(webappUrl)) {
                    WebResourceResponse webResourceResponse = WebappManager.loadWebapp(getContext(), request.getUrl());
                    if (webResourceResponse != null) {
                        Log.d(tag, "WebappView已加载本地webapp, WebResourceResponse创建完成");
                        return webResourceResponse;
                    }
                }

                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs on every finished page, so image loading stays enabled after the first one.
                webSettings.setBlockNetworkImage(false);

                if (onFinishListener != null) {
                    onFinishListener.callback(WebappView.this, true);
                    onFinishListener = null;
                    Log.d(tag, "webappview预加载成功");
                }
            }

            // This overload with a WebResourceRequest and WebResourceError exists from API 23.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                Log.d(tag, "Webapp错误日志: " + error.getDescription().toString());

                // Only host lookup failures report false; other errors leave the callback pending,
                // and a later onPageFinished reports true.
                if (error.getErrorCode() == ERROR_HOST_LOOKUP) {
                    if (onFinishListener != null) {
                        onFinishListener.callback(WebappView.this, false);
                        onFinishListener = null;
                        Log.d(tag, "webappview预加载失败");
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The page carries the native bridge, so a certificate error is never passed.
                handler.cancel();
            }
        });

        // The bridge gets this view and appears to page scripts as window.PlusNative; destroy
        // removes the same name.
        webview.addJavascriptInterface(new JsBridge(this), "PlusNative");

        if (WebappContext.getWebappSpi().isDev()) {
            // Passing true also clears the disk cache, so in dev mode changed files are fetched
            // again.
            webview.clearCache(true);
        }
    }


    public WebView getWebView() {
        return webview;
    }

    /**
     * Afterwards webview is null: getWebView returns null, and loadWebapp, changePage and
     * setScrollbarStyle must not be called.
     */
    public void destroy(boolean runGc) {
        webview.removeJavascriptInterface("PlusNative");
        webview.removeAllViews();
        webview.destroy();
        webview = null;
        if (runGc) {
            System.gc();
        }

        Log.d(tag, "销毁WebappView");
    }


    /**
     * Switches routes inside the loaded page without reloading it. The text after the first '#' is
     * passed to window._renderPage; for example, mycar/index.html#/pages/xxx gives
     * window._renderPage('/pages/xxx'). A url without '#' throws here.
     */
    public void changePage(String webappUrl) {
        this.webappUrl = webappUrl;
        evaluateJavascript("window._renderPage('" + webappUrl.split("#")[1] + "');", null);
    }


    /**
     * 这个webappUrl必须是一个webapp的页面url, 例如:mycar/index.html#/pages/xxx
     *
     * @param webappUrl
     * @param onFinishListener
     */
    public void loadWebapp(final String webappUrl, final Callback onFinishListener) {

        Log.d(tag, "WebappView开始加载" + webappUrl);

        // Both fields are set before any load starts, so the clients already see the new callback
        // and the url to intercept.
        this.onFinishListener = onFinishListener;

        this.webappUrl = webappUrl;

        final WebappInfo webappInfo = WebappManager.getWebappInfo(getContext(), webappUrl);

        // A url with no package info is loaded straight away, and the download step is skipped.
        if (webappInfo == null) {
            webview.loadUrl(webappUrl);

            return;
        }

        //检查更新
        WebappManager.downloadWebapp(getContext(), webappInfo, new DownloadUtil.DownloadListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long downloadProgress, long fileSize, int progress) {

                // Progress goes to the progress text inside the activity's loading view; each step
                // is null-checked because the activity may be gone or may lack those ids.
                CommonBaseActivity activity = getActivity();
                if (activity != null) {
                    View loadView = activity.findViewById(R.id.loading);
                    if (loadView != null) {
                        TextView textProgress = loadView.findViewById(R.id.progress);
                        if (textProgress != null) {
                            textProgress.setText(progress + "%");
                        }
                    }
                }
            }

            @Override
            public void onComplete() {
                Log.d(tag, webappUrl + "开始下载完成");
                // The view may have been destroyed while the package downloaded.
                if (webview != null) {
                    webview.loadUrl(webappUrl);
                }
            }

            @Override
            public void onFailed(int code, String message) {
                // Without the package the page loads from the host, as an unlisted url does.
                if (webview != null) {
                    webview.loadUrl(webappUrl);
                }
            }
        });
    }


    public void evaluateJavascript(final String javascript, final ValueCallback<String> resultCallback) {

        // Runs the script through HandlerUtil.updateUI with this view's context; the null check
        // inside skips it once the view is destroyed.
        HandlerUtil.updateUI(getContext(), new HandlerUtil.Handle() {
            @Override
            public void updateUI(Object... objects) {

                if (webview != null) {
                    webview.evaluateJavascript(javascript, resultCallback);
                }
            }
        });
    }


    public CommonBaseActivity getActivity() {
        if (activityWeakReference != null) {
            return activityWeakReference.get();
        } else {
            return null;
        }
    }

    public void setActivity(CommonBaseActivity activity) {
        activityWeakReference = new WeakReference<>(activity);
    }


    /**
     * When enabled, it builds a vertical thumb 4 dip wide, inset topDip from the top and bottomDip
     * from the bottom; both are converted with dip2px, for example a topDip of 72 converts to
     * pixels before use.
     */
    public void setScrollbarStyle(boolean enabled, int topDip, int bottomDip) {

        if (enabled) {
            webview.setVerticalScrollBarEnabled(true);

            final GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(Color.parseColor("#55555555"));

            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{gradientDrawable});

            layerDrawable.setLayerInsetTop(0, PixUtil.dip2px(getContext(), topDip));
            layerDrawable.setLayerInsetBottom(0, PixUtil.dip2px(getContext(), bottomDip));
            layerDrawable.setLayerWidth(0, PixUtil.dip2px(getContext(), 4));

            //android10才有滚动条滑块 style="?android:attr/scrollViewStyle" android:ScrollBarThumbVertical
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                webview.setVerticalScrollbarThumbDrawable(layerDrawable);
            } else {
                //找到ScrollBar对象,使用反射 :
                Field scrollCache = null;
                try {
                    scrollCache = View.class.getDeclaredField("mScrollCache");
                    scrollCache.setAccessible(true);
                    Object scrollBarObject = scrollCache.get(webview);

                    Field scrollBarField = scrollBarObject.getClass().getDeclaredField("scrollBar");
                    scrollBarField.setAccessible(true);
                    Object ScrollBarInstance = scrollBarField.get(scrollBarObject);
                    Method m = ScrollBarInstance.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
                    m.setAccessible(true);
                    m.invoke(ScrollBarInstance, layerDrawable);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Disabling only hides the vertical scrollbar; the thumb drawable is left unchanged.
            webview.setVerticalScrollBarEnabled(false);
        }

    }

}
