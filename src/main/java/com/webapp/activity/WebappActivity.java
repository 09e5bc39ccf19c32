/*
 * Hosts one web app page in a pooled WebappView. openUrl() starts this activity with the url as an
 * extra, but outside dev mode only when WebappManager knows the url. onCreate() pads the action
 * bar below the status bar, registers a broadcast handler that forwards events to the page's
 * JavaScript, and calls renderWebappView(). That method fetches a view from WebappViewPool, shows
 * a loading overlay only if loading is slow, and attaches the view when it finishes. Back presses
 * and later resumes are passed to the page's window.plus handlers, and the view is destroyed with
 * the activity.
 */
package com.webapp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.activity.EventHandler;
import com.valretro.common.util.AnimUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.ScreenUtil;
import com.webapp.R;
import com.webapp.core.BroadcastEvent;
import com.webapp.core.OnWebappViewListener;
import com.webapp.core.WebappContext;
import com.webapp.core.WebappInfo;
import com.webapp.core.WebappManager;
import com.webapp.core.WebappView;
import com.webapp.core.WebappViewPool;

import java.util.HashMap;
import java.util.Map;

@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
public class WebappActivity extends CommonBaseActivity {

    private static final String tag = WebappActivity.class.getName();
    private String url;
    private WebappView webappView;
    private WebappInfo webappInfo;
    // Lets onResume() skip the first resume, which belongs to the initial launch rather than a
    // return to the activity.
    private boolean firstOnResume = true;
    private View loadingLayout;
    // Set before the view is requested and cleared in onFinish; it is volatile because the delay
    // thread in renderWebappView() reads it.
    private volatile boolean isLoading = false;


    public static void openUrl(Activity activity, String url, boolean isScreen) {
        WebappActivity.doOpenUrl(activity, url, isScreen);
    }

    private static void doOpenUrl(Context context, String url, boolean isScreen) {
        // In dev mode any url opens; otherwise an unknown url makes the call do nothing, with no
        // message.
        if (WebappContext.getWebappSpi().isDev()) {
            startActivity(context, url, isScreen);
        } else {
            WebappInfo webappInfo = WebappManager.getWebappInfo(context, url);
            if (webappInfo != null) {
                startActivity(context, url, isScreen);
            }
        }
    }

