/*
 * Hosts one mini app page in a WebView inside a FrameLayout, with a loading overlay, a status bar
 * and a layer for fullscreen video. init inflates the layout, sets up the WebView and installs two
 * clients: a chrome client for dialogs, console output, progress, fullscreen, the file chooser and
 * location, and a view client for link routing, SSL prompts, script injection and autofill. The
 * owning screen should call setMiniAppInfo before loadUrl, because back() and the page callbacks
 * read miniAppInfo. It should also forward pause, resume and destroy. isPageOk is set by the page
 * callbacks and gates pause().
 */
package com.ralrelor.miniapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valretro.R;
import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.activity.PermissionUtil;
import com.valretro.common.ui.ActionBar;
import com.valretro.common.util.AnimUtil;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.FileChooserUtil;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.common.util.LogUtil;
import com.ralrelor.core.Constants;
import com.ralrelor.core.ErrorUtil;
import com.ralrelor.core.Setting;
import com.ralrelor.entity.IntentBlock;
import com.ralrelor.entity.Password;
import com.ralrelor.tab.Page;
import com.ralrelor.tab.RalrelorWebView;

import org.json.JSONObject;

public class MiniAppView extends FrameLayout {

    /**
     * Log tag passed to LogUtil for page console messages.
     */
    private static final String tag = Page.class.getSimpleName();

    /**
     * Both constructors lead into init, so a view built in code and one inflated from XML get the
     * same WebView setup.
     */
    public MiniAppView(Context context) {
        super(context);
        init();
    }

    public MiniAppView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Shows the loading overlay without animation before the load starts; onPageCommitVisible or
     * onPageFinished hides it again.
     */
    public void loadUrl(String url) {
        setLoadingVisible(true, false);
        webview.loadUrl(url);
    }

    /**
     * Removes child views before destroying the WebView, then drops the reference, so the null
     * checks in pause and resume turn them into no-ops afterwards.
     */
    public void destroy() {
        webview.removeAllViews();
        webview.destroy();
        webview = null;
    }

    /**
     * Pauses WebView work only once a page has become visible or finished, as recorded in
     * isPageOk.
     */
    public void pause() {
        if (webview != null && isPageOk) {
            webview.onPause();
        }
    }

    public void resume() {
        if (webview != null) {
            webview.onResume();
        }
    }

    /**
     * When the mini app allows in-page history, back walks the WebView history and closes the
     * screen only at its first entry; otherwise back always closes the hosting activity.
     */
    public void back() {
        if(miniAppInfo.canWebviewBack) {
            if (webview.canGoBack()) {
                webview.goBack();
            } else {
                getActivity().finish();
            }
        } else {
            getActivity().finish();
        }
    }

    /**
     * Stores the info the callbacks read and hides the status bar for fullscreen apps; nothing
     * here shows the bar again if a later info is not fullscreen.
     */
    public void setMiniAppInfo(MiniAppInfo miniAppInfo) {
        this.miniAppInfo = miniAppInfo;
        if(miniAppInfo.fullscreen) {
            status.setVisibility(GONE);
        }
    }

    private FrameLayout fullscreenLayout;
    private ActionBar status;
    private RalrelorWebView webview;
    private LinearLayout loading;
    private TextView progress;
    private ImageView loadingIcon;
    private MiniAppInfo miniAppInfo;

    /**
     * Held between onShowCustomView and onHideCustomView so the WebView can be told when the
     * fullscreen view is gone.
     */
    private WebChromeClient.CustomViewCallback fullScreenCallback;
    /**
     * Decor view flags saved on entering fullscreen and restored on leaving it.
     */
    private int systemUiVisibility;
    /**
     * True from the first visible frame or page finish until the next page starts.
     */
    private boolean isPageOk;

