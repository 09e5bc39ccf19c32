/*
 * Hosts the browser screen: a Browser view holding the tabs, with an index view laid over it and
 * shown or hidden by visibility. Both launch and later intents go through onIntent, which either
 * opens the "url" extra in a new tab or shows the index. Browser calls back through
 * OnBrowserListener, and closing the last tab or asking for the index ends in onGoIndex. onGoIndex
 * rebuilds the bookmark list from storage and makes the index visible. The list is also rebuilt on
 * every resume and after each delete, so it follows what is stored.
 */
package com.ralrelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.valretro.R;
import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.download.api.DownloadManager;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.view.JListView;
import com.ralrelor.admob.AdMobContext;
import com.ralrelor.core.Setting;
import com.ralrelor.entity.Bookmark;
import com.ralrelor.miniapp.MiniAppListActivity;
import com.ralrelor.tab.Browser;
import com.ralrelor.tab.OnBrowserListener;
import com.ralrelor.webapp.Webapp;

/**
 * The browser: tabs in Browser, and over them the index (address box, module entries, an ad and
 * the bookmarks). The extra "url" opens in a new tab; without one the index shows.
 */
public class MainActivity extends CommonBaseActivity implements OnBrowserListener {

    private Browser browser;
    private View index;
    private JListView bookmarks;

    /**
     * Brings MainActivity forward with the action and url; anim fades it in, else it appears at
     * once.
     */
    public static void startActivity(Activity activity, String action, String url, boolean anim) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("action", action);
        intent.putExtra("url", url);
        activity.startActivity(intent);
        if (anim) {
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            activity.overridePendingTransition(0, 0);
        }
    }

    /**
     * Opens the url in a new tab of the one MainActivity.
     */
    public static void goToMain(Activity activity, String url) {
        // onIntent reads only the "url" extra, so the "OpenUrl" action does not change what
        // happens here.
        startActivity(activity, "OpenUrl", url, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdMobContext.init(getApplicationContext());
        // The ViewModel inflates the main layout, and setClickModel(this) lets the layout's click
        // handlers reach this activity's public one-View methods, such as address and live.
        ViewModel vm = new ViewModel(this, R.layout.main);
        vm.setClickModel(this);
        setContentView(vm.getRootView());
        browser = vm.getView(R.id.browser, Browser.class);
        index = vm.getView(R.id.index);
        bookmarks = vm.getView(R.id.bookmarks, JListView.class);
        // Browser reports tab changes to this listener from the first tab on.
        browser.setOnBrowserListener(this);
        bookmarks.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                // Tapping a bookmark row hides the index and opens the row's url in a new tab.
                openUrl(data.getString("url"));
            }

            @Override
            public void onItemLongClick(View view, final JSONObject data, int position) {
                DialogUtil.confirm(MainActivity.this, getString(R.string.index_bookmark_delete), new DialogUtil.OnConfirmListener() {
                    @Override
                    public void onConfirm(boolean isOK) {
                        if (isOK) {
                            // The bookmark is deleted by the id kept in its row, then the whole
                            // list is rebuilt from storage so the row disappears.
                            Bookmark.deleteBookmark(data.getLongValue("id"));
                            getBookmarks();
                        }
                    }
                });
            }
        });
        DownloadManager.resume(this);
        // onCreate and onNewIntent share onIntent, so a first launch and a later url intent behave
        // alike.
        onIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent instead of the one the
        // activity was first started with.
        setIntent(intent);
        onIntent(intent);
    }

    private void onIntent(Intent intent) {
        String url = intent.getStringExtra("url");
        // When StringUtil.isEmpty judges the url empty, the index is shown instead of opening a
        // tab.
        if (StringUtil.isEmpty(url)) {
            onGoIndex();
        } else {
            openUrl(url);
        }
    }

    private void openUrl(String url) {
        // The index lies over the tabs, so it is hidden first to let the new tab be seen.
        index.setVisibility(View.GONE);
        browser.addTab(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The full-screen setting is read again on each resume, so a change made elsewhere takes
        // effect on return.
        browser.setFullscreen(Setting.isFullScreenEnable());
        browser.onResume();
        getBookmarks();
    }

    @Override
    protected void onPause() {
        super.onPause();
        browser.onPause();
    }

    /**
     * Back closes the index over open tabs, leaves from the index, else goes back in Browser.
     */
    @Override
    public void onBackPressed() {
        // With the index hidden, Browser handles back. With the index shown over two tabs, back
        // only hides it and reveals them. With the index shown and no tabs, the activity's default
        // back runs.
        if (index.getVisibility() != View.VISIBLE) {
            browser.back();
        } else if (browser.getTabCount() > 0) {
            index.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onTabCountChange(int count) {
        // When the last tab closes (count 0), the index comes back so the screen is not left
        // empty.
        if (count == 0) {
            onGoIndex();
        }
    }

    @Override
    public void onGoIndex() {
        getBookmarks();
        index.setVisibility(View.VISIBLE);
    }

    private void getBookmarks() {
        // The list is cleared and refilled row by row, and the adapter is notified once at the
        // end.
        bookmarks.getAdapter().clear(false);
        for (Bookmark bookmark : Bookmark.getBookmarkList(this)) {
            JSONObject data = new JSONObject();
            // Each row keeps the id for deleting and the url for opening, along with the title.
            data.put("id", bookmark.getId());
            data.put("title", bookmark.title);
            data.put("url", bookmark.url);
            bookmarks.addItem(data, R.layout.main_index_item, false);
        }
        bookmarks.getAdapter().notifyDataSetChanged();
    }

    public void address(View view) {
        AddressActivity.startActivity(this, null);
    }

    public void miniApps(View view) {
        MiniAppListActivity.startActivity(this);
    }

    public void live(View view) {
        // Each module button resolves its module url through Webapp.moduleUrl and opens it with
        // Webapp.open.
        Webapp.open(this, Webapp.moduleUrl(Webapp.Module_Live_Url));
    }

    public void video(View view) {
        Webapp.open(this, Webapp.moduleUrl(Webapp.Module_Video_Url));
    }

    public void game(View view) {
        Webapp.open(this, Webapp.moduleUrl(Webapp.Module_Game_Url));
    }

    public void more(View view) {
        Webapp.open(this, Webapp.moduleUrl(Webapp.Module_More_Url));
    }
}
