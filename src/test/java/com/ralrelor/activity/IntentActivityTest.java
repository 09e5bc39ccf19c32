/*
 * Tests how MainActivity's WebView client handles a link into another app: it asks whether to
 * allow it, can block the site, and honors the list of blocked sites, which a separate screen
 * shows and edits. Links are fed straight to the client's shouldOverrideUrlLoading, and the open
 * question is read from the latest alert dialog.
 */
package com.ralrelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.ralrelor.Driver;
import com.ralrelor.entity.IntentBlock;
import com.valretro.R;
import com.valretro.juicer.view.JListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class IntentActivityTest {

    /**
     * A non-web scheme, so following it means handing off to another app.
     */
    private static final String LINK = "market://details?id=com.example";

    /** The page follows a link: what WebView asks the client (a tap, so with a gesture). */
    private static boolean follow(WebView web, final String url) {
        // Returns the client's answer; idling lets any dialog it raises show up.
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Driver.request(url, true));
        Driver.idle(0);
        return handled;
    }

    /**
     * Null when no dialog was raised or the latest one is already dismissed, so an answered dialog
     * from an earlier step does not count.
     */
    private static AlertDialog asking() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** An app link asks to allow (opens it) or block; blocked sites are listed, deleted one by one or all. */
    @Test
    public void allowBlockListDeleteAndClear() {
        MainActivity main = Driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/item")));
        WebView web = main.findViewById(R.id.webview);
        // The link is handled by the app itself, and the question names the current page's host.
        assertTrue(follow(web, LINK));
        assertEquals("shop.example wants to open another app", shadowOf(asking()).getMessage().toString());
        // Allowing starts an ACTION_VIEW on the link itself.
        Driver.answer(DialogInterface.BUTTON_POSITIVE);
        Intent opened = Driver.nextStartedActivity(1000);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(LINK, opened.getDataString());

        assertTrue(follow(web, LINK));
        // Blocking records the page's host.
        Driver.answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(IntentBlock.canBlock("shop.example"));
        // Once the host is blocked, the link is still handled, but with no question and no
        // activity started.
        assertTrue(follow(web, LINK));
        assertNull(asking());
        assertNull(Driver.nextStartedActivity(100));

        // The More dialog's intent entry opens the blocked-site list.
        main.findViewById(R.id.more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.intent).performClick();
        Activity screen = Driver.launch(Driver.nextStartedActivity(1000));
        JListView list = screen.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("shop.example", list.getAdapter().getItem(0).getString("url"));
        Driver.row(list, 0).performLongClick();
        Driver.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(IntentBlock.canBlock("shop.example"));

        // The list's "url" field holds the host, the second argument here.
        IntentBlock.addIntengBlock("A", "a.example");
        IntentBlock.addIntengBlock("B", "b.example");
        Driver.click(screen, "clear");
        Driver.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, IntentBlock.getIntentList().size());
    }

    /** A block matches the exact site only; a subdomain of a blocked site still asks. */
    @Test
    public void blockMatchesExactSite() {
        IntentBlock.addIntengBlock("Shop", "shop.example");
        MainActivity main = Driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/item")));
        WebView web = main.findViewById(R.id.webview);
        assertTrue(follow(web, LINK));
        assertNull(asking());
        // The site is taken from the page now shown, so loading the subdomain page changes what
        // the next link is matched against.
        web.loadUrl("https://m.shop.example/item");
        assertTrue(follow(web, LINK));
        assertEquals("m.shop.example wants to open another app", shadowOf(asking()).getMessage().toString());
    }
}
