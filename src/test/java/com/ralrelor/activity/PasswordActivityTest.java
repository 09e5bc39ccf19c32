/*
 * Drives the save-password dialog and the password manager screen under Robolectric, and checks
 * the Password entries stored behind them. savePassword opens the More menu, picks its password
 * item, fills both fields and presses Save, then returns the dialog. The caller reads isShowing to
 * tell a rejected entry (the dialog stays open) from a saved one (it closes). openManager reaches
 * the manager through SettingActivity's passwordManager item. Both tests start from a MainActivity
 * viewing login.example, so saved entries are keyed by that host.
 */
package com.ralrelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.ralrelor.Driver;
import com.ralrelor.core.Constants;
import com.ralrelor.entity.Password;
import com.valretro.R;
import com.valretro.juicer.view.JListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {

    /** Fills the menu's save-password dialog and presses Save; returns the dialog. */
    private static Dialog savePassword(MainActivity main, String username, String password) {
        // The More click leaves the menu as the latest dialog. The password click then makes the
        // save dialog the latest, so these lookups must run in this order.
        main.findViewById(R.id.more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.password).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText(username);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        // Save is pressed even when a field is empty; the dialog's visibility afterwards is what
        // shows whether the entry was accepted.
        dialog.findViewById(R.id.save).performClick();
        return dialog;
    }

    private static Activity openManager() {
        Activity setting = Driver.launch(SettingActivity.createIntent(Driver.app(), SettingActivity.class));
        // The manager is not launched directly: clicking the setting item starts an intent, and
        // that intent is launched on the next line.
        Driver.click(setting, "passwordManager");
        return Driver.launch(Driver.nextStartedActivity(1000));
    }

    /** A login saved from the menu (both fields required) is autofilled on its site; the manager lists, deletes, clears. */
    @Test
    public void saveAutofillListDeleteAndClear() {
        MainActivity main = Driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://login.example/signin")));
        WebView web = main.findViewById(R.id.webview);
        // An empty password, then an empty username, each leave the dialog showing; only the third
        // call, with both fields set, saves.
        assertTrue(savePassword(main, "bob", "").isShowing());
        assertTrue(savePassword(main, "", "pw").isShowing());
        // The password p"w\ holds a quote and a backslash, so the autofill check below shows them
        // escaped as \" and \\ inside the JavaScript string literal.
        assertFalse(savePassword(main, "bob", "p\"w\\").isShowing());
        assertEquals("Save Success", ShadowToast.getTextOfLatestToast());
        String fill = "window.ralrelor.autofill(\"bob\",\"p\\\"w\\\\\");";
        assertEquals(fill, shadowOf(web).getLastEvaluatedJavascript());

        // A page on another host gets the extractor script when it finishes, not the autofill
        // call, so autofill is matched by site.
        web.loadUrl("https://other.example/");
        shadowOf(web).getWebViewClient().onPageCommitVisible(web, web.getUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        assertEquals(Constants.getExtractorScript(main), shadowOf(web).getLastEvaluatedJavascript());
        // Another path on login.example brings the autofill call back after onPageFinished alone,
        // so the path does not affect the match.
        web.loadUrl("https://login.example/account");
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        assertEquals(fill, shadowOf(web).getLastEvaluatedJavascript());

        // An entry added straight to storage gives the manager two rows; the login.example row is
        // expected first.
        Password.addPassword("b.example", "carol", "x");
        Activity manager = openManager();
        JListView list = manager.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("login.example", list.getAdapter().getItem(0).getString("site"));
        ((ViewGroup) Driver.row(list, 0)).getChildAt(1).performClick();
        // Tapping the first row's second child asks for confirmation; the positive answer removes
        // the entry from the list and from storage.
        Driver.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        assertNull(Password.getPassword("login.example"));

        // Clear also asks first, then empties both the list and the stored password list.
        Driver.click(manager, "clear");
        Driver.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, Password.getPasswordList().size());
    }

    /** One password per site; saving again for the site replaces user and password. */
    @Test
    public void onePasswordPerSite() {
        MainActivity main = Driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://login.example/signin")));
        // A second save for the same site with a different user and password replaces the first
        // entry rather than adding one.
        savePassword(main, "bob", "one");
        savePassword(main, "alice", "two");
        JListView list = openManager().findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("alice", list.getAdapter().getItem(0).getString("username"));
        // The stored triple now matches the second save only.
        assertTrue(Password.exists("login.example", "alice", "two"));
    }

}