    private static void startActivity(Context context, String url, boolean isScreen) {
        Intent intent = new Intent(context, WebappActivity.class);
        intent.putExtra("url", url);
        // isScreen adds FLAG_ACTIVITY_NEW_TASK, which a non-activity context needs in order to
        // start an activity.
        if (isScreen) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_webapp_activity);
        LinearLayout actionbar = getView(R.id.actionbar, LinearLayout.class);
        int statusBar = ScreenUtil.getStatusBarHeight(this, false);
        // Only the top padding changes, to the status bar height, so the action bar content sits
        // below the status bar.
        actionbar.setPadding(actionbar.getPaddingLeft(), statusBar, actionbar.getPaddingRight(), actionbar.getPaddingBottom());
        this.url = getIntent().getStringExtra("url");
        webappInfo = WebappManager.getWebappInfo(this, url);
        ScreenUtil.setStatusFontStyle(this, true);
        addEventHandler(new EventHandler<BroadcastEvent>() {
            @Override
            public void onEventPost(final BroadcastEvent e) {
                HandlerUtil.updateUI(WebappActivity.this, new HandlerUtil.Handle() {
                    @Override
                    public void updateUI(Object... params) {
                        // Broadcasts that arrive before the view is attached, or after onDestroy()
                        // has cleared it, are dropped.
                        if (WebappActivity.this.webappView == null) {
                            return;
                        }
                        // escape for embedding in a single-quoted JS string literal
                        String msgJsonStr = e.msg.toJSONString().replace("\\", "\\\\").replace("'", "\\'");
                        // Backslashes are doubled before quotes are escaped, because the reverse
                        // order would double the backslash just placed before each quote. The
                        // window.plus check makes pages without the bridge ignore the call.
                        String js = "if(window.plus){window.plus.broadcast._onBroadcastReceive('"+msgJsonStr+"');}";
                        WebappActivity.this.webappView.evaluateJavascript(js, null);
                    }
                });
            }
        });
        loadingLayout = WebappActivity.this.findViewById(R.id.loading);
        TextView title = loadingLayout.findViewById(R.id.title);
        if(webappInfo != null) {
            title.setText(webappInfo.name);
        } else {
            title.setText("Webapp");
        }
        renderWebappView();
    }

    private void renderWebappView() {
        if (WebappContext.getWebappSpi().isDev()) {
            WebappViewPool.clearWebviewCache();
        }
        isLoading = true;
        WebappViewPool.getWebview(this, url, new OnWebappViewListener() {
            @Override
            public void onLoad(WebappView webappView) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The overlay appears only if loading is still under way 400 ms after
                            // onLoad, so a view that finishes within that delay never flashes the
                            // loading screen.
                            Thread.sleep(400);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if(isLoading) {
                            HandlerUtil.updateUI(WebappActivity.this, new HandlerUtil.Handle() {
                                @Override
                                public void updateUI(Object... params) {
                                    loadingLayout.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                }).start();
            }

            @Override
            public void onFinish(WebappView loadedView, boolean ok) {
                isLoading = false;
                if(ok) {
                    // On success, the pooled view is bound to this activity, navigated to the
                    // intent's url and inserted at index 0 of contentView, so it sits beneath the
                    // loading overlay.
                    webappView = loadedView;
                    webappView.setActivity(WebappActivity.this);
                    String url = WebappActivity.this.getIntent().getStringExtra("url");
                    preActivity(url);
                    webappView.changePage(url);
                    final RelativeLayout contentView = findViewById(R.id.contentView);
                    contentView.addView(webappView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    final View loadingLayout = WebappActivity.this.findViewById(R.id.loading);
                    if (loadingLayout != null) {
                        // A visible overlay fades out over 400 ms and is removed afterward; one
                        // that never appeared is removed at once.
                        if (loadingLayout.getVisibility() == View.VISIBLE) {
                            AnimUtil.fadeOut(loadingLayout, 400, new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    contentView.removeView(loadingLayout);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        } else {
                            contentView.removeView(loadingLayout);
                        }
                    }
                } else {
                    // On failure, webappView stays null, so a back press just finishes the
                    // activity.
                    Toast.makeText(WebappActivity.this, "加载错误请重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // Parses the query after the first '?' into key/value pairs, e.g.
    // "index.html#/live?statusbarStyle=dark&x" gives {statusbarStyle=dark}, with "x" skipped
    // because a pair needs exactly one '='. Only statusbarStyle=dark has an effect: it switches
    // the font style flag set to true in onCreate() to false.
    private void preActivity(String url) {
        Map<String, String> params = new HashMap<>();
        String[] parts = url.split("\\?");
        if(parts.length > 1) {
            String[] sParams = parts[1].split("&");
            for(int i=0; i < sParams.length; i++) {
                String[] kv = sParams[i].split("=");
                if(kv.length == 2) {
                    params.put(kv[0], kv[1]);
                }
            }
        }
        if("dark".equals(params.get("statusbarStyle"))) {
            ScreenUtil.setStatusFontStyle(this, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(webappView != null) {
            // Clearing the field after destroying the view makes the broadcast handler and
            // onBackPressed() treat the page as gone.
            webappView.destroy(true);
            webappView = null;
        }
    }

    @Override
    public void onBackPressed() {
        if(webappView != null) {
            // evaluateJavascript delivers the script's result JSON-encoded, so only a page handler
            // returning boolean true yields "true" and keeps the activity open; any other result
            // finishes it.
            webappView.evaluateJavascript("window.plus.event._onBackPressed();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if(!"true".equals(value)) {
                        WebappActivity.this.finish();
                    }
                }
            });
        } else {
            this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume comes right after onCreate(), so the page is notified only on later
        // returns to this activity.
        if(firstOnResume) {
            firstOnResume = false;
            return;
        }
        if(webappView != null) {
            webappView.evaluateJavascript("if(window.plus){window.plus.event._onResume();}", null);
        }
    }
}
