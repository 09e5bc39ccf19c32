/*
 * Hosts a list of Tab objects inside a FrameLayout, tracks the current one by id, and draws the
 * top and bottom bars, the menus and a draggable floating control around them. Calls such as
 * addTab, back, closeTab and setCurrTab change tabList and currTabId and then call the shared
 * onPageListener, whose onPageChanged refreshes the title and tab count and forwards the count to
 * OnBrowserListener. In fullscreen mode, hideBar and showBar animate the bars out or in and swap
 * them for the floating control, with isAniming blocking overlapping runs. Dragging that control
 * up opens the tab list, and dragging it down reloads the page. setOnBrowserListener must be
 * called before any tab is added, because onPageChanged calls that listener without a null check.
 */
package com.ralrelor.tab;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.valretro.R;
import com.valretro.common.util.AnimUtil;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.SystemUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.view.JRecyclerView;
import com.ralrelor.activity.AddressActivity;
import com.ralrelor.activity.DownloadActivity;
import com.ralrelor.activity.HistoryActivity;
import com.ralrelor.activity.IntentActivity;
import com.ralrelor.activity.SettingActivity;
import com.ralrelor.core.Constants;
import com.ralrelor.entity.Bookmark;
import com.ralrelor.entity.MiniApp;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 标签管理器，支持多个标签管理，所有外部事件都应该调用本类提供的API完成，而不是直接调用子标签
 */
public class Browser extends FrameLayout {
    // 全屏模式
    public static boolean fullscreen;

    /**
     * Holds the id of the current tab; getCurrTab finds it by a search of tabList. After the
     * current tab is closed and no tab is left, it still holds the closed id, so getCurrTab
     * returns null.
     */
    private long currTabId;
    // 本窗口的所有标签
    private List<Tab> tabList = new LinkedList<>();


    //界面控制
    private ViewModel vm;
    /**
     * Shows the current tab's title, or "blank" when there is no current tab (set in
     * onPageChanged).
     */
    private TextView pageTitle;
    private TextView pageCount;
    /**
     * Its visibility also records the bar state in fullscreen: VISIBLE means the bars are hidden,
     * and GONE means they are shown.
     */
    private ImageView pageControl;
    private View refresh;
    private View stop;
    /**
     * setFullscreen casts its layout params to RelativeLayout.LayoutParams, so main_browser must
     * place this view inside a RelativeLayout.
     */
    private AbsoluteLayout body;
    private LinearLayout bbar;
    private LinearLayout tbar;

    //事件
    private OnPageListener onPageListener;
    /**
     * No null check is made before use in onPageChanged, the home button or the new-tab button, so
     * this must be set before those run.
     */
    private OnBrowserListener onBrowserListener;


    //动画控制
    private volatile boolean isAniming = false;
    /**
     * True from ACTION_DOWN until the snap-back animation ends; ACTION_MOVE repositions the
     * control only while it is set.
     */
    private volatile boolean controlCanMove = false;
    /**
     * Raw screen Y of the last ACTION_DOWN, used on ACTION_UP to tell a drag of more than 10 px
     * from a tap.
     */
    private float controlTouchStart = 0;

    /**
     * Both constructors run init(), so every view field and onPageListener exist before any public
     * method can be called.
     */
    public Browser(Context context) {
        super(context);
        init();
    }

    public Browser(Context context, AttributeSet set) {
        super(context, set);
        init();
    }

