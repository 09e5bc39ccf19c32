/*
 * Runs the webapp screens end to end under Robolectric against a loopback server that serves a
 * version list and one webapp page. Setup registers the server as the webapp host, loads the
 * version list, fetches the package and launches MainActivity. Each test then takes the
 * WebappActivity the app started, launches it and plays its WebView through show and finish. It
 * drives the JsBridge and reads each answer from the last script the WebView evaluated. Together
 * the tests cover package caching, WebView settings, bridge calls and errors, broadcasts, back
 * handling, url matching and the status bar style.
 */
package com.webapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrelor.Driver;
import com.ralrelor.LoadedWebViews;
import com.ralrelor.LoopbackServer;
import com.ralrelor.activity.MainActivity;
import com.ralrelor.webapp.RalrelorWebappSpi;
import com.valretro.common.util.KeyValueUtil;
import com.webapp.bridge.JsBridge;
import com.webapp.core.WebappContext;
import com.webapp.core.WebappManager;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedWebViews.class)
public class WebappActivityTest {
    /**
     * The host serves PAGE and the cached package must return it too, so finish can compare the
     * intercepted response against it.
     */
    private static final String PAGE = "<html>demo</html>";
    private LoopbackServer server;
    /**
     * The webapp's full entry url on the loopback host; tests add routes after '#'.
     */
    private String app;
    private MainActivity main;

    /**
     * The host key points the app at the loopback server. The version list names one webapp,
     * ralrelor, at app with version 1, and refreshVersionPackage fetches its package before
     * MainActivity starts.
     */
    @Before
    public void startWithVersionList() throws Exception {
        server = new LoopbackServer();
        app = server.url("/webapp/ralrelor/index.html");
        server.put("/webapp/version.json", "{\"version\":1,\"webapps\":[{\"name\":\"ralrelor\",\"url\":\"" + app + "\",\"version\":1}]}");
        server.put("/webapp/ralrelor/index.html", PAGE);
        KeyValueUtil.put(RalrelorWebappSpi.WebappHostKey, server.url(""));
        WebappContext.loadVersionList(Driver.app(), false);
        WebappContext.refreshVersionPackage(Driver.app());
        main = Driver.launch(new Intent(Driver.app(), MainActivity.class));
    }

    @After
    public void stop() {
        // Each test starts its own server, so the old one is closed here.
        server.close();
    }

