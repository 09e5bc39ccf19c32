package com.ralrelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Drives the app the way Android would under Robolectric: starts activities from the intents the
 * app itself sends and runs the main looper while background work finishes.
 */
public class Driver {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the app starts its next activity (or the time runs out). */
    public static Intent nextStartedActivity(long millis) {
        long end = System.currentTimeMillis() + millis;
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            idle(10);
        }
        return next;
    }

    /** Creates, starts and resumes the activity the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main looper, then waits a little for background threads. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher screen with the given intent and returns the activity it forwards to. */
    public static <T extends Activity> T start(Intent intent) {
        intent.setClassName(app(), "com.ralrelor.activity.WelcomeActivity");
        launch(intent);
        Intent next = nextStartedActivity(5000);
        if (next == null) throw new AssertionError("the launcher opened no screen");
        return launch(next);
    }

    /** Clicks the view tagged click:method on the activity's screen (the juicer convention). */
    public static void click(Activity activity, String method) {
        View view = activity.getWindow().getDecorView().findViewWithTag("click:" + method);
        if (view == null) throw new AssertionError("no view calls " + method);
        view.performClick();
        idle(0);
    }

    /** The row at position as the list shows it, with its click, long-press and part handlers. */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE / _NEGATIVE) of the latest alert dialog. */
    public static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) throw new AssertionError("no dialog asks");
        dialog.getButton(button).performClick();
        idle(0);
    }

    /** Taps the item at index of the latest list dialog. */
    public static void choose(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle(0);
    }

    /** A request as the WebView hands it to its client. */
    public static WebResourceRequest request(final String url, final boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