    /**
     * 切换全屏模式
     */
    public void setFullscreen(boolean fullscreen) {
        // fullscreen is static, so this assignment changes the mode that every Browser instance
        // reads in hideBar, showBar and onPageChanged.
        this.fullscreen = fullscreen;
        if (this.fullscreen) {
            // Removing the BELOW and ABOVE rules lets the body stretch under the space the bars
            // used; hideBar then animates the bars away.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) body.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.BELOW);
            layoutParams.removeRule(RelativeLayout.ABOVE);

            hideBar();
        } else {
            // Leaving fullscreen hides the floating control and shows both bars at once, with no
            // animation, and restores the body between them.
            pageControl.setVisibility(View.GONE);
            tbar.setVisibility(View.VISIBLE);
            bbar.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) body.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, R.id.tbar);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.bbar);
        }
    }

    /**
     * Counts every open tab, foreground and background alike.
     */
    public int getTabCount() {
        return tabList.size();
    }

    /**
     * 增加一个标签
     */
    public void addTab(String url) {
        // Opens the new tab in the foreground, so it becomes the current tab.
        addTab(url, false);
    }

    /**
     * 返回上一页
     */
    public void back() {
        Tab tab = getCurrTab();
        if (tab != null) {
            // A true result from Tab.back() closes the whole current tab; closeTab already fires
            // onPageChanged, so listeners are notified a second time on the next line.
            if (tab.back())
                closeTab(tab.tabId);
            onPageListener.onPageChanged();
        }
    }

    /**
     * 显示标签指示器
     */
    public void showTabIndicator() {
        int height = PixUtil.dip2px(getContext(), (tabList.size() + 1) * 48);

        // The cast requires this view to be created with an Activity context; any other Context
        // type throws ClassCastException here.
        final Dialog dialog = DialogUtil.createBottomDialog((Activity) getContext(), R.layout.dialog_tab);
        View view = dialog.getWindow().getDecorView().getRootView();
        view.findViewById(R.id.addTab).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // hideBar runs before the dialog closes, so in fullscreen the bars start moving
                // out while the home screen is requested.
                hideBar();

                dialog.dismiss();
                onBrowserListener.onGoIndex();
            }
        });

        JRecyclerView list = view.findViewById(R.id.list);
        // Adds one row per tab in tabList order, each carrying its tabId so the click handlers
        // below can act on the right tab.
        for (Tab tab : tabList) {
            JSONObject item = new JSONObject();
            item.put("tabId", tab.tabId);
            item.put("title", tab.getTitle());

            list.getAdapter().addItem(list.parse(item, R.layout.dialog_tab_item), false);
        }
        // Refreshes the list once after all rows are in.
        list.getAdapter().notifyDataSetChanged();
        list.setOnListClickListener(new JRecyclerView.OnListClickListener() {
            @Override
            public void onItemClick(View parent, JSONObject json, int pos) {
                dialog.dismiss();
                // Choosing a row makes that tab current; setCurrTab hides the old tab, shows the
                // new one and fires onPageChanged.
                setCurrTab(json.getLongValue("tabId"));
            }

            @Override
            public void onItemPartClick(View parent, JSONObject json, int pos) {
                // Removes the row from the dialog first and then closes the tab, so the dialog
                // stays open and matches tabList after a close.
                list.getAdapter().removeItem(pos, true);
                closeTab(json.getLongValue("tabId"));
            }
        });

        dialog.show();
    }

    /**
     * 当activity被切换到背景的时候调用
     */
    public void onPause() {
        // Pauses every tab, including background ones, while onResume below resumes only the
        // current tab.
        for (Tab tab : tabList) {
            tab.onPause();
        }
    }

    /**
     * 当activity从后台到前台的时候
     */
    public void onResume() {
        Tab tab = getCurrTab();
        if (tab != null) {
            tab.onResume();
        }
    }

    /**
     * browser的事件监听器
     */
    public void setOnBrowserListener(OnBrowserListener onBrowserListener) {
        this.onBrowserListener = onBrowserListener;
    }

    /**
     * 获取页面监听器
     */
    protected OnPageListener getOnPageListener() {
        return onPageListener;
    }

    /**
     * 初始化页面
     */
    protected void init() {
        // 界面初始化
        vm = new ViewModel(getContext(), R.layout.main_browser);
        vm.setClickModel(this);
        // The inflated layout fills this FrameLayout in both directions.
        addView(vm.getRootView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // 获取控件
        bbar = vm.getView(R.id.bbar, LinearLayout.class);
        tbar = vm.getView(R.id.tbar, LinearLayout.class);
        body = vm.getView(R.id.body, AbsoluteLayout.class);

        pageTitle = vm.getView(R.id.pageTitle, TextView.class);
        pageCount = vm.getView(R.id.pageCount, TextView.class);
        refresh = vm.getView(R.id.refresh);
        stop = vm.getView(R.id.stop);

        // 初始化控制区
        initControl();

        // 标签事件
        pageTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBar();
                Tab tab = getCurrTab();
                // With every tab closed, the address screen opens empty.
                AddressActivity.startActivity(getContext(), tab == null ? null : tab.getUrl());
            }
        });
        // 刷新事件
        refresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        // 停止事件
        stop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBar();
                Tab tab = getCurrTab();
                if (tab != null) {
                    tab.getCurrPage().stopLoading();
                }
            }
        });
        // 标签数目点击事件
        ((View) pageCount.getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTabIndicator();
            }
        });


        // 收藏
        vm.getView(R.id.favorite).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a dialog that saves the current page as a bookmark or as a mini app; both
                // buttons use the same title and address fields.
                final Dialog dialog = DialogUtil.createCenterDialog((Activity) getContext(), R.layout.dialog_bookmark);
                View view = dialog.getWindow().getDecorView().getRootView();

                final EditText title = view.findViewById(R.id.title);
                final EditText address = view.findViewById(R.id.address);
                view.findViewById(R.id.saveBookmark).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both fields must be non-empty; if either is empty the tap does nothing
                        // and the dialog stays open, with no message.
                        if (!StringUtil.isEmpty(title.getText().toString()) && !StringUtil.isEmpty(address.getText().toString())) {
                            Bookmark.addBookmark(title.getText().toString(), address.getText().toString());
                            dialog.dismiss();
                            Toast.makeText(getContext(), getContext().getString(R.string.main_bookmark_add_success), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                view.findViewById(R.id.saveMiniApp).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!StringUtil.isEmpty(title.getText().toString()) && !StringUtil.isEmpty(address.getText().toString())) {
                            MiniApp.addMiniApp(title.getText().toString(), address.getText().toString());
                            dialog.dismiss();
                            Toast.makeText(getContext(), getContext().getString(R.string.main_bookmark_add_success), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // The fields are filled from the current tab; with no current tab they open empty
                // for the user to type in.
                Tab tab = getCurrTab();
                if (tab != null) {
                    title.setText(tab.getTitle());
                    address.setText(tab.getUrl());
                }
                dialog.show();
            }
        });
        // 主页
        vm.getView(R.id.home).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBrowserListener.onGoIndex();
            }
        });
        // 资源
        vm.getView(R.id.resources).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no tab, a toast reports that there are no resources; with a tab whose URL
                // is empty, the tap does nothing.
                Tab tab = getCurrTab();
                if (tab != null) {
                    if (!StringUtil.isEmpty(tab.getUrl()))
                        tab.getMediaResource();
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.resource_empty), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // 显示菜单
        vm.getView(R.id.more).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = DialogUtil.createBottomDialog((Activity) getContext(), R.layout.dialog_menu);
                View view = dialog.getWindow().getDecorView().getRootView();

                // 电脑模式
                if (Constants.IsPcMode){
                    ((ImageView) view.findViewById(R.id.desktop_icon)).setImageResource(R.drawable.icon_menu_desktop_enable);
                }
                view.findViewById(R.id.desktop).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Constants.IsPcMode is shared state; after flipping it, refresh() hides
                        // the bars and reloads the current page.
                        Constants.IsPcMode = !Constants.IsPcMode;
                        refresh();
                    }
                });

                // 夜间模式
                if (Constants.IsNightMode){
                    ((ImageView) view.findViewById(R.id.night_icon)).setImageResource(R.drawable.icon_menu_night_enable);
                }
                view.findViewById(R.id.night).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // IsNightMode follows the same pattern: flip the flag, then reload the
                        // current page through refresh().
                        Constants.IsNightMode = !Constants.IsNightMode;
                        refresh();
                    }
                });

                // 历史
                view.findViewById(R.id.history).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        HistoryActivity.startActivity(getContext());
                    }
                });

                // 分享
                view.findViewById(R.id.share).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Tab tab = getCurrTab();
                        // With a tab open, its URL is shared as plain text; with none, the link
                        // from Constants.getGooglePlayUrl is shared with a different chooser
                        // title.
                        if (tab != null) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, tab.getUrl());
                            getContext().startActivity(Intent.createChooser(shareIntent, getContext().getString(R.string.main_share_site)));
                        } else {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, Constants.getGooglePlayUrl(getContext()));
                            getContext().startActivity(Intent.createChooser(shareIntent, getContext().getString(R.string.main_share_ralrelor)));
                        }
                    }
                });

                // Intent
                view.findViewById(R.id.intent).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        IntentActivity.startActivity(getContext());
                    }
                });

                // 下载
                view.findViewById(R.id.download).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        DownloadActivity.startActivity(getContext());
                    }
                });

                // 评分
                view.findViewById(R.id.rate).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Opens a fixed store address through SystemUtil.openBrowser instead of in
                        // a tab of this Browser.
                        SystemUtil.openBrowser(getContext(), "https://play.google.com/store/apps/details?id=com.valretro.vfat");
                    }
                });


                // 设置
                view.findViewById(R.id.setting).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        SettingActivity.startActivity(getContext());
                    }
                });

                // 保存密码
                view.findViewById(R.id.password).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Tab tab = getCurrTab();
                        if (tab != null) {
                            // Both the tab and its current page are null-checked before
                            // savePassword is asked for.
                            Page page = tab.getCurrPage();
                            if (page != null) {
                                page.savePassword();
                            }
                        }
                    }
                });

                dialog.show();
            }
        });


        // 监听器
        onPageListener = new OnPageListener() {
            @Override
            public void onPageChanged() {
                // 显示标签数目
                pageCount.setText("" + getTabCount());

                // 如果是全屏模式
                if (fullscreen) {
                    // In fullscreen the bars are hidden directly, with no animation, each time
                    // pages change.
                    tbar.setVisibility(View.GONE);
                    bbar.setVisibility(View.GONE);
                }

                Tab tab = getCurrTab();
                String title = tab != null ? tab.getTitle() : "blank";
                pageTitle.setText(title);

                // Fires on every page change, not only when the count differs. Switching from one
                // tab to another reports the same count again.
                onBrowserListener.onTabCountChange(getTabCount());
            }

            @Override
            public void onPageTouched(Page page) {
                hideBar();
            }

            @Override
            public void onTitleChange(Tab tab) {
                // Title changes from background tabs are ignored, so only the current tab's title
                // shows.
                if (tab == getCurrTab()) {
                    pageTitle.setText(tab.getTitle());
                }
            }

            @Override
            public void onPageStatusChange(boolean loading) {
                // Loading shows the stop button and hides refresh; when loading ends the two swap
                // back.
                refresh.setVisibility(loading ? View.GONE : View.VISIBLE);
                stop.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        };
    }


    /**
     * 增加一个网页标签
     *
     * @param url  网址
     * @param background 是否作为后台页面打开
     */
    protected void addTab(String url, boolean background) {
        // For a foreground open, the current tab is hidden before the new one is created, so two
        // tabs are never shown together.
        if (!background) {
            Tab tab = getCurrTab();
            if (tab != null) {
                tab.hide();
            }
        }

        Tab tab = new Tab(this);
        tab.open(url, background);
        // New tabs go to the end of the list. Example: with A current and B opened in the
        // background, the list is [A, B], A stays current and the count reads 2.
        tabList.add(tab);
        if (!background) {
            // A background tab leaves currTabId unchanged, so the tab the user is viewing stays
            // current.
            currTabId = tab.tabId;
        }
        onPageListener.onPageChanged();
    }

    /**
     * 删除tab页
     */
    protected void closeTab(long tabId) {
        // Stops at the first match, so removing from the LinkedList inside the for-each ends the
        // loop before the iterator is used again. An unknown id removes nothing but still notifies
        // listeners.
        for (Tab item : tabList) {
            if (item.tabId == tabId) {
                item.close();
                tabList.remove(item);
                break;
            }
        }
        // Example: with [A, B, C] and B current, closing B leaves [A, C]; B's id no longer
        // matches, so A becomes current. Closing the last tab leaves no current tab.
        if (getCurrTab() == null && !tabList.isEmpty()) {
            // When the current tab was closed, the first tab becomes current. setCurrTab()
            // already fires onPageChanged(), so listeners get a second call just below.
            setCurrTab(tabList.get(0).tabId);
        }
        onPageListener.onPageChanged();
    }


    /**
     * 获取当前活动的页面
     */
    protected Tab getCurrTab() {
        // Searches the list in order; it returns null when no tab has currTabId, as when the list
        // is empty or the current tab has just been closed.
        for (Tab tab : tabList) {
            if (tab.tabId == currTabId) {
                return tab;
            }
        }
        return null;
    }

    /**
     * 切换到另外一个标签页
     *
     * @param tabId 标签ID
     */
    protected void setCurrTab(long tabId) {
        // Choosing the tab that is already current skips hide and show and only fires
        // onPageChanged.
        if (tabId != currTabId) {
            Tab currtab = getCurrTab();
            if (currtab != null) {
                currtab.hide();
            }
            for (Tab tab : tabList) {
                if (tab.tabId == tabId) {
                    // currTabId changes only when a tab with the given id is found in the list.
                    currTabId = tabId;
                    tab.show();
                    break;
                }
            }
        }
        onPageListener.onPageChanged();
    }


    /**
     * 刷新当前的页面
     */
    protected void refresh() {
        // Hides the bars first, so a reload started from the menu or by a downward drag also
        // clears the bars in fullscreen.
        hideBar();
        Tab tab = getCurrTab();
        if (tab != null) {
            tab.getCurrPage().refresh();
        }
    }


    /**
     * 隐藏两个控制栏
     */
    protected void hideBar() {
        // Returns early outside fullscreen, while another bar animation runs, or when the control
        // is already shown, which means the bars are already hidden.
        if (!fullscreen)
            return;
        if (isAniming)
            return;
        if (pageControl.getVisibility() == View.VISIBLE)
            return;
        isAniming = true;

        // The bars slide out while the control fades in over 250 ms; only when the fade ends are
        // the bars set to GONE and isAniming cleared.
        Animation trans1 = AnimationUtils.loadAnimation(getContext(), R.anim.bbar_out);
        bbar.startAnimation(trans1);

        Animation trans2 = AnimationUtils.loadAnimation(getContext(), R.anim.tbar_out);
        tbar.startAnimation(trans2);

        AnimUtil.fadeIn(pageControl, 250, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tbar.setVisibility(GONE);
                bbar.setVisibility(GONE);
                pageControl.setVisibility(VISIBLE);

                isAniming = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * 显示两个控制栏
     */
    protected void showBar() {
        // Mirrors hideBar: it runs only in fullscreen, only when no animation is running and only
        // while the control is showing.
        if (!fullscreen)
            return;
        if (isAniming)
            return;
        if (pageControl.getVisibility() == View.GONE)
            return;
        isAniming = true;

        // Each bar is made VISIBLE before its in-animation starts, so the slide can be seen; the
        // control is set to GONE only after its 250 ms fade.
        bbar.setVisibility(View.VISIBLE);
        Animation trans1 = AnimationUtils.loadAnimation(getContext(), R.anim.bbar_in);
        bbar.startAnimation(trans1);

        tbar.setVisibility(View.VISIBLE);
        Animation trans2 = AnimationUtils.loadAnimation(getContext(), R.anim.tbar_in);
        tbar.startAnimation(trans2);

        AnimUtil.fadeOut(pageControl, 250, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                pageControl.setVisibility(GONE);

                isAniming = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    /**
     * 初始化控制区
     */
    public void initControl() {
        int[] windowSize = ScreenUtil.getScreenSize(getContext());//int 的0单位是宽，1单位是高
        // The drag range is 120 dp either side of the rest position, and the control is 40 dp
        // across.
        final int controlMaxOffset = PixUtil.dip2px(getContext(), 120);
        final int controlSize = PixUtil.dip2px(getContext(), 40);
        // The rest position is 70% down the screen. Example: a height of 1920 px gives a rest Y of
        // 1344.
        final int userControlY = (int) (windowSize[1] * 0.7);


        pageControl = vm.getView(R.id.pageControl, ImageView.class);
        // Centers the control horizontally using integer division. Example: a 1080 px width with a
        // 120 px control (40 dp at density 3) gives X = 480.
        pageControl.setX((windowSize[0] - controlSize) / 2);
        pageControl.setY(userControlY);
        pageControl.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        controlCanMove = true;
                        controlTouchStart = event.getRawY();
                        // Returning false lets the view's own touch handling continue, so a plain
                        // tap still reaches the click listener below.
                        return false;
                    case MotionEvent.ACTION_UP: {
                        // Animates the control back to the rest position over 200 ms. Example:
                        // released 80 px above rest, the delta is (−80) × −1 = +80, a move down.
                        TranslateAnimation trans1 = new TranslateAnimation(0, 0, 0, (v.getY() - userControlY) * -1);
                        trans1.setDuration(200);
                        trans1.setFillAfter(true);
                        trans1.setInterpolator(new DecelerateInterpolator());
                        trans1.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                boolean execute = false;
                                boolean upResult = false;
                                float offSetY = Math.abs(v.getY() - userControlY);
                                // A displacement of more than 50 px triggers an action. Example:
                                // released 80 px above rest it opens the tab list; 80 px below it
                                // reloads the page; 30 px either way does nothing.
                                if (offSetY > 50) {
                                    upResult = v.getY() > userControlY ? false : true;
                                    execute = true;
                                }

                                pageControl.setY(userControlY);
                                // The animation was kept at its end by setFillAfter, so it is
                                // cleared once setY has moved the view to the same place.
                                pageControl.clearAnimation();
                                controlCanMove = false;

                                if (execute) {
                                    if (upResult) {
                                        showTabIndicator();
                                    } else {
                                        refresh();
                                    }
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        pageControl.startAnimation(trans1);
                        // A finger travel of more than 10 px consumes the up event, so a drag does
                        // not also fire the click listener.
                        if (Math.abs(event.getRawY() - controlTouchStart) > 10) {
                            return true;
                        }

                        return false;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (controlCanMove) {
                            // event.getY() is relative to the control, so subtracting half its
                            // size keeps the control centered under the finger.
                            float y = v.getY() + event.getY() - controlSize / 2;
                            // A move that would put the control more than 120 dp from rest is
                            // ignored. Example: with a rest Y of 1344 and 360 px of range, Y stays
                            // between 984 and 1704.
                            if (Math.abs(y - userControlY) > controlMaxOffset)
                                return false;
                            v.setY(y);
                        }
                        return false;
                    }
                }
                return false;
            }
        });

        pageControl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the control is visible the bars are hidden, so a tap calls showBar to
                // bring them back.
                if (pageControl.getVisibility() == View.GONE) {
                    hideBar();
                } else {
                    showBar();
                }
            }
        });

    }
}
