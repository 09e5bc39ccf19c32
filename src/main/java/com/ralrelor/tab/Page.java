/*
 * Hosts one browser tab page: a FrameLayout that inflates the page layout, wires a RalrelorWebView
 * through init(), loads the URL and shows a loading overlay until the first content commits. The
 * chrome client and the web client handle script dialogs, progress, fullscreen video, file upload,
 * location prompts, non-web links, SSL errors, script injection, autofill and history. Two pieces
 * of state are shared across threads and classes: isPageOk gates pausing and media extraction, and
 * videoList collects .m3u8 requests for PageNative to read. show and hide attach or detach the
 * page from fragmentContainer and resume or pause the WebView. After close the WebView is null;
 * only onPause, onResume and getTitle tolerate that.
 */
package com.ralrelor.tab;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSON;
import com.valretro.R;
import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.activity.PermissionUtil;
import com.valretro.common.util.AnimUtil;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.FileChooserUtil;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.common.util.LogUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.SystemUtil;
import com.ralrelor.activity.DownloadActivity;
import com.ralrelor.core.Constants;
import com.ralrelor.core.ErrorUtil;
import com.ralrelor.core.Setting;
import com.ralrelor.entity.History;
import com.ralrelor.entity.IntentBlock;
import com.ralrelor.entity.Password;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Page extends FrameLayout {


    /**
     * Log tag used when the page's console messages are forwarded to LogUtil.
     */
    private static final String tag = "Page";

    /**
     * Created by getMediaResource and dismissed and nulled by PageNative once the extraction
     * result arrives on the UI thread.
     */
    protected Dialog extractVideoLoadingDialog;

    //video list by intercept webRequest
    protected Set<String> videoList =new CopyOnWriteArraySet<>(); // 保存视频的url, added on the WebView's thread

    /**
     * The browser's context must be a CommonBaseActivity, or the constructor fails on this cast.
     */
    private CommonBaseActivity context;
    private Tab tab;
    private View status;
    private String url;
    /**
     * Set to null by close(), so any later call that dereferences it without a check will throw.
     */
    private RalrelorWebView webview;
    private FrameLayout fullscreenLayout;

    private View mask;
    private LinearLayout loading;
    private ImageView loadingIcon;
    private TextView progress;
    /**
     * Supplied by onShowCustomView and answered exactly once in onHideCustomView, then cleared so
     * a repeated hide does not answer it again.
     */
    private WebChromeClient.CustomViewCallback fullScreenCallback;
    /**
     * Only meaningful between fullScreen(), which saves the decor view flags here, and
     * quitFullScreen(), which writes them back.
     */
    private int systemUiVisibility;  //全屏保存状态栏状态

    /**
     * Cleared by onPageStarted and set again on 100% progress, commit or finish; while false,
     * onPause skips pausing and getMediaResource does nothing.
     */
    private boolean isPageOk;

    public Page(Tab tab, String url) {
        super(tab.getBrowser().getContext());
        this.context = (CommonBaseActivity)tab.getBrowser().getContext();
        this.tab = tab;
        this.url = url;

        // Inflated with no parent, so the root's own layout params are ignored; addView below
        // gives it MATCH_PARENT in both directions.
        View root=LayoutInflater.from(this.context).inflate(R.layout.page,null);
        this.fullscreenLayout = root.findViewById(R.id.fullscreenLayout);
        this.status = root.findViewById(R.id.status);
        this.webview = root.findViewById(R.id.webview);
        this.mask = root.findViewById(R.id.mask);
        this.loading = root.findViewById(R.id.loading);
        this.progress = root.findViewById(R.id.progress);
        this.loadingIcon = root.findViewById(R.id.loadingIcon);
        addView(root,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        // Clients, listeners and the JS bridge must be installed before loadUrl, or the first load
        // would run without them.
        this.init();
        this.webview.loadUrl(url);
        // The overlay stays up until onPageCommitVisible fades it out or onPageFinished hides it.
        setLoadingVisible(true,false);
    }

    protected View getStatus(){
        return this.status;
    }

    protected void show() {
        setVisibility(VISIBLE);
        // The parent check keeps a second show() from adding the same view to fragmentContainer
        // again, which ViewGroup rejects with an exception.
        if(getParent() == null) {
            ViewGroup webViewContainer = context.findViewById(R.id.fragmentContainer);
            webViewContainer.addView(this,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        }
        onResume();
    }

    protected void hide() {
        setVisibility(GONE);
        onPause();
    }

    protected void onPause() {
        // A page that is still loading is left running rather than paused.
        if(this.webview != null && isPageOk){
            this.webview.onPause();
        }
    }

    protected void onResume() {
        // The status view is shown only while the browser is in its fullscreen mode.
        this.status.setVisibility(Browser.fullscreen ? VISIBLE : GONE);
        if(this.webview != null){
            this.webview.onResume();
        }
    }

    protected void close() {
        // The WebView is detached and emptied before destroy(), then the page itself is removed
        // from fragmentContainer.
        ViewGroup parent = (ViewGroup)this.webview.getParent();
        if (parent != null) {
            parent.removeView(this.webview);
        }
        this.webview.removeAllViews();
        this.webview.destroy();
        this.webview = null;
        ViewGroup webViewContainer = context.findViewById(R.id.fragmentContainer);
        webViewContainer.removeView(this);
    }

    protected void refresh() {
        // init() installs fresh clients and listeners over the old ones and registers the bridge
        // again under the same name; videoList is cleared so URLs from the previous load are not
        // offered again.
        this.init();
        setLoadingVisible(true,false);
        videoList.clear();
        this.webview.reload();
    }

    protected void stopLoading() {
        this.webview.stopLoading();
    }

    protected boolean tryInternalBack() {
        // Returns true when the back step was taken inside the WebView's own history; false leaves
        // the caller to handle back itself.
        if(this.webview.canGoBack()) {
            this.webview.goBack();
            return true;
        }
        // If it couldn't go back, we exit and return false
        return false;
    }
    protected String getTitle() {
        if(this.webview==null){
            return "blank";
        }
        // A page still loading may have no title yet.
        String title = this.webview.getTitle();
        // A null or whitespace-only title falls through to the "blank" default.
        title = title == null ? "" : title.trim();
        if(StringUtil.isEmpty(title)) {
            title = "blank";
        }
        return title;
    }
    protected String getUrl() {
        return this.webview.getUrl();
    }

    protected void getMediaResource() {
        // Nothing happens before the page is usable; otherwise the dialog stays up until
        // PageNative.onMediaResourceExtract receives the script's result.
        if(isPageOk){
            extractVideoLoadingDialog = DialogUtil.createLoading((Activity) getContext(),"loading",true,null);
            extractVideoLoadingDialog.show();
            webview.evaluateJavascript("window.ralrelor.selectResources();",null);
        }
    }
    protected void savePassword() {
        Dialog dialog= DialogUtil.createBottomDialog((Activity) getContext(), R.layout.dialog_password);
        // The credentials are filed under the host of whatever URL the WebView shows when Save is
        // pressed, not when the dialog opened.
        View root=dialog.getWindow().getDecorView().getRootView();
        EditText etUsername=root.findViewById(R.id.username);
        EditText etPassword=root.findViewById(R.id.password);
        View btnSave=root.findViewById(R.id.save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //get site
                String site = Uri.parse(webview.getUrl()).getHost();
                //get user and password
                String username=etUsername.getText().toString();
                String password=etPassword.getText().toString();

                // An empty field returns without dismissing, so the dialog stays open for
                // correction.
                if(StringUtil.isEmpty(username)|| StringUtil.isEmpty(password)){
                    return;
                }
                Password.addPassword(site,username,password);
                dialog.dismiss();
                Toast.makeText(getContext(),"Save Success",Toast.LENGTH_SHORT).show();
                // Pushes the new credentials into the current page straight away.
                autofill();
            }
        });
        dialog.show();
    }

    protected WebView getWebView() {
        return webview;
    }

    protected Tab getTab() {
        return tab;
    }

    protected void setMaskVisible(boolean visible) {
        if(visible) {
            mask.setVisibility(View.VISIBLE);
            // Showing fades in over 150 ms; hiding below is immediate.
            AnimUtil.fadeIn(mask,150,false,null);
        } else {
            mask.setVisibility(View.GONE);
        }
    }

    private void init() {
        this.webview.init();

        this.webview.setWebChromeClient(new WebChromeClient() {
            //alert是将网页弹出警窗显示在客户端
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The result is cancelled immediately, so the page's alert() returns without
                // waiting for the dialog to be closed.
                DialogUtil.alert(context,message,null);
                result.cancel();
                return true;
            }

            //页面确认对话框
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                // The JsResult is settled only when the user answers; returning true tells the
                // WebView the app handles the dialog.
                DialogUtil.confirm(context,message,new DialogUtil.OnConfirmListener() {
                    @Override
                    public void onConfirm(boolean isOk) {
                        if(isOk){
                            result.confirm();
                        }else{
                            result.cancel();
                        }
                    }
                });
                return true;
            }

            //打印网页上面的日志
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                LogUtil.log(tag,"Webapp日志: "+consoleMessage.message()+"  "+consoleMessage.sourceId()+" "+consoleMessage.lineNumber());
                // Returning true marks the message as handled, so the WebView does not log it
                // again itself.
                return true;
            }

            //progress
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setText(newProgress+"%");
                // For example, 42 shows "42%" and reports loading; at 100 the page is marked
                // usable and the listener is told loading ended.
                if(newProgress<100){
                    tab.getBrowser().getOnPageListener().onPageStatusChange(true);
                }else{
                    isPageOk=true;
                    tab.getBrowser().getOnPageListener().onPageStatusChange(false);
                }
            }

            //标题回调
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Background pages of the same tab update their titles silently; only the visible
                // one notifies the listener.
                if(tab.getCurrPage() == Page.this) {
                    tab.getBrowser().getOnPageListener().onTitleChange(tab);
                }
            }

            //全屏事件
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // fullScreen() runs first so the current system UI flags are saved before the
                // video view is shown.
                fullScreen();
                fullscreenLayout.setVisibility(View.VISIBLE);
                fullscreenLayout.addView(view,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
                fullScreenCallback = callback;
            }

            @Override
            public void onHideCustomView() {
                // Reverses onShowCustomView: restore the screen, drop the video view, then tell
                // the WebView the custom view is gone.
                quitFullScreen();
                fullscreenLayout.setVisibility(View.GONE);
                fullscreenLayout.removeAllViews();
                if(fullScreenCallback != null) {
                    fullScreenCallback.onCustomViewHidden();
                    fullScreenCallback = null;
                }
            }

            //支持H5  上传资源
            @Override
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Both outcomes answer the callback once, with a single URI on choose and null on
                // cancel, as the WebView expects.
                FileChooserUtil.chooseFile(context, new FileChooserUtil.OnFileChooseListener() {
                    @Override
                    public void onChoose(Uri uri, String name, long size) {
                        filePathCallback.onReceiveValue(new Uri[]{uri});
                    }
                    @Override
                    public void onCancel() {
                        filePathCallback.onReceiveValue(null);
                    }
                });
                return true;
            }

            //支持H5  获取位置信息权限  navigator.geolocation
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // The origin is granted without being retained, and only after the app's location
                // permission succeeds.
                PermissionUtil.requestLocation((CommonBaseActivity)getContext(), new PermissionListener() {
                    @Override
                    public void onPermissionSuccess() {
                        callback.invoke(origin, true, false);
                    }
                });
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });

        this.webview.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // This runs on a WebView background thread, which is why videoList is a
                // CopyOnWriteArraySet.
                String requestUrl=request.getUrl().toString();

                //记录 .m3u8 出现在查询参数之前的请求
                int m3u8Index = requestUrl.indexOf(".m3u8");
                if(m3u8Index>-1){
                    int queryIndex = requestUrl.indexOf("?");
                    if(queryIndex>-1){
                        if(m3u8Index<=queryIndex){
                            videoList.add(requestUrl);
                        }
                    }else{
                        videoList.add(requestUrl);
                    }
                }

                // The request is only observed, never replaced; the default response lets the
                // WebView load it normally.
                return super.shouldInterceptRequest(view, request);
            }




            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Any scheme other than http or https is treated as an app link and the method
                // returns true, so the WebView never loads it itself.
                if(!url.startsWith("http://") && !url.startsWith("https://")) {
                    String site = Uri.parse(webview.getUrl()).getHost();
                    //app block
                    if(!IntentBlock.canBlock(site)){
                        // The ${site} placeholder in the string resource is replaced by the
                        // current page's host.
                        String msg=getContext().getString(R.string.page_appblock).replace("${site}",site);
                        DialogUtil.confirm(context,msg,getContext().getString(R.string.page_appblock_block),getContext().getString(R.string.page_appblock_allow),new DialogUtil.OnConfirmListener() {
                            @Override
                            public void onConfirm(boolean isOk) {
                                // A positive answer hands the link to another app through
                                // ACTION_VIEW; a failure, such as no app handling it, is reported
                                // instead of crashing. Any other answer records the host with the
                                // page title.
                                if(isOk){
                                    try{
                                        Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                                        context.startActivity(intent);
                                    }catch(Exception e){
                                        ErrorUtil.reportError(getContext(),e);
                                    }
                                }else{
                                    IntentBlock.addIntengBlock(getTitle(),site);
                                }
                            }
                        });
                    }
                    return true;
                }  else {
                    // Web links the user tapped go to tab.open, which returns true; redirects and
                    // script navigation without a gesture load in place.
                    if(request.hasGesture()){
                        KeyboardUtil.hide((Activity)getContext(),null);
                        tab.open(request.getUrl().toString(),false);
                        return true;
                    }else{
                        return false;
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // With the setting on, the error is accepted without asking; otherwise the load
                // waits until the user picks Continue or Cancel.
                if(Setting.isIngoreSSLError()) {
                    handler.proceed();
                    return;
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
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

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Until progress, commit or finish sets it again, onPause will not pause the page
                // and media extraction is refused.
                isPageOk=false;
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                isPageOk=true;
                // Scripts are injected on every commit, since each new document starts without the
                // ones injected into the previous page.
                webview.evaluateJavascript(Constants.getRalrelorScript(context),null);
                if(Setting.isAdBlockEnable()){
                    webview.evaluateJavascript(Constants.getAdBlockScript(context),null);
                }

                if(Constants.IsNightMode){
                    webview.evaluateJavascript(Constants.getNightScript(context),null);
                }
                webview.evaluateJavascript(Constants.getExtractorScript(context),null);

                // Fades the overlay out over 400 ms; setLoadingVisible ignores the call if it is
                // already hidden.
                setLoadingVisible(false,true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after the load completes, so autofill and history see the final URL and
                // title.
                isPageOk=true;
                setLoadingVisible(false,false);
                autofill();

                //add history
                History.addHistory(webview.getTitle(),webview.getUrl());
            }
        });

        //下载监听
        this.webview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, final long size) {
                // A negative size, meaning the length is unknown, ends the download request
                // without asking the user.
                if(size<0) {
                    return;
                }
                String msg = "Download "+StringUtil.formatFileSize(size) + " file " + url;
                DialogUtil.confirm(context,msg,new DialogUtil.OnConfirmListener() {
                    @Override
                    public void onConfirm(boolean isOk) {
                        if(isOk){
                            DownloadActivity.addDownloadTask(context,url);
                        }
                    }
                });
            }
        });

        this.webview.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only move events notify the listener; returning false leaves every touch to the
                // WebView for scrolling and clicks.
                if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    tab.getBrowser().getOnPageListener().onPageTouched(Page.this);
                }
                return false;
            }
        });

        //长按菜单
        this.webview.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The page script reports the href under the touch point; the value comes back
                // asynchronously as the JSON text of the script's result.
                webview.evaluateJavascript("window.ralrelor.getTouchDomHref();",new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        //解析
                        final String linkUrl=JSON.parseObject(getJavascriptValue(result)).getString("touchDomHref");
                        // Touching something without a link shows no menu.
                        if(StringUtil.isEmpty(linkUrl)){
                            return;
                        }
                        String openInNewTab=getContext().getString(R.string.page_open_in_new_tab);
                        String openInBackgroundTab=getContext().getString(R.string.page_open_in_background_tab);
                        String copyUrl=getContext().getString(R.string.page_copy_url);

                        List<String> list=new LinkedList<>();
                        list.add(openInNewTab);
                        list.add(openInBackgroundTab);
                        list.add(copyUrl);
                        // The choice is matched by comparing its text with the same string
                        // resources used to build the list.
                        DialogUtil.list((Activity)getContext(), list.toArray(new String[list.size()]), new DialogUtil.OnListSelectListener() {
                            @Override
                            public void onSelect(int which, String text) {
                                if(text.equals(openInNewTab)){
                                    getTab().getBrowser().addTab(linkUrl);
                                }else if(text.equals(openInBackgroundTab)){
                                    // The second argument opens the link in a tab that does not
                                    // take focus.
                                    getTab().getBrowser().addTab(linkUrl,true);
                                }else if(text.equals(copyUrl)){
                                    SystemUtil.copyToClipboard(getContext(),linkUrl);
                                    Toast.makeText(getContext(),getContext().getString(R.string.page_copy_success),Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                // Returning false leaves the long press unconsumed, so the WebView's own
                // long-press handling still runs.
                return false;
            }
        });


        //提供原生的方法给JS调用
        this.webview.addJavascriptInterface(new PageNative(this),"RalrelorPlusNative");


    }

    //enter fullscreen mode
    private void fullScreen() {
        //横屏
        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        //隐藏状态栏
        View decorView = context.getWindow().getDecorView();
        // The decor background is set so areas outside the video use the app's main background
        // colour.
        decorView.setBackgroundColor(context.getResources().getColor(R.color.main_bg));
        View pageControl = decorView.getRootView().findViewById(R.id.pageControl);
        pageControl.setVisibility(View.GONE);
        // Saved before being overwritten so quitFullScreen can restore the exact previous flags.
        systemUiVisibility = decorView.getSystemUiVisibility();
        // Hides both the status and navigation bars; with immersive sticky they come back only
        // briefly after a swipe from an edge.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
    }

    //quit fullscreen mode
    private void quitFullScreen() {
        // The screen is set to portrait rather than to the orientation in use before fullScreen.
        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View decorView = context.getWindow().getDecorView();
        decorView.setSystemUiVisibility(systemUiVisibility);
        View pageControl = decorView.getRootView().findViewById(R.id.pageControl);
        pageControl.setVisibility(View.VISIBLE);
    }

    /**
     * Checking the current visibility keeps the icon animation's start and stop paired, so
     * repeated calls do nothing.
     */
    private void setLoadingVisible(boolean visible,boolean animation) {
        if(visible) {
            if(loading.getVisibility() == GONE) {
                loading.setVisibility(View.VISIBLE);
                ((AnimationDrawable)loadingIcon.getDrawable()).start();
            }
        } else {
            if(loading.getVisibility() == View.VISIBLE) {
                if(animation) {
                    AnimUtil.fadeOut(loading, 400, false, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The overlay becomes GONE only when the fade ends, so it counts as
                            // visible until then.
                            loading.setVisibility(View.GONE);
                            ((AnimationDrawable)loadingIcon.getDrawable()).stop();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                } else {
                    loading.setVisibility(View.GONE);
                    ((AnimationDrawable)loadingIcon.getDrawable()).stop();
                }
            }
        }
    }
    /**
     * Unwraps a value from evaluateJavascript: empty text or the literal null gives null, and one
     * pair of surrounding quotes is removed, so "\"abc\"" becomes abc with any inner escapes left
     * as they are.
     */
    private String getJavascriptValue(String jsResult) {
        if(StringUtil.isEmpty(jsResult)){
            return null;
        }
        if("null".equals(jsResult)){
            return null;
        }
        if(jsResult.startsWith("\"") && jsResult.endsWith("\"")){
            return jsResult.substring(1,jsResult.length()-1);
        }
        return jsResult;
    }

    private void autofill() {
        // A URL with no host, for example about:blank, ends the autofill.
        String site = Uri.parse(webview.getUrl()).getHost();
        if(StringUtil.isEmpty(site)){
            return;
        }
        Password password= Password.getPassword(site);
        if(password!=null){
            // The placeholders include their quotes, so each is replaced by a full JSON string
            // literal: the username bob gives autofill("bob", …).
            String js="window.ralrelor.autofill(\"${username}\",\"${password}\");";
            //以JSON字符串形式插入，避免引号等字符破坏脚本
            js=js.replace("\"${username}\"",JSON.toJSONString(password.username));
            js=js.replace("\"${password}\"",JSON.toJSONString(password.password));
            webview.evaluateJavascript(js,null);
        }
    }
}
