package com.ralrelor.tab;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralrelor.Driver;
import com.ralrelor.activity.MainActivity;
import com.ralrelor.core.Constants;
import com.valretro.R;

import org.junit.Before;

import java.time.Duration;

/** Shared steps of the tab tests: MainActivity opened on a url, its current WebView, its bars. */
abstract class TabDriver {

    MainActivity main;
    Browser browser;

    @Before
    public void resetModes() {
        Constants.IsPcMode = false;
        Constants.IsNightMode = false;
    }

    Browser open(String url) {
        main = Driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        browser = main.findViewById(R.id.browser);
        settle();
        return browser;
    }

    /** Runs animations and moves the clock on (tab ids are creation times). */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    WebView web() {
        return browser.getCurrTab().getCurrPage().getWebView();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    int shown(int id) {
        return main.findViewById(id).getVisibility();
    }
}
