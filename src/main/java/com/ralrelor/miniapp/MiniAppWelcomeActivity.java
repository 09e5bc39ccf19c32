/*
 * Starts a mini app in its own process, either by reusing an existing task for the same app or by
 * picking a free process slot, and then acts as a short-lived launcher inside that process.
 * startMiniApp first searches the app tasks, then counts the running mini app processes, then
 * starts the subclass tied to the lowest free slot with the app info as JSON. In that process,
 * onCreate prepares WebView data and ads, starts MiniAppActivity and finishes.
 */
package com.ralrelor.miniapp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.valretro.R;
import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.util.StringUtil;
import com.ralrelor.admob.AdMobContext;
import com.ralrelor.core.ErrorUtil;
import com.ralrelor.core.RalrelorApplication;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MiniAppWelcomeActivity extends CommonBaseActivity {

    private MiniAppInfo miniAppInfo;

    /**
     * Tasks whose base activity is MiniAppActivity are matched by the id inside their stored
     * miniAppInfo extra; a match is relaunched with its base intent and no new process is used.
     */
    public static void startMiniApp(Context context, MiniAppInfo miniAppInfo, String url) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> list = activityManager.getAppTasks();

        for(ActivityManager.AppTask task: list) {
            if(task.getTaskInfo().baseActivity.getClassName().contains(MiniAppActivity.class.getName())) {
                String json = task.getTaskInfo().baseIntent.getStringExtra("miniAppInfo");
                if(!StringUtil.isEmpty(json)) {
                    MiniAppInfo m = JSON.parseObject(json, MiniAppInfo.class);
                    if (m.id.equals(miniAppInfo.id))  {
                        context.startActivity(task.getTaskInfo().baseIntent);
                        return;
                    }
                }
            }
        }


        // 小程序进程池
        Map<String, Boolean> pool = new TreeMap<>();
        // The TreeMap keeps slot names sorted, so the later scan picks the lowest free index; e.g.
        // with :miniapp0 and :miniapp1 running it picks :miniapp2.
        for(int i=0; i<6; i++) {
            pool.put(context.getPackageName()+":miniapp"+i, false);
        }

        // 小程序是否超出上限
        int count = 0;
        List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo processInfo: processInfoList) {
            if(pool.containsKey(processInfo.processName)) {
                pool.put(processInfo.processName, true);
                count ++;
            }
        }

        // With five slots running, the launch is refused and a toast shows the limit.
        if(count>=5) {
            Toast.makeText(context, context.getString(R.string.miniapp_max_allow).replace("${count}", 5+""), Toast.LENGTH_SHORT).show();
            return;
        }

        // 那个进程空闲
        String freeProcess = null;
        for(String key: pool.keySet()) {
            if(!pool.get(key)) {
                freeProcess = key;
                break;
            }
        }

        // 启动
        try {
            String activityName = Activity1.class.getName();
            // The launcher class comes from the slot digit: the last character of Activity1's name
            // is replaced, so slot :miniapp3 gives Activity3.
            activityName = activityName.substring(0, activityName.length()-1) + freeProcess.charAt(freeProcess.length() - 1);
            Class clazz = Class.forName(activityName);
            Intent intent = new Intent(context, clazz);
            intent.putExtra("miniAppInfo", JSON.toJSONString(miniAppInfo));
            intent.putExtra("url", url);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            ErrorUtil.reportError(context, e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status is set before super.onCreate runs.
        RalrelorApplication.AppStatus = 1;
        super.onCreate(savedInstanceState);
        String json = this.getIntent().getStringExtra("miniAppInfo");
        String url = this.getIntent().getStringExtra("url");
        if(StringUtil.isEmpty(json)) {
            finish();
            return;
        }
        miniAppInfo = JSON.parseObject(json, MiniAppInfo.class);
        // The task shows the mini app title in the recents list.
        setTaskDescription(new ActivityManager.TaskDescription(miniAppInfo.title));
        // From Android P each process needs its own WebView data directory, and the suffix must be
        // set before any WebView exists in the process, so this runs before MiniAppActivity
        // starts.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WebView.setDataDirectorySuffix(miniAppInfo.id);
        }
        AdMobContext.init(this.getApplicationContext());
        MiniAppActivity.startActivity(this, miniAppInfo, url,true);

        // The launcher finishes right away, leaving MiniAppActivity in the task.
        this.finish();
    }

    /**
     * Back is ignored while the launcher is showing.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Empty subclasses let startMiniApp pick a launcher class by slot digit.
     */
    public static class Activity0 extends MiniAppWelcomeActivity{}
    public static class Activity1 extends MiniAppWelcomeActivity{}
    public static class Activity2 extends MiniAppWelcomeActivity{}
    public static class Activity3 extends MiniAppWelcomeActivity{}
    public static class Activity4 extends MiniAppWelcomeActivity{}
}
