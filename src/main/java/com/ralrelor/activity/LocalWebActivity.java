/*
 * Hosts a WebView that loads the URL passed as the "url" extra. init sets the WebView options and
 * installs two clients. The chrome client turns alerts into toasts, logs console output and swaps
 * the WebView for a video's custom view in landscape full screen. The web client asks the user
 * whether to continue after an SSL error. fullScreen saves the decor view's system UI flags so
 * quitFullScreen can restore them, and onDestroy detaches and destroys the WebView.
 */
package com.ralrelor.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.valretro.R;
import com.valretro.common.util.LogUtil;
import com.valretro.common.util.ScreenUtil;
import com.ralrelor.core.BaseActivity;

/**
 * 应用内嵌的 webview 页面
 * <p>
 * 1 支持页面内部的一些必要交互，比如 alert、console.log 等
 * 2 支持视频的横屏全屏切换，fullScreen
 */
public class LocalWebActivity extends BaseActivity {

    /**
     * Log tag used when forwarding page console messages.
     */
    private final static String tag = "LocalWebActivity";

    private WebView webview;
    private RelativeLayout root;

    // 视频全屏
    private WebChromeClient.CustomViewCallback fullScreenCallback;
    /**
     * Holds the system UI flags captured by fullScreen; quitFullScreen writes them back, so it
     * only has a meaningful value after fullScreen has run.
     */
    private int systemUiVisibility;


    public static void startActivity(Context context, String url) {

        Intent intent = new Intent(context, LocalWebActivity.class);

        intent.putExtra("url", url);

        context.startActivity(intent);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.local_web);

        // 根节点
        root = getView(R.id.root, RelativeLayout.class);

        // 内嵌的 webview
        webview = getView(R.id.webview, WebView.class);

        // init runs before loadUrl so the first page already loads with these settings and both
        // clients in place.
        init();

        webview.loadUrl(getIntent().getStringExtra("url"));

    }


    /**
     * 初始化 WebView 的参数与监听事件
     */
    private void init() {

        // 核心配置
        WebSettings websetting = webview.getSettings();

        // 启用js
        websetting.setJavaScriptEnabled(true);

        // 允许读取内容
        websetting.setAllowContentAccess(true);

        // 内容文件的访问
        websetting.setAllowFileAccess(true);

        websetting.setAllowFileAccessFromFileURLs(false);

        websetting.setAllowUniversalAccessFromFileURLs(false);

        // 允许 https 页面加载 http 内容
        websetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // 缓存
        websetting.setAppCacheEnabled(false);

        // 地理定位
        websetting.setGeolocationEnabled(true);

        // 允许js自动打开窗口
        websetting.setJavaScriptCanOpenWindowsAutomatically(true);

        // 支持 viewport
        websetting.setUseWideViewPort(true);

        // 域存储
        websetting.setDomStorageEnabled(true);

        // 打开数据库
        websetting.setDatabaseEnabled(true);

        // 保存表单数据
        websetting.setSaveFormData(true);


        // 处理 alert、console.log 以及视频全屏
        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
                // Cancelling completes the JsResult so the page script continues, and returning
                // true tells the WebView the alert was handled, so no default dialog is shown.
                result.cancel();
                return true;
            }


            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                LogUtil.log(tag, "Webapp日志: " + consoleMessage.message() + "  " + consoleMessage.sourceId() + " " + consoleMessage.lineNumber());
                // Returning true marks the message as handled after it has been written to the
                // log.
                return true;
            }


            /**
             * 全屏显示视频
             */
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {

                // fullScreen runs before the swap so the current system UI flags are saved before
                // they change.
                fullScreen();

                // The callback is kept so onHideCustomView can tell the page that its custom view
                // has been dismissed.
                fullScreenCallback = callback;

                // The WebView is taken out of root while the video view takes its place;
                // onHideCustomView adds it back.
                root.removeView(webview);

                // Width matches the parent, and the height is element 1 of the array returned by
                // ScreenUtil.getScreenSize.
                int[] screenSize = ScreenUtil.getScreenSize(LocalWebActivity.this);

                int height = screenSize[1];

                root.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, height);
            }


            @Override
            public void onHideCustomView() {

                // Restores portrait orientation and the saved flags before the views are swapped
                // back.
                quitFullScreen();

                // 移除全屏view
                root.removeAllViews();

                // 重新添加 webview
                root.addView(webview);

                // The null check covers a hide without a stored callback, and clearing the field
                // keeps the same callback from being called twice.
                if (fullScreenCallback != null) {
                    fullScreenCallback.onCustomViewHidden();
                    fullScreenCallback = null;
                }
            }


        });


        // 页面加载相关的处理
        webview.setWebViewClient(new WebViewClient() {

            // 处理 SSL 证书错误问题，由用户决定是否继续
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Loading waits on the handler: Continue calls proceed and Cancel calls cancel,
                // and neither runs until the user picks a button.
                AlertDialog.Builder builder = new AlertDialog.Builder(LocalWebActivity.this);
                builder.setMessage("SSL Certificate error. Do you want to continue anyway?");
                builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();

            }


        });


    }


    /**
     * 切换横屏全屏模式，布局延伸到系统栏下方
     */
    private void fullScreen() {
        // Landscape is forced here; quitFullScreen forces portrait instead of restoring the
        // earlier orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        View view = getWindow().getDecorView();
        // The flags are saved before they are overwritten, which lets quitFullScreen restore the
        // exact previous state; a second call without quitting first would save the full-screen
        // flags instead.
        systemUiVisibility = view.getSystemUiVisibility();
        // These LAYOUT flags let content extend under the status and navigation bars; on their own
        // they do not hide the bars.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        view.setSystemUiVisibility(flags);
    }


    /**
     * 退出全屏模式，并恢复系统状态栏
     */
    private void quitFullScreen() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View view = getWindow().getDecorView();
        view.setSystemUiVisibility(systemUiVisibility);
    }


    /**
     * 优雅的销毁webview
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The WebView is removed from its parent first because WebView.destroy expects the view to
        // be out of the view hierarchy.
        ViewParent parent = webview.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(webview);
        }

        webview.removeAllViews();
        webview.destroy();
        // Setting the field to null drops the activity's reference to the destroyed WebView.
        webview = null;

    }


}
