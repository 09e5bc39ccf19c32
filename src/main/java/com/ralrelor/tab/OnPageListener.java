package com.ralrelor.tab;

/**
 * Tab Listener
 */

public interface OnPageListener {
    /**
     * 页面改变的时候相应函数
     */
    void onPageChanged();

    /**
     * Page Touched
     * 页面点击
     */
    void onPageTouched(Page page);

    /**
     * title change
     * 标题改变时触发
     */
    void onTitleChange(Tab tab);

    /**
     * page status change
     * 页面加载状态改变
     */
    void onPageStatusChange(boolean loading);
}