    private void init() {
         // Layout previews have no CommonBaseActivity context, so setup stops before getActivity
         // casts the context.
         if (isInEditMode()) {
             return;
         }
        final CommonBaseActivity activity = getActivity();
        // Inflated without a parent and then added at match-parent size, so the layout fills this
        // view.
        View v = LayoutInflater.from(activity).inflate(R.layout.page, null);
        fullscreenLayout = v.findViewById(R.id.fullscreenLayout);
        status = v.findViewById(R.id.status);
        webview = v.findViewById(R.id.webview);
        loading = v.findViewById(R.id.loading);
        progress = v.findViewById(R.id.progress);
        loadingIcon = v.findViewById(R.id.loadingIcon);
        addView(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        WebSettings webSettings = webview.getSettings();
        // File and content URIs may be loaded, but scripts from file URLs get no file or
        // cross-origin access.
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setUseWideViewPort(true);
        // Compatibility mode lets an HTTPS page load some HTTP sub-resources, such as images, that
        // strict mode would block.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // The app cache lives in a private per-app directory named miniapp_cache.
        String dir = getContext().getDir("miniapp_cache", Context.MODE_PRIVATE).getPath();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(dir);
        webSettings.setGeolocationEnabled(true);
        // The injected scripts and the native bridge need JavaScript on; window.open calls may
        // also open windows without a user gesture.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Zoom is off entirely, both by gesture and through on-screen controls.
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);


        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The alert does not block: the result is cancelled at once, so the page script
                // resumes before the user closes the dialog.
                DialogUtil.alert(activity, message, null);
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Returning true keeps the script waiting until the user answers; success maps to
                // confirm and anything else to cancel.
                DialogUtil.confirm(activity, message, new DialogUtil.OnConfirmListener() {
                    @Override
                    public void onConfirm(boolean success) {
                        if (success) {
                            result.confirm();
                        } else {
                            result.cancel();
                        }
                    }
                });
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output goes to the app log with message, source and line; returning
                // true marks it as handled.
                LogUtil.log(tag, "Webapp日志: " + consoleMessage.message() + "  " + consoleMessage.sourceId() + " " + consoleMessage.lineNumber());
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress is shown as a whole percent, e.g. 45 becomes "45%".
                progress.setText(newProgress + "%");
            }

            @Override
            public void onShowCustomView(View view, final CustomViewCallback callback) {
                // The custom view, usually a video, is placed over the page in fullscreenLayout
                // after the window switches to immersive landscape.
                fullScreen();
                fullscreenLayout.setVisibility(VISIBLE);
                fullscreenLayout.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                fullScreenCallback = callback;
            }

