/*
 * Tests the Downloads screen, which is hosted in ProxyHostActivity with a "screen" extra naming
 * DownloadActivity. Plans are created through the Plan API or through the app's own flows, and
 * every effect on the download service is checked by taking started-service intents one at a time
 * and reading their "action" and "taskId" extras. The screen field holds the controller that
 * open() creates, and closeScreen ends its lifecycle after each test.
 */
package com.ralrelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrelor.Driver;
import com.ralrelor.core.BaseProxyActivity;
import com.ralrelor.core.ProxyHostActivity;
import com.valretro.R;
import com.valretro.download.core.Plan;
import com.valretro.juicer.view.JListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The Downloads screen (DownloadActivity with TaskListView) and the ways plans reach it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    /**
     * Null until open() runs; at most one screen per test.
     */
    private ActivityController<ProxyHostActivity> screen;

    @After
    public void closeScreen() {
        // Runs pause, stop and destroy in lifecycle order, and only when a test opened a screen.
        if (screen != null) screen.pause().stop().destroy();
    }

    /** A page download (confirmed) and a pasted url become plans listed on the Downloads screen. */
    @Test
    public void pageDownloadAndPastedUrlBecomePlans() {
        Activity main = Driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://files.example/page")));
        // Starting MainActivity is expected to send a Resume to the service, with taskId 0 since
        // it concerns no plan.
        assertService("Resume", 0);
        WebView web = main.findViewById(R.id.webview);
        // Plays the WebView's download callback as a page link to a zip file would trigger it.
        shadowOf(web).getDownloadListener().onDownloadStart("https://files.example/app.zip", "ua", "attachment", "application/zip", 2048);
        confirm();
        // The confirmed download is plan 1, the first id in this test's empty store.
        assertEquals("https://files.example/app.zip", Plan.getPlan(1).url);
        assertEquals("Downloading", Plan.getPlan(1).status);
        assertService("Start", 1);
        // The app then opens the Downloads screen within 2000 ms; that intent is hosted here.
        open(Driver.nextStartedActivity(2000));
        assertEquals("https://files.example/app.zip", text(row(1), 0));

        // The clipboard is set first so the addTask dialog can prefill its box with the url.
        Driver.app().getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("url", "https://files.example/b.mp4"));
        screen.get().getWindow().getDecorView().findViewWithTag("click:addTask").performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("https://files.example/b.mp4", find(input.getWindow().getDecorView(), EditText.class).getText().toString());
        confirm();
        assertEquals("https://files.example/b.mp4", Plan.getPlan(2).url);
        assertService("Start", 2);
        assertEquals("https://files.example/b.mp4", text(row(2), 0));
        assertEquals(main.getString(R.string.download_added), ShadowToast.getTextOfLatestToast());
    }

    /** TaskListView shows only the controls a plan's status allows; deleted plans are not listed. */
    @Test
    public void rowControlsFollowPlanStatus() {
        // One plan per status and type, so each row's controls can be compared against the
        // expected set.
        long ready = plan(Plan.Type_Common, "Ready");
        long running = plan(Plan.Type_Common, "Downloading");
        long done = plan(Plan.Type_Common, "Finish");
        long paused = plan(Plan.Type_M3U8, "Failed");
        long live = plan(Plan.Type_Live, "Downloading");
        long merging = plan(Plan.Type_Live, "Merging");
        long deleted = plan(Plan.Type_Common, "Deleted");
        open(BaseProxyActivity.createIntent(Driver.app(), DownloadActivity.class));
        assertEquals("start delete", controls(row(ready)));
        assertEquals("pause delete", controls(row(running)));
        assertEquals("play delete", controls(row(done)));
        assertEquals("start delete", controls(row(paused)));
        assertEquals("pause finish delete", controls(row(live)));
        // A merging plan offers no control at all, not even delete.
        assertEquals("", controls(row(merging)));
        assertNull(row(deleted));
        // The second TextView in a row shows the plan's status.
        assertEquals("Downloading", text(row(live), 1));
    }

    /** The row parts start, pause, finish, open and delete a plan; Clear removes them all. */
    @Test
    public void rowPartsDriveThePlans() {
        long ready = plan(Plan.Type_Common, "Ready");
        long live = plan(Plan.Type_Live, "Downloading");
        long done = plan(Plan.Type_Common, "Finish");
        // Gives the finished plan a target uri and an .mp4 file name, so play has something to
        // open and the expected type is video/mp4.
        Plan.updateTarget(done, "content://media/external/downloads/7", "clip_20240101_120000.mp4", 10);
        open(BaseProxyActivity.createIntent(Driver.app(), DownloadActivity.class));

        click(ready, R.id.start);
        assertEquals("Downloading", Plan.getPlan(ready).status);
        assertService("Start", ready);
        assertEquals("pause delete", controls(row(ready)));
        // Pause is expected to set status "Failed", the same status the paused M3U8 row above
        // shows with start.
        click(ready, R.id.pause);
        assertEquals("Failed", Plan.getPlan(ready).status);
        assertService("Pause", ready);
        // Finish applies to the live plan and moves it to Merging.
        click(live, R.id.finish);
        assertEquals("Merging", Plan.getPlan(live).status);
        assertService("Finish", live);
        click(done, R.id.play);
        Intent view = shadowOf(Driver.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://media/external/downloads/7", view.getDataString());
        assertEquals("video/mp4", view.getType());

        // Delete asks first; only after confirming is the plan marked Deleted and dropped from the
        // list.
        click(done, R.id.delete);
        confirm();
        assertEquals("Deleted", Plan.getPlan(done).status);
        assertService("Delete", done);
        assertNull(row(done));

        // Clear also asks first, then sends one Clear with taskId 0 and empties both the store and
        // the list.
        screen.get().getWindow().getDecorView().findViewWithTag("click:clear").performClick();
        confirm();
        assertService("Clear", 0);
        assertTrue(Plan.getPlanList().isEmpty());
        assertEquals(0, list().getAdapter().getCount());
    }

    /**
     * Adds a plan with a url unique to its type and status, converts its type when needed, then
     * sets the status. The type must be set before the status so each call acts on the right plan
     * kind.
     */
    private static long plan(int type, String status) {
        long id = Plan.addPlan("https://files.example/" + type + "/" + status);
        if (type == Plan.Type_M3U8) Plan.change2M3U8(id, Plan.getPlan(id).url);
        if (type == Plan.Type_Live) Plan.change2Live(id, Plan.getPlan(id).url);
        Plan.updateStatus(id, status);
        return id;
    }

    /**
     * Checks the intent targets DownloadActivity through its "screen" extra, then builds the host
     * through setup, which creates, starts and resumes it.
     */
    private void open(Intent intent) {
        assertEquals(DownloadActivity.class.getName(), intent.getStringExtra("screen"));
        screen = Robolectric.buildActivity(ProxyHostActivity.class, intent).setup();
    }

    /**
     * The JListView is the first child of the R.id.list container.
     */
    private JListView list() {
        return (JListView) ((ViewGroup) screen.get().findViewById(R.id.list)).getChildAt(0);
    }

    /** The row the list shows for that plan, null when it is not listed. */
    private View row(long planId) {
        Driver.idle(0);
        JListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).getLongValue("id") == planId) return list.getAdapter().getView(i, null, list);
        }
        return null;
    }

    /**
     * Idles after the click so the plan change and service intent are done before the caller
     * asserts.
     */
    private void click(long planId, int part) {
        row(planId).findViewById(part).performClick();
        Driver.idle(0);
    }

    /** The parts a user sees in the row, in layout order. */
    private static String controls(View row) {
        StringBuilder shown = new StringBuilder();
        int[] ids = {R.id.play, R.id.start, R.id.pause, R.id.finish, R.id.delete};
        String[] names = {"play", "start", "pause", "finish", "delete"};
        for (int i = 0; i < ids.length; i++) {
            View part = row.findViewById(ids[i]);
            boolean visible = part != null;
            for (View v = part; visible && v != row; v = (View) v.getParent()) visible = v.getVisibility() == View.VISIBLE;
            if (visible) shown.append(shown.length() == 0 ? "" : " ").append(names[i]);
        }
        return shown.toString();
    }

    private static String text(View row, int index) {
        return find(row, TextView.class, index).getText().toString();
    }

    /**
     * Presses the positive button of the latest alert dialog, then idles so its effect lands.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Driver.idle(0);
    }

    /**
     * Each call consumes the next started service intent, so the calls must follow the order the
     * app sends them. A missing taskId reads as -1 and fails the match.
     */
    private static void assertService(String action, long planId) {
        Intent intent = shadowOf(Driver.app()).getNextStartedService();
        assertEquals(action, intent.getStringExtra("action"));
        assertEquals(planId, intent.getLongExtra("taskId", -1));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, 0);
    }

    /** The index-th view of that type, depth first. */
    private static <T extends View> T find(View view, Class<T> type, int index) {
        List<View> all = new ArrayList<>();
        collect(view, all);
        for (View v : all) {
            if (type.isInstance(v) && index-- == 0) return type.cast(v);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Adds a view before its children, giving the pre-order that find counts through.
     */
    private static void collect(View view, List<View> all) {
        all.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all);
        }
    }
}
