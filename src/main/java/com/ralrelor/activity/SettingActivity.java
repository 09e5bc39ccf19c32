/*
 * Settings screen that mirrors stored options from Setting into its widgets and writes every
 * switch change straight back to Setting. The public methods taking a View have the shape of click
 * handlers: they open other screens, clear WebView data, pick a search engine, or export and
 * import bookmarks. Export serializes the bookmark list to JSON in a cache file, copies it into
 * the system Downloads collection and deletes the cache file. Import reads a chosen file, parses
 * it as a JSON array of bookmarks and adds them one by one.
 */
package com.ralrelor.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.valretro.R;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.activity.PermissionUtil;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.FileChooserUtil;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.MediaStoreUtil;
import com.valretro.common.util.TimeUtil;
import com.ralrelor.core.BaseProxyActivity;
import com.ralrelor.core.ErrorUtil;
import com.ralrelor.core.Setting;
import com.ralrelor.entity.Bookmark;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class SettingActivity extends BaseProxyActivity {

    /**
     * Shows the stored search engine name; getData refreshes it after a new choice.
     */
    private TextView searchEngine;
    private Switch ssl;
    private Switch adblock;
    private Switch fullsreen;

    public static void startActivity(Context context) {
        context.startActivity(createIntent(context, SettingActivity.class));
    }

    /**
     * getData loads the widget state before the listeners are attached, so the initial setChecked
     * calls do not write back to Setting.
     */
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.setting);
        searchEngine = getView(R.id.searchEngine, TextView.class);
        ssl = getView(R.id.ssl, Switch.class);
        adblock = getView(R.id.adblock, Switch.class);
        fullsreen = getView(R.id.fullscreen, Switch.class);
        getData();
        ssl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Setting.setIgnoreSSLError(isChecked);
            }
        });
        adblock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Setting.setAdBlockEnable(isChecked);
            }
        });
        fullsreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Setting.setFullScreenEnable(isChecked);
            }
        });
    }

    /**
     * Copies every stored option into the widgets. When it runs again after the listeners exist, a
     * switch listener fires only if the stored value differs from what the switch already shows.
     */
    private void getData() {
        searchEngine.setText(Setting.getSearchEngine(getContext()));
        ssl.setChecked(Setting.isIngoreSSLError());
        adblock.setChecked(Setting.isAdBlockEnable());
        fullsreen.setChecked(Setting.isFullScreenEnable());
    }

    public void about(View view) {
        AboutActivity.startActivity(getContext());
    }

    public void passwordManager(View view) {
        PasswordActivity.startActivity(getContext());
    }

    /**
     * A throwaway WebView is created only to reach the clear methods. Passing true to clearCache
     * also removes on-disk cache files, and the WebView is destroyed once the clearing is done.
     */
    public void cleanCache(View view) {
        WebView webView = new WebView(getContext());
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        // The cookie sync manager is created before the cookie manager is used to remove all
        // cookies.
        CookieSyncManager.createInstance(getContext());
        CookieManager.getInstance().removeAllCookie();
        webView.destroy();
        Toast.makeText(getContext(), "Clean finish", Toast.LENGTH_SHORT).show();
    }

    /**
     * The chosen label itself, for example "Bing", is stored as the engine key, then getData
     * refreshes the displayed name.
     */
    public void searchEngine(View view) {
        DialogUtil.list(getActivity(), new String[]{"Google", "Bing", "Baidu"},
                new DialogUtil.OnListSelectListener() {
                    @Override
                    public void onSelect(int index, String key) {
                        Setting.setSearchEngine(key);
                        getData();
                    }
                });
    }

    /**
     * Offers two entries: index 0 exports and index 1 imports; any other index does nothing.
     */
    public void exportImport(View view) {
        String[] items = new String[]{
                getString(R.string.setting_export_select_export),
                getString(R.string.setting_export_select_import)
        };
        DialogUtil.list(getActivity(), items, new DialogUtil.OnListSelectListener() {
            @Override
            public void onSelect(int index, String key) {
                if (index == 0) {
                    // Export runs only after the media store insert permission is granted.
                    PermissionUtil.requestMediaStoreInsert(getActivity(), new PermissionListener() {
                        @Override
                        public void onPermissionSuccess() {
                            List<Bookmark> list = Bookmark.getBookmarkList(getContext());
                            try {
                                File tempFile = new File(getContext().getExternalCacheDir().getAbsolutePath() +"/ralrelor-browser.bookmark");
                                // Any earlier file left at this fixed cache path is removed before
                                // writing.
                                if (tempFile.exists()) {
                                    tempFile.delete();
                                }
                                // The whole bookmark list is written as one JSON array in UTF-8,
                                // the same shape the import branch parses.
                                FileUtils.writeStringToFile(tempFile, JSON.toJSONString(list), "utf-8");
                                // The name follows the pattern
                                // ralrelor-browser_yyyyMMdd_HHmmss.bookmark. Exports made in
                                // different seconds therefore get different names.
                                String fileName = "ralrelor-browser_" + TimeUtil.format(System.currentTimeMillis(), "yyyyMMdd_HHmmss") +".bookmark";
                                // Copies the cache file into system Downloads under the
                                // timestamped name; the cache copy is deleted right after.
                                MediaStoreUtil.insertDownload(getContext(), tempFile, fileName);
                                tempFile.delete();
                                Toast.makeText(getContext(), "Export to system Downloads",
                                        Toast.LENGTH_LONG).show();
                            } catch (IOException e) {
                                // Write failures are reported, and no success toast is shown.
                                ErrorUtil.reportError(getContext(), e);
                            }
                        }
                    });
                } else if (index == 1) {
                    FileChooserUtil.chooseFile(getActivity(), new FileChooserUtil.OnFileChooseListener() {
                        @Override
                        public void onChoose(Uri uri, String fileName, long fileSize) {
                            try {
                                String json = FileUtil.readUriToString(getContext(), uri);
                                // Each array element becomes a Bookmark, and only its title and
                                // url are passed on to addBookmark.
                                List<Bookmark> list = JSON.parseArray(json, Bookmark.class);
                                // Bookmarks are added one at a time, so if one fails partway, the
                                // ones before it stay added.
                                for (Bookmark bookmark : list) {
                                    Bookmark.addBookmark(bookmark.title, bookmark.url);
                                }
                                Toast.makeText(getContext(), "Import finish",
                                        Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                // Any failure while reading, parsing or adding is reported, and
                                // the user is told the file is bad.
                                ErrorUtil.reportError(getContext(), e);
                                Toast.makeText(getContext(), "Bookmark file error", Toast.LENGTH_SHORT).show();
                            }

                        }

                        @Override
                        public void onCancel() { }
                    });
                }
            }
        });

    }
}
