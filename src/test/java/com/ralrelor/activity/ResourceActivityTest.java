/*
 * Follows a page's media through to a download. The WebViewClient sees an .m3u8 request, and the
 * Media button calls selectResources in the page. The page's reply arrives as JSON through the
 * RalrelorPlusNative interface, and a ResourceActivity then lists video, image and audio rows.
 * Tapping a row creates a download Plan, starts the download service with a Start action, shows a
 * toast and requests the download screen.
 */
package com.ralrelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ralrelor.Driver;
import com.ralrelor.tab.PageNative;
import com.valretro.R;
import com.valretro.download.core.Plan;
import com.valretro.juicer.view.JListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;


/** The media resources of a page (ResourceActivity). */
@RunWith(RobolectricTestRunner.class)
public class ResourceActivityTest {
    private static final String PAGE = "https://media.example/watch";
    /**
     * A playlist URL with a query string; it reaches the list only through shouldInterceptRequest,
     * never through the page's JSON.
     */
    private static final String HLS = "https://media.example/hls/index.m3u8?sig=1";

    /**
     * The Media button asks the page's script for its resources; they are listed with the
     * intercepted .m3u8 request and a tap downloads one.
     */
    @Test
    public void mediaButtonListsPageResourcesAndTapDownloads() {
        Activity main = Driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)));
        WebView web = main.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        WebViewClient client = shadow.getWebViewClient();
        client.shouldInterceptRequest(web, Driver.request(HLS, false));
        client.onPageCommitVisible(web, PAGE);
        // Committing the page injects a script that reports back through onMediaResourceExtract;
        // only that call name is checked.
        assertTrue(shadow.getLastEvaluatedJavascript().contains("RalrelorPlusNative.onMediaResourceExtract("));
        client.onPageFinished(web, PAGE);

        main.findViewById(R.id.resources).performClick();
        // The Media button sends only the selectResources call. The page's answer is simulated
        // below by calling the interface directly with one video, one image and one audio URL.
        assertEquals("window.ralrelor.selectResources();", shadow.getLastEvaluatedJavascript());
        ((PageNative) shadow.getJavascriptInterface("RalrelorPlusNative")).onMediaResourceExtract(
                "{\"videoArray\":[{\"url\":\"https://media.example/v.mp4\"}],"
                        + "\"imageArray\":[{\"url\":\"https://media.example/p.jpg\"}],"
                        + "\"audioArray\":[{\"url\":\"https://media.example/a.mp3\"}]}");
        // The reply is handled before the started activity is read.
        Driver.idle(0);

        Activity resources = Driver.launch(Driver.nextStartedActivity(2000));
        JListView list = resources.findViewById(R.id.list);
        // Four rows: the mp4 and the intercepted playlist as videos, then the image, then the
        // audio.
        assertEquals(4, list.getAdapter().getCount());
        String[] expected = {"Video https://media.example/v.mp4", "Video " + HLS,
                "Image https://media.example/p.jpg", "Audio https://media.example/a.mp3"};
        for (int i = 0; i < expected.length; i++) {
            // Each row is built with a null convertView. Its first two TextViews hold the type
            // label and the URL, joined with a space for comparison.
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            assertEquals(expected[i], ((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText());
        }

        // Cleared so that the next started service read is the one caused by the tap.
        shadowOf(Driver.app()).clearStartedServices();
        // Row 1 is the HLS playlist. Tapping it adds plan 1 with that URL and starts the service
        // with taskId 1.
        list.getAdapter().getView(1, null, list).performClick();
        Driver.idle(0);
        assertEquals(HLS, Plan.getPlan(1).url);
        Intent start = shadowOf(Driver.app()).getNextStartedService();
        assertEquals("Start", start.getStringExtra("action"));
        assertEquals(1, start.getLongExtra("taskId", 0));
        assertEquals(resources.getString(R.string.download_added), ShadowToast.getTextOfLatestToast());
        // The download screen is requested through an intent whose screen extra names
        // DownloadActivity.
        assertEquals(DownloadActivity.class.getName(), Driver.nextStartedActivity(1000).getStringExtra("screen"));
    }
}
