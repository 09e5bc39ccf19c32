/*
 * Robolectric tests that drive MainActivity, its bookmark index and SettingActivity through clicks
 * and dialogs, then check both the screens and the Bookmark store. The counts rely on the seven
 * defaults being listed when the index first shows, so one saved page makes eight. Confirmation
 * dialogs are answered through Driver.answer, and import or export choices through Driver.choose.
 */
package com.ralrelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.ralrelor.Driver;
import com.ralrelor.core.BaseProxyActivity;
import com.ralrelor.entity.Bookmark;
import com.valretro.R;
import com.valretro.common.util.FileUtil;
import com.valretro.juicer.view.JListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    /** The favorite dialog saves the page (both fields required); the index lists, opens and deletes it. */
    @Test
    public void saveListOpenAndDeleteBookmark() {
        // The VIEW intent opens a tab on that url, so the favorite dialog is expected to prefill
        // the address with it.
        MainActivity main = Driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a")));
        main.findViewById(R.id.favorite).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText title = dialog.findViewById(R.id.title);
        assertEquals("https://example.com/a", ((EditText) dialog.findViewById(R.id.address)).getText().toString());
        // With an empty title, the save click must leave the dialog showing.
        title.setText("");
        dialog.findViewById(R.id.saveBookmark).performClick();
        assertTrue(dialog.isShowing());
        title.setText("Example");
        dialog.findViewById(R.id.saveBookmark).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.home).performClick();
        JListView list = main.findViewById(R.id.bookmarks);
        assertEquals(View.VISIBLE, main.findViewById(R.id.index).getVisibility());
        // Eight rows are the seven defaults plus the new one, which is listed last at index 7.
        assertEquals(8, list.getAdapter().getCount());
        View row = Driver.row(list, 7);
        assertEquals("Example", ((TextView) row.findViewWithTag("text:title")).getText().toString());

        row.performClick();
        // The row click opens the page in a new tab, so the count goes from the VIEW tab's 1 to 2.
        Driver.idle(0);
        assertEquals(View.GONE, main.findViewById(R.id.index).getVisibility());
        assertEquals("2", ((TextView) main.findViewById(R.id.pageCount)).getText().toString());
        ViewGroup pages = main.findViewById(R.id.fragmentContainer);
        // The newest page is the last child of the container, and its WebView must show the
        // bookmarked url.
        WebView shown = pages.getChildAt(pages.getChildCount() - 1).findViewById(R.id.webview);
        assertEquals("https://example.com/a", shown.getUrl());

        main.findViewById(R.id.home).performClick();
        // A long click asks to delete and the positive answer confirms, leaving the seven
        // defaults.
        Driver.row(list, 7).performLongClick();
        Driver.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(7, list.getAdapter().getCount());
    }

    /** The seven defaults come back whenever the last bookmark is deleted, not before. */
    @Test
    public void defaultsComeBackWhenEmptied() {
        MainActivity main = Driver.start(new Intent(Intent.ACTION_MAIN));
        JListView list = main.findViewById(R.id.bookmarks);
        // Deletes row 0 seven times. left is what should remain: 6, 5, … 1. On the last pass (left
        // 0) the list empties, and the defaults are expected back, giving 7.
        for (int left = 6; left >= 0; left--) {
            Driver.row(list, 0).performLongClick();
            Driver.answer(DialogInterface.BUTTON_POSITIVE);
            assertEquals(left == 0 ? 7 : left, list.getAdapter().getCount());
        }
        assertEquals("Google", list.getAdapter().getItem(0).getString("title"));
    }

    /** Settings exports the bookmarks as JSON into Downloads and imports a chosen file. */
    @Test
    public void exportToDownloadsAndImportFromFile() throws Exception {
        // Choice 0 of the exportImport setting exports; choice 1 imports, as importFile uses it.
        Activity setting = Driver.launch(BaseProxyActivity.createIntent(Driver.app(), SettingActivity.class));
        Bookmark.addBookmark("Mine", "https://mine.example/");
        Driver.click(setting, "exportImport");
        Driver.choose(0);
        Uri entry;
        try (Cursor c = setting.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The name is "ralrelor-browser_", then 8 digits, "_", 6 digits, ".bookmark", and an
            // optional ".bin".
            assertTrue(c.getString(c.getColumnIndex(MediaStore.Downloads.DISPLAY_NAME))
                    .matches("ralrelor-browser_\\d{8}_\\d{6}\\.bookmark(\\.bin)?"));
            entry = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(c.getColumnIndex(MediaStore.Downloads._ID)));
        }
        JSONArray exported = JSON.parseArray(FileUtil.readUriToString(setting, entry));
        // The export must hold exactly the one bookmark added above.
        assertEquals(1, exported.size());
        assertEquals("https://mine.example/", exported.getJSONObject(0).getString("url"));

        File file = File.createTempFile("import", ".bookmark");
        Files.writeString(file.toPath(), "[{\"title\":\"A\",\"url\":\"https://a.example/\"}]");
        importFile(setting, file);
        assertEquals("Import finish", ShadowToast.getTextOfLatestToast());
        // The imported entry follows "Mine" at index 1.
        assertEquals("https://a.example/", Bookmark.getBookmarkList(setting).get(1).url);

        Files.writeString(file.toPath(), "not json");
        importFile(setting, file);
        // A file that is not JSON shows an error toast and leaves the two bookmarks untouched.
        assertEquals("Bookmark file error", ShadowToast.getTextOfLatestToast());
        assertEquals(2, Bookmark.getBookmarkList(setting).size());
    }

    /**
     * Picks import, checks that a GET_CONTENT chooser was started for a result, answers it with
     * the file's uri, then idles so the import runs before the asserts.
     */
    private static void importFile(Activity setting, File file) {
        Driver.click(setting, "exportImport");
        Driver.choose(1);
        ShadowActivity.IntentForResult chooser = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        shadowOf(setting).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Driver.idle(0);
    }
}
