package com.ralrelor.core;

import android.app.Application;
import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.KeyValueUtil;
import com.ralrelor.webapp.RalrelorWebappSpi;
import com.webapp.core.WebappContext;

/**
 * Sets up what the rest of the app reads without a Context: stored values, the database, the
 * webapp framework. Ads start in the screens that open each process (MainActivity, a mini app's
 * welcome screen), so a mini app's WebView data folder is set before they do.
 */
public class RalrelorApplication extends Application {

    /** 1 once a welcome screen has started the app. */
    public static int AppStatus;

    @Override
    public void onCreate() {
        super.onCreate();
        KeyValueUtil.init(this);
        HandlerUtil.init();
        ActiveAndroid.initialize(this);
        WebappContext.init(this, new RalrelorWebappSpi());
        final Context context = this;
        // The version list is fetched off the main thread: first when none is stored, then the
        // refresh compares versions.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WebappContext.loadVersionList(context, false);
                WebappContext.refreshVersionPackage(context);
            }
        }).start();
    }
}
