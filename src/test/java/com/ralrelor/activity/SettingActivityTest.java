/*
 * Checks that SettingActivity stores its choices in Setting and that other screens apply them. The
 * search engine shapes AddressActivity's query URL, and full screen hides MainActivity's top bar.
 * Ad block adds its script at page commit, and ignoring SSL errors lets the handler proceed
 * without a dialog. The about screen and clean cache are exercised too. The ScriptsWebView shadow,
 * installed through @Config, appends every evaluated script to a static list, so one script can be
 * found among several evaluated on the same page event.
 */
package com.ralrelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.ralrelor.Driver;
import com.ralrelor.core.Constants;
import com.ralrelor.core.Setting;
import com.ralrelor.tab.Browser;
import com.valretro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingActivityTest.ScriptsWebView.class)
public class SettingActivityTest {

    /** A WebView that keeps every script evaluated on it, not only the last. */
    @Implements(WebView.class)
    public static class ScriptsWebView extends ShadowWebView {
        /**
         * Static and shared by every shadowed WebView. The test clears it just before the event it
         * inspects, so scripts from earlier loads are not counted.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // The call to super keeps the normal shadow behaviour, including the last-evaluated
            // script.
            super.evaluateJavascript(script, callback);
        }
    }

    /** The settings (engine, SSL, ad block, full screen) are stored and applied; about shows the version; clean cache. */
    @Test
    public void settingsAreStoredAndApplied() {
        Activity setting = Driver.launch(SettingActivity.createIntent(Driver.app(), SettingActivity.class));
        TextView engine = setting.findViewById(R.id.searchEngine);
        // Google is the default; choosing entry 1 selects Bing, shown in the view and returned by
        // Setting.
        assertEquals("Google", engine.getText().toString());
        Driver.click(setting, "searchEngine");
        Driver.choose(1);
        assertEquals("Bing", engine.getText().toString());
        assertEquals("Bing", Setting.getSearchEngine(setting));
        ((Switch) setting.findViewById(R.id.ssl)).setChecked(true);
        ((Switch) setting.findViewById(R.id.adblock)).setChecked(true);
        ((Switch) setting.findViewById(R.id.fullscreen)).setChecked(true);
        // Toggling a switch writes to Setting immediately; there is no separate save step.
        assertTrue(Setting.isIngoreSSLError() && Setting.isAdBlockEnable() && Setting.isFullScreenEnable());
        // A new SettingActivity instance shows the stored values, so they are read back from
        // Setting rather than kept in the first instance's views.
        Activity reopened = Driver.launch(SettingActivity.createIntent(Driver.app(), SettingActivity.class));
        assertEquals("Bing", ((TextView) reopened.findViewById(R.id.searchEngine)).getText().toString());
        assertTrue(((Switch) reopened.findViewById(R.id.ssl)).isChecked() && ((Switch) reopened.findViewById(R.id.fullscreen)).isChecked());

        Activity address = Driver.launch(AddressActivity.createIntent(Driver.app(), AddressActivity.class));
        ((EditText) address.findViewById(R.id.address)).setText("red cats");
        Driver.click(address, "ok");
        // Text that is not a URL becomes a Bing search, with the space encoded as +: "red cats"
        // gives q=red+cats.
        assertEquals("https://www.bing.com/search?q=red+cats", Driver.nextStartedActivity(1000).getStringExtra("url"));

        MainActivity main = Driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/")));
        // The main looper is advanced by one second before full-screen state is checked, so
        // delayed work has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Browser.fullscreen);
        // In full screen the top bar is gone and the page control takes its place.
        assertEquals(View.GONE, main.findViewById(R.id.tbar).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.pageControl).getVisibility());

        WebView web = main.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Cleared so that only scripts evaluated for this commit are searched.
        ScriptsWebView.scripts.clear();
        client.onPageCommitVisible(web, web.getUrl());
        assertTrue(ScriptsWebView.scripts.contains(Constants.getAdBlockScript(main)));
        // The latest dialog is noted first. With SSL errors ignored, the handler proceeds and no
        // new dialog appears, so the same dialog object is still the latest.
        Dialog before = ShadowDialog.getLatestDialog();
        SslErrorHandler handler = new SslErrorHandler();
        client.onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://site.example/"));
        assertTrue(shadowOf(handler).wasProceedCalled());
        assertSame(before, ShadowDialog.getLatestDialog());

        Driver.click(setting, "about");
        Activity about = Driver.launch(Driver.nextStartedActivity(1000));
        // The about screen is reached from a started intent and shows V1.0.0.
        assertEquals("V1.0.0", ((TextView) about.findViewById(R.id.versionName)).getText().toString());

        // A cookie is set so its removal proves that clean cache cleared cookies as well as
        // showing its toast.
        CookieManager.getInstance().setCookie("https://site.example/", "k=v");
        Driver.click(setting, "cleanCache");
        assertEquals("Clean finish", ShadowToast.getTextOfLatestToast());
        assertNull(CookieManager.getInstance().getCookie("https://site.example/"));
    }
}
