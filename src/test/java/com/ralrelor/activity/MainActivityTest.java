/*
 * Tests how MainActivity opens pages from a launcher start, a VIEW link, shared text and addresses
 * typed into AddressActivity, and how AddressActivity turns text into a url or a search. Results
 * are read from the tab WebView's last loaded url or from the intent AddressActivity starts.
 */
package com.ralrelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralrelor.Driver;
import com.ralrelor.core.BaseProxyActivity;
import com.ralrelor.core.Setting;
import com.valretro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The last url given to the current tab's WebView, found by R.id.webview.
     */
    private static String loaded(Activity main) {
        return shadowOf((android.webkit.WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** Opens AddressActivity, types the text, submits it and returns the url MainActivity is sent. */
    private static Intent submit(Activity address, String text, boolean enterKey) {
        EditText box = address.findViewById(R.id.address);
        box.setText(text);
        if (enterKey) {
            box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        } else {
            address.getWindow().getDecorView().findViewWithTag("click:ok").performClick();
        }
        return Driver.nextStartedActivity(200);
    }

    /** The launcher opens the index above the uncovered bottom bar; a VIEW link and shared text each open their url in a tab. */
    @Test
    public void launcherShowsIndexAndLinksOpenInTab() {
        Activity main = Driver.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(View.VISIBLE, main.findViewById(R.id.index).getVisibility());
        // While the index is showing, no tab WebView exists yet.
        assertNull(main.findViewById(R.id.webview));
        int[] at = new int[2];
        View more = main.findViewById(R.id.more);
        more.getLocationInWindow(at);
        // Taps the center of More through the decor view, so touch hit-testing applies and a view
        // drawn over More would take the tap instead.
        float x = at[0] + more.getWidth() / 2f, y = at[1] + more.getHeight() / 2f;
        View window = main.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        Driver.idle(0);
        assertNotNull("the index covers More", ShadowDialog.getLatestDialog());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.setting));

        // Each Driver.start gives a new MainActivity; a VIEW link hides the index and loads its
        // url.
        main = Driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/view")));
        assertEquals(View.GONE, main.findViewById(R.id.index).getVisibility());
        assertEquals("https://example.org/view", loaded(main));

        main = Driver.start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://example.org/shared"));
        assertEquals("https://example.org/shared", loaded(main));
    }

    /** The index's address box -> AddressActivity -> typed host -> a tab of MainActivity loads it. */
    @Test
    public void typedAddressOpensInTab() {
        Activity main = Driver.start(new Intent(Intent.ACTION_MAIN));
        ((ViewGroup) main.findViewById(R.id.index)).getChildAt(0).performClick();
        Activity address = Driver.launch(Driver.nextStartedActivity(1000));
        Intent toMain = submit(address, "example.com/news", false);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // Hands the result to the running MainActivity as a new intent instead of starting another
        // one.
        new Instrumentation().callActivityOnNewIntent(main, toMain);
        Driver.idle(0);
        assertEquals(View.GONE, main.findViewById(R.id.index).getVisibility());
        assertEquals("http://example.com/news", loaded(main));
    }

    /** AddressActivity's url rules: http(s) kept, other text searched with the chosen engine (encoded), Enter submits once, empty text goes nowhere. */
    @Test
    public void addressRules() {
        Activity address = Driver.launch(BaseProxyActivity.createIntent(Driver.app(), AddressActivity.class));
        assertEquals("https://a.example/x?y=1", submit(address, "https://a.example/x?y=1", false).getStringExtra("url"));
        // The space becomes "+" and "&" becomes "%26" in the query.
        assertEquals("https://www.google.com/search?q=cats+%26+dogs", submit(address, "cats & dogs", true).getStringExtra("url"));
        assertEquals("https://www.google.com/search?q=kevin", submit(address, "kevin", false).getStringExtra("url"));
        // After three submits nothing more was started, so the Enter down and up produced a single
        // submit.
        assertNull(Driver.nextStartedActivity(100));
        Setting.setSearchEngine("Bing");
        assertEquals("https://www.bing.com/search?q=ftp%3A%2F%2Fhost", submit(address, "ftp://host", false).getStringExtra("url"));
        Setting.setSearchEngine("Baidu");
        assertEquals("https://www.baidu.com/s?wd=a+b", submit(address, "a b", false).getStringExtra("url"));
        // Empty text starts nothing, so submit returns null.
        assertNull(submit(address, "", false));
    }
}