            @Override
            public void onHideCustomView() {
                quitFullScreen();
                fullscreenLayout.setVisibility(GONE);
                fullscreenLayout.removeAllViews();
                // The null check makes a second hide harmless, and clearing the field stops the
                // same callback from being used twice.
                if (fullScreenCallback != null) {
                    fullScreenCallback.onCustomViewHidden();
                    fullScreenCallback = null;
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                FileChooserUtil.chooseFile(activity, new FileChooserUtil.OnFileChooseListener() {
                    @Override
                    public void onChoose(Uri fileuri, String fileName, long fileSize) {
                        // Only the single chosen file is returned, as a one-element array.
                        Uri[] uris = new Uri[1];
                        uris[0] = fileuri;
                        filePathCallback.onReceiveValue(uris);
                    }

                    @Override
                    public void onCancel() {
                        // Answering null on cancel completes the pending request, which the
                        // WebView needs before the page can open the chooser again.
                        filePathCallback.onReceiveValue(null);
                    }
                });
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // Location is granted to the origin, without retaining the choice, only after the
                // runtime permission succeeds.
                PermissionUtil.requestLocation(activity, new PermissionListener(){
                    @Override
                    public void onPermissionSuccess() {
                        callback.invoke(origin, true, false);
                    }
                });
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Every request passes through unchanged.
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
                final String url = request.getUrl().toString();
                // Links that are not http or https, such as app deep links, are never loaded in
                // the WebView; they are handled here and true is returned.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    // site is the host of the page currently shown, not of the link target.
                    final String site = Uri.parse(webview.getUrl()).getHost();
                    // When IntentBlock.canBlock returns true for the host, the link is dropped
                    // without a prompt; otherwise the user is asked, with ${site} in the message
                    // replaced by the host.
                    if (!IntentBlock.canBlock(site)) {
                        String text = getActivity().getString(R.string.page_appblock).replace("${site}", site);
                        DialogUtil.confirm(activity, text, getActivity().getString(R.string.page_appblock_block), getActivity().getString(R.string.page_appblock_allow), new DialogUtil.OnConfirmListener() {
                            @Override
                            public void onConfirm(boolean success) {
                                // A positive answer hands the URI to the system through
                                // ACTION_VIEW and reports any failure, such as no app to handle
                                // it; a negative one records the page title and host with
                                // IntentBlock.
                                if (success) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                                        getActivity().startActivity(intent);
                                    } catch (Exception e) {
                                        ErrorUtil.reportError(getContext(), e);
                                    }
                                } else {
                                    IntentBlock.addIntengBlock(webview.getTitle(), site);
                                }
                            }
                        });
                    }
                    return true;
                } else {
                    // Web links the user taps open in a new mini app screen with the same info,
                    // leaving this page in place; redirects and script-driven navigation return
                    // false and load here.
                    if(request.hasGesture()) {
                        // The keyboard is hidden before control moves to the new screen.
                        KeyboardUtil.hide(activity, null);
                        MiniAppActivity.startActivity(getContext(), miniAppInfo, url, false);
                        return true;
                    } else {
                        return false;
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView webView, final SslErrorHandler handler, SslError sslError) {
                // With the ignore setting on, the load goes ahead without asking; otherwise the
                // handler stays pending until the user picks Continue or Cancel.
                if (Setting.isIngoreSSLError()) {
                    handler.proceed();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("SSL Certificate error. Do you want to continue anyway?");
                    builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            handler.proceed();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            handler.cancel();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A new navigation clears isPageOk, so pause() leaves the WebView running until
                // the page shows.
                isPageOk = false;
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                isPageOk = true;
                // Scripts are injected on each visible commit in a fixed order: the mini app
                // script first, then ad blocking if enabled, then night mode if the app asks for
                // it.
                webview.evaluateJavascript(Constants.getMiniappScript(getContext()), null);
                if (Setting.isAdBlockEnable()) {
                    webview.evaluateJavascript(Constants.getAdBlockScript(getContext()), null);
                }
                if (miniAppInfo.night) {
                    webview.evaluateJavascript(Constants.getNightScript(getContext()), null);
                }
                // The overlay fades out once content is visible.
                setLoadingVisible(false, true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Finishing also sets isPageOk, which covers pages where no commit callback
                // arrived; it then hides the overlay at once if it is still showing and tries
                // autofill.
                isPageOk = true;
                setLoadingVisible(false, false);
                autofill();
            }
        });

        // Page scripts reach a MiniAppNative bound to this view under the global name
        // RalrelorMiniAppPlusNative.
        webview.addJavascriptInterface(new MiniAppNative(this), "RalrelorMiniAppPlusNative");
    }

    /**
     * Saves the current decor flags before replacing them so quitFullScreen can restore them; the
     * orientation follows the sensor within landscape.
     */
    private void fullScreen() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        View decorView = getActivity().getWindow().getDecorView();
        decorView.setBackgroundColor(getActivity().getResources().getColor(R.color.main_bg));
        systemUiVisibility = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    private void quitFullScreen() {
        // Leaving fullscreen always locks portrait, not the orientation that was in effect before.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View decorView = getActivity().getWindow().getDecorView();
        decorView.setSystemUiVisibility(systemUiVisibility);
    }

    /**
     * Showing acts only from GONE and hiding only from VISIBLE, so repeated calls neither restart
     * nor stop the frame animation twice; loadingIcon must hold an AnimationDrawable for the casts
     * to succeed.
     */
    private void setLoadingVisible(boolean visible, boolean animation) {
        if (visible) {
            if (loading.getVisibility() == GONE) {
                loading.setVisibility(VISIBLE);
                AnimationDrawable animationDrawable = (AnimationDrawable) loadingIcon.getDrawable();
                animationDrawable.start();
            }
        } else {
            if (loading.getVisibility() == VISIBLE) {
                if (animation) {
                    // Fades the overlay out over 400 ms.
                    AnimUtil.fadeOut(loading, 400, false, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Visibility becomes GONE only when the fade ends, and the frame
                            // animation stops at the same time.
                            loading.setVisibility(GONE);
                            AnimationDrawable animationDrawable = (AnimationDrawable) loadingIcon.getDrawable();
                            animationDrawable.stop();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                } else {
                    loading.setVisibility(GONE);
                    AnimationDrawable animationDrawable = (AnimationDrawable) loadingIcon.getDrawable();
                    animationDrawable.stop();
                }
            }
        }
    }

    /**
     * Casts the context, so this view must be created with a CommonBaseActivity as its context.
     */
    public CommonBaseActivity getActivity() {
        return (CommonBaseActivity) getContext();
    }

    private void autofill() {
        // Credentials are looked up by the host of the loaded page; when no entry is saved,
        // nothing is injected.
        String site = Uri.parse(webview.getUrl()).getHost();
        Password p = Password.getPassword(site);
        if (p != null) {
            // credentials are passed as escaped JS string literals
            String script = "window.ralrelor.autofill(" + JSONObject.quote(p.username) + "," + JSONObject.quote(p.password) + ");";
            webview.evaluateJavascript(script, null);
        }
    }
}
