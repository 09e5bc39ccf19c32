/*
 * Keeps a tab's stack of Page views, with the front page at index 0. open() pushes a page onto the
 * front and slides it in over the previous one. back() first lets the front page navigate
 * internally and otherwise pops it with the reverse animation. show(), hide(), onPause() and
 * onResume() pass visibility and lifecycle calls down to the pages, and the owning Browser is only
 * handed out through getBrowser().
 */
package com.ralrelor.tab;

import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;

import com.valretro.R;
import com.valretro.common.util.AnimUtil;

import java.util.LinkedList;
import java.util.List;

public class Tab {
    private Browser browser;
    private List<Page> pageList = new LinkedList<>();
    /**
     * Identifier taken from the creation time in milliseconds.
     */
    protected long tabId;

    protected Tab(Browser browser) {
        this.browser = browser;
        this.tabId = System.currentTimeMillis();
    }

    /**
     * Reads from the front page, so the tab must hold at least one page; on an empty list, get(0)
     * throws IndexOutOfBoundsException.
     */
    public String getTitle() {
        return pageList.get(0).getTitle();
    }

    public String getUrl() {
        return pageList.get(0).getUrl();
    }

    public void getMediaResource() {
        Page page = getCurrPage();
        if(page != null) {
            page.getMediaResource();
        }
    }

    protected void close() {
        for (Page page : pageList) {
            page.close();
        }
        pageList.clear();
    }

    protected void hide() {
        for (Page page : pageList) {
            page.hide();
        }
    }

    /**
     * A background open only inserts the page at the front without showing it. In the foreground,
     * the first page is shown directly. Any later page slides up while the old front slides out
     * under a mask, and when that animation ends every page behind the new front is hidden.
     */
    public void open(String url, boolean background) {
        Page page = new Page(this, url);
        pageList.add(0, page);
        if(!background) {
            if (pageList.size() > 1) {
                page.show();
                AnimUtil.anim(page, R.anim.common_activity_slide_in_from_bottom, null);
                final Page nextPage = pageList.get(1);
                AnimUtil.anim(nextPage, R.anim.common_activity_slide_out_to_top, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        nextPage.setMaskVisible(true);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        nextPage.setMaskVisible(false);
                        for (int i = 1; i < pageList.size(); i++) {
                            pageList.get(i).hide();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            } else {
                show();
            }
        }
    }

    /*
     * true不显示Tab情明，false显示Tab详情
     */
    protected boolean back() {
        // If the front page can go back within itself, the stack is left untouched and false is
        // returned.
        if(pageList.get(0).tryInternalBack()) { // 内部页面跳转
            return false;
        }
        if (pageList.size() > 1) {
            // The page is taken off the list before the animations start, so the stack already
            // names lastPage as current while outPage is still sliding out. outPage is paused when
            // its slide begins and closed when it ends.
            final Page outPage = pageList.remove(0);
            final Page lastPage = pageList.get(0);
            outPage.getStatus().setBackgroundColor(Color.WHITE);
            AnimUtil.anim(lastPage, R.anim.common_activity_slide_in_from_top, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    lastPage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    lastPage.onResume();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            AnimUtil.anim(outPage, R.anim.common_activity_slide_out_to_bottom, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    outPage.onPause();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    outPage.close();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            // With one page left, closing it empties the list, show() has nothing to show and the
            // method returns true. After a multi-page pop, the list still holds lastPage and the
            // method returns false.
            pageList.remove(0).close();
            show();
        }
        return pageList.isEmpty();
    }

    protected void show() {
        if(!pageList.isEmpty()) {
            for (int i = 0; i < pageList.size(); i++) {
                Page page = pageList.get(i);
                if (i == 0) {
                    page.show();
                } else {
                    page.hide();
                }
            }
        }
    }

    public Page getCurrPage() {
        if(pageList.isEmpty()) {
            return null;
        }
        return pageList.get(0);
    }

    protected void onPause() {
        for (Page page : pageList) {
            page.onPause();
        }
    }

    /**
     * Only the front page is resumed, while onPause() above pauses all of them.
     */
    protected void onResume() {
        if(!pageList.isEmpty()) {
            pageList.get(0).onResume();
        }
    }

    protected Browser getBrowser() {
        return browser;
    }
}
