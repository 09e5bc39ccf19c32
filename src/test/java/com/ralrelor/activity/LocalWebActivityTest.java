/*
 * Drives LocalWebActivity's WebView through the clients it installs, calling their callbacks
 * directly: a JS alert, entering and leaving full-screen video, and SSL errors answered through
 * dialogs. The screen is started from a launched MainActivity and hosted from the intent it sends.
 */
package com.ralrelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrelor.Driver;
import com.valretro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalWebActivityTest {

    /** LocalWebActivity loads its url, shows alerts as toasts, swaps full-screen video in and out, asks on SSL errors. */
    @Test
    public void showsUrlAlertsVideoAndSslDialog() {
        String url = "about:blank";
        LocalWebActivity.startActivity(Driver.launch(new Intent(Driver.app(), MainActivity.class)), url);
        LocalWebActivity page = Driver.launch(Driver.nextStartedActivity(1000));
        WebView web = page.findViewById(R.id.webview);
        // The page must have loaded exactly the url passed to startActivity.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        JsResult result = Shadow.newInstanceOf(JsResult.class);
        // The alert is handled (true) and its JsResult cancelled, so the page does not wait for a
        // dialog.
        assertTrue(chrome.onJsAlert(web, url, "Hello", result));
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(result).wasCancelled());

        ViewGroup root = page.findViewById(R.id.root);
        View video = new View(page);
        // An array so the callback lambda can record that it ran.
        final boolean[] hidden = {false};
        // Showing custom video must put it in root in place of the WebView and switch to
        // landscape; hiding must call the callback, put the WebView back and return to portrait.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(root, video.getParent());
        assertNull(web.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertSame(root, web.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());

        WebViewClient client = shadowOf(web).getWebViewClient();
        SslErrorHandler proceed = Shadow.newInstanceOf(SslErrorHandler.class);
        // A null SslError is passed; only the dialog and the handler call are checked.
        client.onReceivedSslError(web, proceed, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SslErrorHandler cancel = Shadow.newInstanceOf(SslErrorHandler.class);
        client.onReceivedSslError(web, cancel, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles once after both answers; each handler must get only the call matching its button.
        Driver.idle(0);
        assertTrue(shadowOf(proceed).wasProceedCalled());
        assertFalse(shadowOf(proceed).wasCancelCalled());
        assertTrue(shadowOf(cancel).wasCancelCalled());
        assertFalse(shadowOf(cancel).wasProceedCalled());
    }
}
