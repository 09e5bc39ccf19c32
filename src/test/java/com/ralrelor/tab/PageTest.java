/*
 * Robolectric tests of a browser page inside a tab. Each test first calls open() so that main,
 * browser and web() point at a freshly started MainActivity. The tests then call the WebView's
 * WebViewClient and WebChromeClient callbacks, its long-click listener and its JavaScript
 * interface directly through Robolectric shadows, standing in for a real page. They check the
 * resulting views, dialogs, history, clipboard and started intents. settle() runs work the page
 * posts to the main looper before each check that depends on it.
 */
package com.ralrelor.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralrelor.Driver;
import com.ralrelor.core.Setting;
import com.ralrelor.entity.History;
import com.valretro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageTest extends TabDriver {

    /**
     * The page's client is read back from the WebView shadow, so the tests can fire its callbacks
     * directly with no network.
     */
    WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    PageNative pageNative() {
        // This is the object the page registered as a JavaScript interface under that name. The
        // cast fails if anything else is registered there.
        return (PageNative) shadowOf(web()).getJavascriptInterface("RalrelorPlusNative");
    }

    /** Progress and refresh/stop follow loading, refresh reloads, the title follows the page ("blank" before it has one), a finished page goes into history. */
    @Test
    public void loadingTitleAndHistory() {
        open("https://a.example/");
        WebView web = web();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        assertEquals(View.VISIBLE, shown(R.id.loading));
        ReflectionHelpers.setField(shadowOf(web), "originalUrl", null); // as a WebView before its first title
        chrome.onReceivedTitle(web, null);
        assertEquals("blank", text(R.id.pageTitle));
        chrome.onProgressChanged(web, 40);
        assertEquals("40%", text(R.id.progress));
        assertEquals(View.VISIBLE, shown(R.id.stop));
        assertEquals(View.GONE, shown(R.id.refresh));
        // At 100 percent the stop and refresh buttons swap back, the reverse of the 40 percent
        // state.
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, shown(R.id.stop));
        assertEquals(View.VISIBLE, shown(R.id.refresh));

        // Pushing a history entry first makes this URL the WebView's current one before the title
        // and finish callbacks arrive.
        shadowOf(web).pushEntryToHistory("https://a.example/next");
        chrome.onReceivedTitle(web, "https://a.example/next");
        assertEquals("https://a.example/next", text(R.id.pageTitle));
        client().onPageFinished(web, "https://a.example/next");
        assertEquals(View.GONE, shown(R.id.loading));
        // One entry is expected because only this explicit onPageFinished call records a page in
        // this test.
        List<History> history = History.getHistory(10);
        assertEquals(1, history.size());
        assertEquals("https://a.example/next", history.get(0).url);

        // Refresh should reload exactly once and show the loading bar again, even though loading
        // had finished.
        main.findViewById(R.id.refresh).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(View.VISIBLE, shown(R.id.loading));
    }

    /**
     * Drives one long press: the listener asks the page script for the touched link, and the test
     * answers that callback with JSON. It then picks item choice from the newest dialog and
     * settles. A negative choice asserts that no menu appeared.
     */
    private void longPress(String href, int choice) {
        WebView web = web();
        // The dialog shown before the press is kept so the no-menu case can be checked by
        // identity.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(web).getOnLongClickListener().onLongClick(web);
        assertEquals("window.ralrelor.getTouchDomHref();", shadowOf(web).getLastEvaluatedJavascript());
        // The JSON is built by concatenation, so href must not contain quotes or backslashes.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"touchDomHref\":\"" + href + "\"}");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        if (choice < 0) {
            assertSame(before, list);
            return;
        }
        shadowOf(list).clickOnItem(choice);
        settle();
    }

    /** A long-pressed link opens in a new tab, in a background tab, or is copied; no link, no menu. */
    @Test
    public void longPressLink() {
        open("https://a.example/");
        longPress("", -1);
        // Item 0 opens the link in a new foreground tab: two tabs, and the current page is b.
        longPress("https://b.example/", 0);
        assertEquals(2, browser.getTabCount());
        assertEquals("https://b.example/", web().getUrl());
        // Item 1 opens a background tab: three tabs, yet the current page stays b.
        longPress("https://c.example/", 1);
        assertEquals(3, browser.getTabCount());
        assertEquals("https://b.example/", web().getUrl());
        // Item 2 copies the link, so the tab count stays at three.
        longPress("https://d.example/", 2);
        assertEquals(3, browser.getTabCount());
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://d.example/", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.page_copy_success), ShadowToast.getTextOfLatestToast());
    }

    /** An SSL error asks to continue (proceed) or cancel; with the setting on it proceeds unasked. */
    @Test
    public void sslErrorDialog() {
        open("https://a.example/");
        final StringBuilder answers = new StringBuilder();
        // The handler records each answer in call order, so the final string shows the order of
        // all three decisions.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() { answers.append("proceed "); }

            @Override
            public void cancel() { answers.append("cancel "); }
        };
        // The certificate is null; only the error type and URL are given to the dialog code.
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://a.example/");
        client().onReceivedSslError(web(), handler, error);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        client().onReceivedSslError(web(), handler, error);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        // The second error shows a new dialog, and its negative button cancels.
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        // With the setting on, no dialog appears (the latest is still the second one) and proceed
        // is called directly.
        Setting.setIgnoreSSLError(true);
        client().onReceivedSslError(web(), handler, error);
        settle();
        assertSame(second, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("proceed cancel proceed ", answers.toString());
    }

    /** Page's .m3u8 interception: only requests where .m3u8 stands before the query reach getInterceptVideoList. */
    @Test
    public void m3u8Interception() {
        open("https://a.example/");
        // Only the first two match: c.m3u8 sits inside the query, d.mp4 has another extension, and
        // the last URL repeats the first.
        String[] urls = {"https://v.example/a.m3u8", "https://v.example/b.m3u8?t=1", "https://v.example/p?u=c.m3u8",
                "https://v.example/d.mp4", "https://v.example/a.m3u8"};
        for (String url : urls) {
            // Interception returns null for every request, so the WebView still loads each one
            // itself.
            assertNull(client().shouldInterceptRequest(web(), Driver.request(url, false)));
        }
        JSONArray list = JSON.parseArray(pageNative().getInterceptVideoList());
        // Comparing sets ignores order and duplicates, so the repeated URL is not checked for
        // here.
        assertEquals(new HashSet<>(Arrays.asList(urls[0], urls[1])), new HashSet<>(list.toJavaList(String.class)));
    }

    /** PageNative: the Media button's extraction merges intercepted videos, drops repeated urls and opens ResourceActivity. */
    @Test
    public void mediaMergeDropsRepeats() {
        open("https://a.example/");
        // Two streams are intercepted before the page finishes; only live.m3u8 appears again in
        // the extracted list.
        client().shouldInterceptRequest(web(), Driver.request("https://v.example/live.m3u8", false));
        client().shouldInterceptRequest(web(), Driver.request("https://v.example/other.m3u8", false));
        client().onPageFinished(web(), "https://a.example/");
        // The Media button shows a loading dialog and asks the page script to collect resources.
        // The result arrives later through the native callback.
        main.findViewById(R.id.resources).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("window.ralrelor.selectResources();", shadowOf(web()).getLastEvaluatedJavascript());

        // Calls the native callback as the page script would. It sends three videos (a.mp4 twice),
        // two identical images and no audio.
        pageNative().onMediaResourceExtract("{\"videoArray\":[{\"url\":\"https://v.example/a.mp4\"},{\"url\":\"https://v.example/live.m3u8\"},"
                + "{\"url\":\"https://v.example/a.mp4\"}],\"imageArray\":[{\"url\":\"https://v.example/i.png\"},{\"url\":\"https://v.example/i.png\"}],"
                + "\"audioArray\":[]}");
        settle();
        assertFalse(loading.isShowing());
        Intent intent = Driver.nextStartedActivity(100);
        // The target screen is named by a string extra, not by the intent's component.
        assertEquals("com.ralrelor.activity.ResourceActivity", intent.getStringExtra("screen"));
        JSONObject resources = JSON.parseObject(intent.getStringExtra("resources"));
        List<String> videos = urls(resources.getJSONArray("video"));
        // Extracted videos come first in page order with the repeat dropped. The intercepted ones
        // are merged into the result as well.
        assertEquals(Arrays.asList("https://v.example/a.mp4", "https://v.example/live.m3u8"), videos.subList(0, 2));
        assertEquals(new HashSet<>(Arrays.asList("https://v.example/a.mp4", "https://v.example/live.m3u8", "https://v.example/other.m3u8")),
                new HashSet<>(videos));
        // Three videos: a.mp4, live.m3u8 found both ways and kept once, and other.m3u8 from
        // interception only.
        assertEquals(3, videos.size());
        assertEquals(Collections.singletonList("https://v.example/i.png"), urls(resources.getJSONArray("img")));
        assertTrue(resources.getJSONArray("audio").isEmpty());
    }

    /**
     * Reads each object's url field in array order; an object without one yields null.
     */
    private static List<String> urls(JSONArray array) {
        String[] urls = new String[array.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = array.getJSONObject(i).getString("url");
        }
        return Arrays.asList(urls);
    }
}
