/*
 * Front end for the download feature, used by screens that start and control download tasks. Each
 * task action first writes the matching status into Plan, so a list refreshed right away shows the
 * new state. It then sends DownloadService an Intent that carries an "action" string and a
 * "taskId". Actions that cover every task (Resume, Clear) pass 0 as the id.
 */
package com.valretro.download.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.valretro.common.util.FileUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.SystemUtil;
import com.valretro.download.core.DownloadService;
import com.valretro.download.core.Plan;

public class DownloadManager {

    public static final String Action_DownloadStop = "DownloadStop";
    public static final String Action_DownloadDelete = "DownloadDelete";
    public static final String Action_DownloadContent = "DownloadContent";
    public static final String Action_DownloadComplete = "DownloadComplete";

    public static final String Channel_DownloadContent = "DownloadContent"; // 下载过程中的通知渠道
    public static final String Channel_DownloadComplete = "DownloadComplete"; // 下载完成后的通知渠道


    /**
     * 恢复执行未完成的任务
     *
     * @param context
     */
    public static void resume(Context context) {
        // Resume names no single plan, so the task id sent is 0.
        doService(context, 0, "Resume");
    }

    /**
     * 添加分享的url
     *
     * @param context
     * @param url
     */
    public static void add(Context context, String url) {
        long planId = Plan.addPlan(url);
        start(context, planId);
    }

    /**
     * 根据planId启动下载任务
     *
     * @param context
     * @param planId
     */
    public static void start(Context context, long planId) {
        // The status is written before the service starts, so a refresh right after this call
        // already offers pause instead of start.
        Plan.updateStatus(planId, "Downloading");
        doService(context, planId, "Start");
    }

    /**
     * 根据planId停止下载任务
     *
     * @param context
     * @param planId
     */
    public static void pause(Context context, long planId) {
        // A pause is stored as "Failed", the same status an error gives, so the list offers start
        // for it again.
        Plan.updateStatus(planId, "Failed");
        doService(context, planId, "Pause");
    }

    /**
     * 根据planId删除任务
     *
     * @param context
     * @param planId
     */
    public static void delete(Context context, long planId) {
        Plan.updateStatus(planId, "Deleted");
        doService(context, planId, "Delete");
    }

    /**
     * 清空所有任务
     *
     * @param context
     */
    public static void clear(Context context) {
        // Plan rows are removed before the service receives "Clear", so the list is already empty
        // when it runs.
        Plan.deleteAll();
        doService(context, 0, "Clear");
    }

    /**
     * 根据planId结束任务（停止并合并）
     *
     * @param context
     * @param planId
     */
    public static void finish(Context context, long planId) {
        Plan.updateStatus(planId, "Merging");
        doService(context, planId, "Finish");
    }

    /**
     * 根据planId打开任务的目标文件
     *
     * @param context
     * @param planId
     */
    public static void open(Context context, long planId) {
        // If getPlan finds nothing for the id, the call does nothing.
        Plan plan = Plan.getPlan(planId);
        if (plan != null) {
            SystemUtil.openFile(context, Uri.parse(plan.targetUri), FileUtil.getMIMEType(plan.fileName), true);
        }
    }

    /**
     * 设置多线程下载线程数量
     */
    public static void setM3U8Threads(int threadNum) {
        // Zero or negative counts are ignored and the stored value stays.
        if (threadNum > 0) {
            KeyValueUtil.put("Thread_Number", threadNum);
        }
    }

    /**
     * 获取多线程下载线程数量
     *
     * @return
     */
    public static int getM3U8Threads() {
        // With no stored value the default is 16 threads.
        return KeyValueUtil.getInt("Thread_Number", 16);
    }

    /**
     * 启动服务，执行下载任务
     *
     * @param context
     * @param planId
     * @param action
     */
    private static void doService(Context context, long planId, String action) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("action", action);
        intent.putExtra("taskId", planId);
        // From Android 8.0 (API 26), apps in the background must use startForegroundService, and
        // the service must then call startForeground soon after. Earlier versions use plain
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

}
