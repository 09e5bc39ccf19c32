/*
 * Exercises the Browser tab model through MainActivity's interface: the tab dialog, the More menu,
 * the full-screen page control and the rules for adding, closing and going back. Tests use
 * TabDriver's main and browser fields and its open, settle, web, text and shown helpers. tabDialog
 * and menu click their buttons, idle the main looper so the dialog exists, and return it. touch
 * sends one synthetic event at x 20, and drag sends a down, move and up sequence through it.
 */
package com.ralrelor.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ralrelor.Driver;
import com.ralrelor.activity.MainActivity;
import com.ralrelor.core.Constants;
import com.ralrelor.core.Setting;
import com.valretro.R;
import com.valretro.juicer.view.JListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class BrowserTest extends TabDriver {

    JListView tabDialog() {
        ((View) main.findViewById(R.id.pageCount).getParent()).performClick();
        // Idling lets the dialog show before it is looked up as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.list);
    }

    Dialog menu() {
        main.findViewById(R.id.more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static void touch(View view, int action, float y) {
        // Down time and event time are both now, and the meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 20, y, 0));
    }

    static void drag(View control, float dy) {
        // The finger goes down at y 20 and ends at 20 + dy, so a negative dy drags upward.
        touch(control, MotionEvent.ACTION_DOWN, 20);
        touch(control, MotionEvent.ACTION_MOVE, 20 + dy);
        touch(control, MotionEvent.ACTION_UP, 20 + dy);
        settle();
    }

    /** The tab dialog lists, switches and closes tabs; the count shows; back walks history, closes the tab, then the index shows. */
    @Test
    public void tabsSwitchCloseAndBack() {
        open("https://a.example/");
        // A new intent carrying a url adds a second tab and makes it current, so the count reads
        // 2.
        new Instrumentation().callActivityOnNewIntent(main, new Intent(main, MainActivity.class).putExtra("url", "https://b.example/"));
        settle();
        assertEquals("2", text(R.id.pageCount));
        assertEquals("https://b.example/", web().getUrl());

        JListView list = tabDialog();
        assertEquals(2, list.getAdapter().getCount());
        // Tapping the first row switches to a.example and closes the dialog; the title shows the
        // URL.
        list.getChildAt(0).performClick();
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("https://a.example/", web().getUrl());
        assertEquals("https://a.example/", text(R.id.pageTitle));

        list = tabDialog();
        // Closing row 1 removes the b.example tab; the open dialog's list drops to one row and the
        // count to 1.
        list.getChildAt(1).findViewById(R.id.close).performClick();
        settle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1", text(R.id.pageCount));
        ShadowDialog.getLatestDialog().dismiss();

        // With two history entries the first back stays inside the tab. The second back closes the
        // last tab, leaving count 0 and showing the index.
        shadowOf(web()).pushEntryToHistory("https://a.example/");
        shadowOf(web()).pushEntryToHistory("https://a.example/next");
        main.onBackPressed();
        settle();
        assertEquals(1, browser.getTabCount());
        assertEquals("https://a.example/", web().getUrl());
        main.onBackPressed();
        settle();
        assertEquals(0, browser.getTabCount());
        assertEquals("0", text(R.id.pageCount));
        assertEquals(View.VISIBLE, shown(R.id.index));
    }

    /** Each item of the More dialog does its thing; mode icons switch to the _enable drawables. */
    @Test
    public void menuItems() {
        open("https://a.example/");
        Dialog menu = menu();
        // The menu is rebuilt on each open, so its icons reflect the current mode. Desktop sets
        // Constants.IsPcMode, dismisses the menu and reloads the page once.
        assertEquals(R.drawable.icon_menu_desktop, icon(menu, R.id.desktop_icon));
        menu.findViewById(R.id.desktop).performClick();
        assertTrue(Constants.IsPcMode);
        assertFalse(menu.isShowing());
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        menu = menu();
        assertEquals(R.drawable.icon_menu_desktop_enable, icon(menu, R.id.desktop_icon));
        assertEquals(R.drawable.icon_menu_night, icon(menu, R.id.night_icon));
        menu.findViewById(R.id.night).performClick();
        assertTrue(Constants.IsNightMode);
        assertEquals(R.drawable.icon_menu_night_enable, icon(menu(), R.id.night_icon));

        // Share opens a chooser wrapping ACTION_SEND with the current URL as its text.
        menu().findViewById(R.id.share).performClick();
        Intent chooser = Driver.nextStartedActivity(100);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://a.example/", share.getStringExtra(Intent.EXTRA_TEXT));

        menu().findViewById(R.id.rate).performClick();
        Intent rate = Driver.nextStartedActivity(100);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Only the Play Store prefix is checked, not the package id.
        assertTrue(rate.getDataString().startsWith("https://play.google.com/store/apps/details?id="));

        // Items and screen names are paired by index. Each click starts an intent whose screen
        // extra names the activity, and that intent can be launched.
        int[] items = {R.id.history, R.id.intent, R.id.download, R.id.setting};
        String[] screens = {"HistoryActivity", "IntentActivity", "DownloadActivity", "SettingActivity"};
        for (int i = 0; i < items.length; i++) {
            menu().findViewById(items[i]).performClick();
            Intent screen = Driver.nextStartedActivity(100);
            assertEquals("com.ralrelor.activity." + screens[i], screen.getStringExtra("screen"));
            assertNotNull(Driver.launch(screen));
        }

        // The password item opens the save dialog, which contains a username field.
        menu().findViewById(R.id.password).performClick();
        settle();
        Dialog password = ShadowDialog.getLatestDialog();
        assertTrue(password.isShowing());
        assertNotNull(password.findViewById(R.id.username));
    }

    private static int icon(Dialog menu, int id) {
        // Compares the resource id the drawable was created from, which tells the plain and
        // _enable icons apart.
        return shadowOf(((ImageView) menu.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** In full screen a page scroll hides the bars; the control shows them (tap), opens the tab dialog (drag up), refreshes (drag down). */
    @Test
    public void fullScreenControl() {
        // Full screen is enabled before the page opens, so the page starts with the top bar gone
        // and the control visible.
        Setting.setFullScreenEnable(true);
        open("https://a.example/");
        View control = main.findViewById(R.id.pageControl);
        assertEquals(View.VISIBLE, control.getVisibility());
        assertEquals(View.GONE, shown(R.id.tbar));

        // A tap is a down and an up at the same y; it shows both bars and hides the control.
        touch(control, MotionEvent.ACTION_DOWN, 20);
        touch(control, MotionEvent.ACTION_UP, 20);
        settle();
        assertEquals(View.VISIBLE, shown(R.id.tbar));
        assertEquals(View.VISIBLE, shown(R.id.bbar));
        assertEquals(View.GONE, control.getVisibility());

        // A page scroll from y 100 to 60, 40 pixels upward, hides both bars and brings the control
        // back.
        touch(web(), MotionEvent.ACTION_DOWN, 100);
        touch(web(), MotionEvent.ACTION_MOVE, 60);
        settle();
        assertEquals(View.GONE, shown(R.id.tbar));
        assertEquals(View.GONE, shown(R.id.bbar));
        assertEquals(View.VISIBLE, control.getVisibility());

        // Dragging up 100 opens a new dialog object, the tab dialog, identified by its addTab
        // view.
        Dialog before = ShadowDialog.getLatestDialog();
        drag(control, -100);
        Dialog tabs = ShadowDialog.getLatestDialog();
        assertNotSame(before, tabs);
        assertTrue(tabs.isShowing());
        assertNotNull(tabs.findViewById(R.id.addTab));
        tabs.dismiss();

        // Dragging down 100 reloads once and opens no dialog, since the tab dialog is still the
        // latest.
        drag(control, 100);
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        assertSame(tabs, ShadowDialog.getLatestDialog());
    }

    /** Browser's tab rules: a background tab does not become current, closing another tab keeps the current one, back closes a tab whose page stack has ended and the first becomes current. */
    @Test
    public void tabRules() {
        open("https://a.example/");
        Tab a = browser.getCurrTab();
        // The second argument true adds b without making it current: a stays current and the
        // container still holds one page.
        browser.addTab("https://b.example/", true);
        settle();
        assertSame(a, browser.getCurrTab());
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.fragmentContainer)).getChildCount());
        assertEquals("2", text(R.id.pageCount));
        // Without that flag the new tab c becomes current.
        browser.addTab("https://c.example/");
        settle();
        assertEquals("https://c.example/", web().getUrl());

        JListView list = tabDialog();
        // b's tabId is read from row 1 of the adapter. Closing it by id leaves c current.
        long b = list.getAdapter().getItem(1).getLongValue("tabId");
        ShadowDialog.getLatestDialog().dismiss();
        browser.closeTab(b);
        settle();
        assertEquals("https://c.example/", web().getUrl());

        WebView page1 = web();
        // A request built with true is handled by the app and opens as a new page in the tab. The
        // one built with false is left to the WebView and changes nothing here.
        assertTrue(shadowOf(page1).getWebViewClient().shouldOverrideUrlLoading(page1, Driver.request("https://c.example/link", true)));
        assertFalse(shadowOf(page1).getWebViewClient().shouldOverrideUrlLoading(page1, Driver.request("https://c.example/redirect", false)));
        settle();
        assertEquals("https://c.example/link", web().getUrl());
        browser.back();
        settle();
        // The first back returns to the earlier WebView object of the same tab, and both tabs
        // remain.
        assertSame(page1, web());
        assertEquals(2, browser.getTabCount());
        // The second back ends c's page stack, so c closes and a, the first tab, becomes current.
        browser.back();
        settle();
        assertEquals(1, browser.getTabCount());
        assertSame(a, browser.getCurrTab());
    }
}
