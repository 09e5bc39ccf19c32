/*
 * Tests mini apps from saving to deleting. The current page is saved from the favorite dialog and
 * listed in MiniAppListActivity beside four defaults. Its settings screen writes landscape and
 * night flags to the stored MiniApp. It launches through a welcome activity into a numbered
 * activity class, chosen from five process slots. runningSlots replaces the ActivityManager's
 * process list, so the slot choice can be steered. openList and list only shorten launching the
 * list screen and finding its JListView.
 */
package com.ralrelor.miniapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;

import com.alibaba.fastjson.JSON;
import com.ralrelor.Driver;
import com.ralrelor.activity.MainActivity;
import com.ralrelor.core.Constants;
import com.ralrelor.entity.MiniApp;
import com.valretro.R;
import com.valretro.juicer.view.JListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MiniAppTest {

    private static Activity openList() {
        return Driver.launch(MiniAppListActivity.createIntent(Driver.app(), MiniAppListActivity.class));
    }

    private static JListView list(Activity screen) {
        return screen.findViewById(R.id.list);
    }

    private static ShadowActivityManager activityManager() {
        return shadowOf((ActivityManager) Driver.app().getSystemService(Context.ACTIVITY_SERVICE));
    }

    /**
     * Always adds the app's own process with pid 1, then one ":miniappN" process with pid 10+N per
     * slot. For example, runningSlots(0, 2) lists :miniapp0 as pid 10 and :miniapp2 as pid 12;
     * with no arguments only the main process is listed.
     */
    private static void runningSlots(int... slots) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        processes.add(new ActivityManager.RunningAppProcessInfo(Driver.app().getPackageName(), 1, null));
        for (int slot : slots) {
            processes.add(new ActivityManager.RunningAppProcessInfo(Driver.app().getPackageName() + ":miniapp" + slot, 10 + slot, null));
        }
        activityManager().setProcesses(processes);
    }

    /** A page saved as a mini app is listed with the four defaults, opens in slot 0, keeps its settings, is deleted. */
    @Test
    public void saveOpenSetAndDeleteMiniApp() {
        MainActivity main = Driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/app")));
        // Home, then the miniApps item, opens the list that already holds the four defaults.
        main.findViewById(R.id.home).performClick();
        Driver.click(main, "miniApps");
        Activity screen = Driver.launch(Driver.nextStartedActivity(1000));
        assertEquals(4, list(screen).getAdapter().getCount());

        main.findViewById(R.id.favorite).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.title)).setText("");
        dialog.findViewById(R.id.saveMiniApp).performClick();
        // An empty title keeps the dialog open; the save succeeds only with a title.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.title)).setText("App");
        dialog.findViewById(R.id.saveMiniApp).performClick();
        assertFalse(dialog.isShowing());

        // The list is reopened to show the new entry: five rows, with it first.
        screen = openList();
        JListView list = list(screen);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("App", list.getAdapter().getItem(0).getString("title"));
        // The id is kept to read the stored record after the settings change and to confirm the
        // deletion.
        long id = list.getAdapter().getItem(0).getLongValue("id");

        Driver.row(list, 0).findViewById(R.id.settingMiniapp).performClick();
        Activity settings = Driver.launch(Driver.nextStartedActivity(1000));
        ((Switch) settings.findViewById(R.id.landscape)).setChecked(true);
        ((Switch) settings.findViewById(R.id.night)).setChecked(true);
        // The switches write through at once, storing 1 for each flag.
        MiniApp stored = MiniApp.getMiniApp(id);
        assertEquals(1, stored.landscape);
        assertEquals(1, stored.night);

        // With no slots running, slot 0 is free, so both the welcome activity and the app activity
        // use their Activity0 class.
        runningSlots();
        Driver.row(list, 0).performClick();
        Intent welcome = Driver.nextStartedActivity(1000);
        assertEquals(MiniAppWelcomeActivity.Activity0.class.getName(), welcome.getComponent().getClassName());
        Driver.launch(welcome);
        Intent app = Driver.nextStartedActivity(1000);
        assertEquals(MiniAppActivity.Activity0.class.getName(), app.getComponent().getClassName());
        MiniAppActivity shown = Driver.launch(app);
        // The landscape flag becomes SENSOR_LANDSCAPE, and the WebView opens the saved URL.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, shown.getRequestedOrientation());
        WebView web = shown.findViewById(R.id.webview);
        assertEquals("https://example.com/app", web.getUrl());
        // File URL access stays off and mixed content uses compatibility mode.
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.getSettings().getMixedContentMode());
        shadowOf(web).getWebViewClient().onPageCommitVisible(web, web.getUrl());
        // The night flag makes the commit event evaluate the night script.
        assertEquals(Constants.getNightScript(shown), shadowOf(web).getLastEvaluatedJavascript());

        // Deleting from the row updates the list and removes the stored record.
        Driver.row(list, 0).findViewById(R.id.deleteMiniapp).performClick();
        assertEquals(4, list.getAdapter().getCount());
        assertNull(MiniApp.getMiniApp(id));
    }

    /** The four defaults are added once only; a list emptied by the user stays empty. */
    @Test
    public void defaultsAreAddedOnce() {
        JListView list = list(openList());
        for (int i = 0; i < 4; i++) {
            // Row 0 is pressed each time because each delete shifts the remaining rows up.
            Driver.row(list, 0).findViewById(R.id.deleteMiniapp).performClick();
        }
        assertEquals(0, list.getAdapter().getCount());
        // A new list screen is still empty, so the defaults are not added again.
        assertEquals(0, list(openList()).getAdapter().getCount());
    }

    /** A mini app takes the first free of five process slots, none when five run. */
    @Test
    public void slotLimitOfFiveAndClassChosen() {
        JListView list = list(openList());
        // Slots 0 and 2 are busy, so the first free slot is 1 and Activity1 is chosen.
        runningSlots(0, 2);
        Driver.row(list, 1).performClick();
        Intent first = Driver.nextStartedActivity(1000);
        assertEquals(MiniAppWelcomeActivity.Activity1.class.getName(), first.getComponent().getClassName());
        // The miniAppInfo extra is JSON; its id equals the stored dataDir of the tapped mini app.
        MiniAppInfo info = JSON.parseObject(first.getStringExtra("miniAppInfo"), MiniAppInfo.class);
        assertEquals(MiniApp.getMiniApp(list.getAdapter().getItem(1).getLongValue("id")).dataDir, info.id);

        // With all five slots busy no activity starts within the wait, and a toast states the
        // limit instead.
        runningSlots(0, 1, 2, 3, 4);
        Driver.row(list, 0).performClick();
        assertNull(Driver.nextStartedActivity(200));
        assertEquals("At most 5 mini apps can be open at once", ShadowToast.getTextOfLatestToast());

    }
}
