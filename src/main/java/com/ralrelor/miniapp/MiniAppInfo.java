/*
 * Plain carrier of a mini app's display settings, built from a MiniApp row and passed between
 * activities as JSON.
 */
package com.ralrelor.miniapp;

import com.ralrelor.entity.MiniApp;

public class MiniAppInfo {

    public MiniAppInfo(MiniApp app) {
        // id is the row's dataDir name, not its database id.
        this.id = app.dataDir;
        this.title = app.title;
        fullscreen = app.fullscreen == 1;
        landscape = app.landscape == 1;
        night = app.night == 1;
    }

    public MiniAppInfo() {
    }

    public String id;
    public String title;
    // 是否是全屏
    public boolean fullscreen;
    // 是否是横屏
    public boolean landscape;
    // 是否是黑夜模式
    public boolean night;
    // 是否可以响应back键
    public boolean canWebviewBack = true;
}
