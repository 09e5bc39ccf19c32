/*
 * Hosts one mini app in a MiniAppView, configured from a MiniAppInfo passed as JSON in the
 * launching Intent together with a start URL and an exitOnFinish flag. startActivity picks the
 * target class: with exitOnFinish it maps the caller to one of the Activity0 to Activity4
 * subclasses by the last character of the caller's class name, otherwise it relaunches the
 * caller's own class. Lifecycle callbacks forward pause, resume, back and destroy to MiniAppView,
 * and with exitOnFinish set, destroying the activity ends the whole process with System.exit.
 */
package com.ralrelor.miniapp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.valretro.R;
import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.util.ScreenUtil;
import com.ralrelor.core.ErrorUtil;

/**
 * 应用
 *
 */
public class MiniAppActivity extends CommonBaseActivity {

    public static void startActivity(Context context, MiniAppInfo miniAppInfo, String url, boolean exitOnFinish) {
        try {
            Class clazz = null;
            if (exitOnFinish) {
                // 取当前 Activity 类名的最后一个字符，拼出对应的 ActivityN 类名
                String clazzName = context.getClass().getName();
                // Example: a caller whose class name ends in '3' turns Activity0's name
                // "...MiniAppActivity$Activity0" into "...MiniAppActivity$Activity3". A last
                // character outside 0 to 4 makes Class.forName throw, and the error is reported
                // instead of starting anything.
                char endChar = clazzName.charAt(clazzName.length() - 1);
                String activityClassName = Activity0.class.getName();
                activityClassName = activityClassName.substring(0, activityClassName.length() - 1) + endChar;
                clazz = Class.forName(activityClassName);
            } else {
                clazz = context.getClass();
            }
            Intent intent = new Intent(context, clazz);
            // The info object is serialized with fastjson and parsed back into a MiniAppInfo in
            // onCreate.
            intent.putExtra("miniAppInfo", JSON.toJSONString(miniAppInfo));
            intent.putExtra("url", url);
            intent.putExtra("exitOnFinish", exitOnFinish);
            context.startActivity(intent);
        } catch (Exception e) {
            ErrorUtil.reportError(context, e);
        }
    }
    public static class Activity0 extends MiniAppActivity {
    }
    public static class Activity1 extends MiniAppActivity {
    }
    public static class Activity2 extends MiniAppActivity {
    }
    public static class Activity3 extends MiniAppActivity {
    }
    public static class Activity4 extends MiniAppActivity {
    }

    private MiniAppInfo miniAppInfo;
    private MiniAppView miniAppView;
    private String url;
    private boolean exitOnFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.miniapp);
        Log.d("aa", "当前进程: " + Process.myPid() );
        // Defaults to true when the extra is missing, so a launch without it still exits the
        // process on destroy.
        exitOnFinish = getIntent().getBooleanExtra("exitOnFinish", true);
        url = getIntent().getStringExtra("url");
        miniAppInfo = JSON.parseObject(getIntent().getStringExtra("miniAppInfo"), MiniAppInfo.class);
        // 设置横屏
        if (exitOnFinish) {
            // Skips the request when the orientation is already sensor landscape.
            if (miniAppInfo.landscape && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
        // 设置任务标题
        setTaskDescription(new ActivityManager.TaskDescription(miniAppInfo.title));
        // 初始化界面
        miniAppView = getView(R.id.miniappView, MiniAppView.class);
        miniAppView.setMiniAppInfo(miniAppInfo);
        miniAppView.loadUrl(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        miniAppView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        miniAppView.resume();
        // Set in onResume so the immersive flags are applied again each time the activity returns
        // to the foreground.
        if (miniAppInfo.fullscreen) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never finishes the activity directly; MiniAppView
        // handles it.
        miniAppView.back();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        miniAppView.destroy();
        if (exitOnFinish) {
            // Runs after the view is destroyed and terminates the process hosting this mini app.
            System.exit(0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sets the view height from element 1 of ScreenUtil.getScreenSize after a configuration
        // change such as rotation.
        miniAppView.getLayoutParams().height = ScreenUtil.getScreenSize(this)[1];
    }
}