    /** Live on the index opens its module from the host's package, downloaded once; bridge calls answer, broadcasts reach the other webapp, back asks the page. */
    @Test
    public void webappOpensFromCachedPackageAndTalksThroughTheBridge() {
        Driver.click(main, "live");
        WebappActivity first = show(app + "#/live");
        WebView web = webView(first);
        // Once the page has finished, the route from the url's fragment, /live, is passed to the
        // page by script.
        assertEquals("window._renderPage('/live');", shadowOf(web).getLastEvaluatedJavascript());
        // A single entry under files/webapp/app shows the package was stored once for this webapp.
        assertEquals(1, new File(first.getFilesDir(), "webapp/app").list().length);
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        final List<String> answers = new ArrayList<>();
        // A null SslError is enough here; the handler records only cancel, so the client refuses
        // the connection.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            public void proceed() { answers.add("proceed"); }
            public void cancel() { answers.add("cancel"); }
        }, null);
        assertEquals(Collections.singletonList("cancel"), answers);

        // PlusNative is the name the bridge is registered under; invoke takes a method name, JSON
        // params and a callback id.
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("PlusNative");
        bridge.invoke("setCacheItem", "{\"key\":\"k\",\"value\":\"v\"}", "1");
        bridge.invoke("getCacheItem", "{\"key\":\"k\"}", "2");
        Driver.idle(0);
        // The reply carries callback id 2 and the value that call 1 stored under k; it is read
        // only after Driver.idle(0).
        assertEquals("window.plus.bridge._onCallback(\"2\",\"v\");", shadowOf(web).getLastEvaluatedJavascript());
        bridge.invoke("openWebPage", "{\"url\":\"about:blank\"}", "3");
        // openWebPage starts MainActivity, not a WebappActivity, and passes the url as the url
        // extra.
        Intent browser = Driver.nextStartedActivity(1000);
        assertEquals(MainActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("about:blank", browser.getStringExtra("url"));

        // With the host emptied, the second page can only come from the package already stored,
        // which finish checks through shouldInterceptRequest.
        server.files.clear();
        bridge.invoke("open", "{\"url\":\"" + app + "#/b\"}", "4");
        WebappActivity second = show(app + "#/b");
        ((JsBridge) shadowOf(webView(second)).getJavascriptInterface("PlusNative")).invoke("broadcast", "{\"msg\":\"{\\\"n\\\":1}\"}", "5");
        Driver.idle(0);
        // A broadcast sent from the second page reaches the first page's WebView, with its msg
        // string quoted into _onBroadcastReceive.
        assertEquals("if(window.plus){window.plus.broadcast._onBroadcastReceive('{\"n\":1}');}", shadowOf(web).getLastEvaluatedJavascript());

        // Back is not handled natively; the page is asked through _onBackPressed, and its answer
        // decides what happens.
        first.onBackPressed();
        Driver.idle(0);
        assertEquals("window.plus.event._onBackPressed();", shadowOf(web).getLastEvaluatedJavascript());
        // A "true" answer means the page took the back press, so the activity stays open; "false"
        // lets it finish.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(first.isFinishing());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(first.isFinishing());
    }

    /** A package that fails to download: the page loads from the host instead of staying blank. */
    @Test
    public void pageLoadsFromHostWhenItsPackageFails() {
        // finish is not used in this test because it expects shouldInterceptRequest to return the
        // packaged page, and here the download fails.
        server.files.remove("/webapp/ralrelor/index.html");
        Driver.click(main, "video");
        Intent intent = Driver.nextStartedActivity(1000);
        Driver.launch(intent);
        LoadedWebViews.loaded(intent.getStringExtra("url"));
    }

    /** WebappManager's prefix match (unlisted: null, openUrl does nothing); statusbarStyle=dark; unknown invoker and bad JSON answered with an error. */
    @Test
    public void urlMatchStatusbarStyleAndBridgeErrors() {
        // A url that begins with the listed url matches, here with a route and query after '#'.
        assertEquals("ralrelor", WebappManager.getWebappInfo(main, app + "#/x?y=1").name);
        String unlisted = server.url("/webapp/other.html#/a");
        assertNull(WebappManager.getWebappInfo(main, unlisted));
        WebappActivity.openUrl(main, unlisted, false);
        // A short wait is enough, since no activity should start at all.
        assertNull(Driver.nextStartedActivity(100));

        WebappActivity.openUrl(main, app + "#/a?statusbarStyle=dark", false);
        Intent intent = Driver.nextStartedActivity(1000);
        WebappActivity page = Driver.launch(intent);
        View decor = page.getWindow().getDecorView();
        // Before the page finishes, statusbarStyle=dark in the route's query sets the
        // light-status-bar flag, which asks for dark icons.
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        WebView web = finish(intent.getStringExtra("url"));
        // After the page has finished, the flag is cleared again.
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("PlusNative");
        bridge.invoke("nope", "{}", "9");
        Driver.idle(0);
        // An error reaches the page under the same callback id, as an object with an error field.
        assertEquals("window.plus.bridge._onCallback(\"9\",{\"error\":\"unknown invoker: nope\"});", shadowOf(web).getLastEvaluatedJavascript());
        bridge.invoke("toast", "{bad", "10");
        Driver.idle(0);
        // Only the prefix is checked, because the rest of the message comes from the JSON parser.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("window.plus.bridge._onCallback(\"10\",{\"error\":\"bad params"));
    }

    /** Launches the WebappActivity the app started for url and lets its WebView finish the page. */
    private WebappActivity show(String url) {
        // Waits up to 1000 for the next started activity, whose url extra must equal the expected
        // url.
        Intent intent = Driver.nextStartedActivity(1000);
        assertEquals(url, intent.getStringExtra("url"));
        WebappActivity page = Driver.launch(intent);
        finish(url);
        return page;
    }

    /** Plays the WebView: it asks the client for the page (answered from the cached package), then finishes. */
    private static WebView finish(final String url) {
        WebView web = LoadedWebViews.loaded(url);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Every method of the proxy request returns Uri.parse(url), so only getUrl gives a
        // meaningful answer.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        // The response must hold PAGE; a null response would fail at getData.
        WebResourceResponse response = client.shouldInterceptRequest(web, request);
        try {
            assertEquals(PAGE, IOUtils.toString(response.getData(), StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // The page is then reported finished, and Driver.idle(0) runs whatever that posts, such as
        // the route script.
        client.onPageFinished(web, url);
        Driver.idle(0);
        return web;
    }

    private static WebView webView(Activity page) {
        // The id comes from the webapp module's R class.
        return page.findViewById(com.webapp.R.id.webview);
    }
}
