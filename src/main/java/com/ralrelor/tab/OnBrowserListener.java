package com.ralrelor.tab;

/**
 * Browser Listener
 * 窗口监听器
 */

public interface OnBrowserListener {

    /**
     * 标签数目发生改变
     */
    void onTabCountChange(int count);


    /**
     * 返回主页
     */
    void onGoIndex();
}
