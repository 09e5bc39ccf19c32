/*
 * Runs downloads as an Android service driven by intents whose "action" extra names the command
 * and whose "taskId" extra names a stored Plan. onStartCommand hands each command to getTask,
 * which builds a CommonTask, M3U8Task or LiveTask from the Plan on first use and caches it in
 * taskMap. Tasks call back into removeTask, showProgressNotification, showCompleteNotification and
 * cancelNotification. One task at a time, tracked by mainTaskId, owns the foreground notification
 * that keeps the service alive. The other tasks get ordinary notifications that cannot be swiped
 * away.
 */
package com.valretro.download.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.valretro.common.util.ContextUtil;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.NotificationUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.download.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 下载服务
 */
public class DownloadService extends Service {
    private static final String tag = DownloadService.class.getSimpleName();
    /**
     * Keyed by plan id, and holds only tasks this service instance has built. Being concurrent, it
     * lets clear and onDestroy walk the keys while delete or stop leads to entries being removed,
     * without a ConcurrentModificationException.
     */
    private Map<Long, Task> taskMap = new ConcurrentHashMap<>(); // 当前正在下载的任务
    /**
     * 0 means no task holds the foreground notification. refreshNotification resets it to 0 when
     * taskMap empties.
     */
    private volatile long mainTaskId = 0; // 前台通知的任务ID，负责让服务一直存活

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerUtil.init();
        Log.d(tag, "下载服务创建");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both extras come from the sender's intent. taskId defaults to 0 when absent.
        String action = intent.getStringExtra("action");
        long taskId = intent.getLongExtra("taskId", 0);
        if (StringUtil.isEmpty(action)) {
            // START_NOT_STICKY here and at the end asks the system not to recreate the service
            // after killing it, so the Resume action is how unfinished downloads are picked up
            // again.
            return START_NOT_STICKY;
        }
        switch (action) {
            // getTask inside start puts the task into taskMap before refreshNotification runs, so
            // the new task can become the foreground one at once.
            case Action_Start:
                start(taskId);
                refreshNotification();
                break;
            case Action_Pause:  // 暂停任务
                stop(taskId);
                break;
            case Action_Delete:    // 删除任务
                delete(taskId);
                break;
            case Action_Clear: // 清空任务
                // Each task is deleted first; the service is then stopped even if tasks were still
                // running.
                clear();
                stopSelf();
                break;
            case Action_Finish: // 结束任务
                finish(taskId);
                break;
            case Action_Resume: // 恢复检测到的未完成任务
                // Only plans marked "Downloading" that are not already loaded in this instance are
                // started, so a Resume sent while tasks run does not restart them.
                for (Plan plan : Plan.getPlanList()) {
                    if (plan.status.equals("Downloading")) {
                        if (taskMap.get(plan.getId()) == null) {
                            start(plan.getId());
                        }
                    }
                }
                // If no plan qualified, nothing keeps the service in the foreground, so it stops
                // at once instead of idling.
                if(taskMap.isEmpty()){
                    stopSelf();
                }else {
                    refreshNotification();
                }
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * Chooses the foreground task and redraws every task's notification. The current mainTaskId is
     * kept while its task is still in the map, so the foreground notification does not jump
     * between tasks on each refresh.
     */
    private void refreshNotification() {
        if (taskMap.isEmpty()) { // 没有任务时清除前台任务ID
            mainTaskId = 0;
            return;
        }
        Task mainTask = null;
        for (Task task : taskMap.values()) {
            if (task.getId() == mainTaskId) { // 当前前台服务的任务还存在，则不换前台，否则换前台
                mainTask = task;
                break;
            }
        }
        if (mainTask == null) { // mainTaskId已经失效，找到新的前台任务
            // Takes whichever task the map iterates first; the order is not defined by insertion.
            for (Task task : taskMap.values()) {
                mainTask = task;
                break;
            }
        }
        mainTaskId = mainTask.getId();
        // mainTaskId must be set before this loop, because showProgressNotification checks it to
        // choose between startForeground and a plain notify.
        for (Task task : taskMap.values()) { // 强行刷新通知栏显示
            showProgressNotification(task);
        }
    }

    // ****************************************************************************************************
    // 下载控制
    // --------------------------------------------------------------------------------------------------
    protected void clear() {
        // delete is expected to reach removeTask through the task, which is why the map is cleared
        // again afterwards for any entries still left.
        for (long taskId : taskMap.keySet()) {
            delete(taskId);
        }
        taskMap.clear();
    }

    /**
     * Like start, delete and finish, this goes through getTask, so a command for a plan not yet
     * loaded first creates and caches its task.
     */
    protected void stop(long taskId) {
        Task task = getTask(taskId);
        if (task != null) {
            task.stop();
        }
    }

    protected void finish(long taskId) {
        Task task = getTask(taskId);
        // Only live recordings have an explicit finish; for other task types the command does
        // nothing.
        if (task != null && task instanceof LiveTask) {
            ((LiveTask) task).finish();
        }
    }

    protected void start(long taskId) {
        Task task = getTask(taskId);
        if (task != null) {
            task.start();
        }
    }

    /**
     * Called by tasks when they leave the pool. With autoStartNewTask false the entry is dropped
     * without touching notifications or the service lifetime.
     */
    protected void removeTask(long taskId, boolean autoStartNewTask) {
        taskMap.remove(taskId);
        Log.d(tag, "删除正在下载任务:" + taskId + ", 当前下载任务池:" + taskMap.size());
        if (autoStartNewTask) { // 刷新通知，无任务时停止服务
            refreshNotification();
            if (taskMap.isEmpty()) {
                stopSelf();
            }
        }
    }

    protected void delete(long taskId) {
        Task task = getTask(taskId);
        if (task != null) {
            task.delete();
        }
    }

    /**
     * 根据ID获取任务，如果对象不存在则创建
     */
    private Task getTask(long taskId) {
        // A cached task is returned as is, so repeated commands for one id reach the same object
        // and its running state.
        Task task = taskMap.get(taskId);
        if (task != null) {
            return task;
        }
        Plan plan = Plan.getPlan(taskId);
        if (plan == null) {
            // No Plan means no task, and callers then skip the command.
            return null;
        }
        switch (plan.type) {
            case Plan.Type_Common:
                task = new CommonTask(this, plan.getId());
                break;
            case Plan.Type_M3U8:
                task = new M3U8Task(this, plan.getId());
                break;
            case Plan.Type_Live:
                task = new LiveTask(this, plan.getId());
                break;
        }
        // Cached under the requested taskId, which callers also use in removeTask and
        // notifications.
        taskMap.put(taskId, task);
        Log.d(tag, "创建任务" + task + ", taskId=" + task.getId());
        return task;
    }

    // ****************************************************************************************************
    // 服务销毁
    // --------------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(tag, "下载服务被杀死");
        // Removes the foreground notification before the tasks are stopped.
        stopForeground(true);
        for (long taskId : taskMap.keySet()) {
            stop(taskId);
        }
        taskMap.clear();
        // Ends the whole process after the tasks are stopped, so any remaining threads end with
        // it.
        System.exit(0);
    }

    // ****************************************************************************************************
    // 通知栏
    // --------------------------------------------------------------------------------------------------

    /**
     * 显示任务进度通知
     */
    protected void showProgressNotification(Task task) {
        // Builds one progress notification per task and shows it either as the foreground
        // notification or as an ordinary one with the task id as its notification id.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int icon = R.drawable.icon_notification_downloading;
        String title = task.getUrl();
        // Long URLs are cut to 32 characters plus "...". A 50-character URL shows its first 32
        // characters followed by "...".
        if (title.length() > 32) {
            title = title.substring(0, 32) + "...";
        }
        String summaryText = "File Download";
        if (task instanceof M3U8Task) {
            summaryText = "M3U8 Download";
        } else if (task instanceof LiveTask) {
            summaryText = "Live Stream Download";
        }
        String contentText = task.getProgressInfo().getProgressText();
        int progress = task.getProgressInfo().getProgress();

        // All three intents target the class named in the manifest meta-data. The "action" extra
        // tells the receiver which button or tap fired.
        Intent contentIntent = getNotificationIntent("DownloadContent");
        Intent stopIntent = getNotificationIntent("DownloadStop");
        Intent deleteIntent = getNotificationIntent("DownloadDelete");
        stopIntent.putExtra("taskId", task.getId());
        deleteIntent.putExtra("taskId", task.getId());
        // The task's own data keeps each task's Stop and Delete PendingIntents apart.
        stopIntent.setData(Uri.parse("task:" + task.getId()));
        deleteIntent.setData(Uri.parse("task:" + task.getId()));
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = nm.getNotificationChannel("DownloadContent");
            if (channel == null) {
                // Low importance with no sound, vibration, lights or badge keeps frequent progress
                // updates silent. The channel is created only once, on first use.
                channel = new NotificationChannel("DownloadContent", "DownloadContent", NotificationManager.IMPORTANCE_LOW);  // 设置重要程度
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.setSound(null, null);
                channel.enableVibration(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                nm.createNotificationChannel(channel);
            }
            Notification.Builder builder = new Notification.Builder(this, "DownloadContent");
            builder.setSmallIcon(icon);
            builder.setContentTitle(title);
            builder.setSubText(summaryText);
            builder.setContentText(contentText);
            // Progress is on a 0 to 100 scale. A LiveTask always reports 0 with a size text.
            builder.setProgress(100, progress, false);
            // Request code 9999 is shared by every task's content intent, and FLAG_CANCEL_CURRENT
            // replaces the previous one each time.
            builder.setContentIntent(PendingIntent.getBroadcast(this, 9999, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT));
            builder.setCategory(Notification.CATEGORY_PROGRESS);
            builder.setShowWhen(false);
            builder.setAutoCancel(false);
            // Request codes 9998 and 9997 are the same for every task; the per-task data URI set
            // above keeps their PendingIntents separate.
            builder.addAction(0, "Stop", PendingIntent.getBroadcast(this, 9998, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.addAction(0, "Delete", PendingIntent.getBroadcast(this, 9997, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(icon);
            builder.setContentTitle(title);
            builder.setSubText(summaryText);
            builder.setContentText(contentText);
            builder.setProgress(100, progress, false);
            builder.setContentIntent(PendingIntent.getBroadcast(this, 9999, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT));
            builder.setPriority(Notification.PRIORITY_LOW);    // 设置优先级
            builder.setCategory(Notification.CATEGORY_PROGRESS);
            builder.setAutoCancel(false);
            builder.setDefaults(0);
            builder.addAction(0, "Stop", PendingIntent.getBroadcast(this, 9998, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.addAction(0, "Delete", PendingIntent.getBroadcast(this, 9997, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            notification = builder.build();
        }
        if (mainTaskId == task.getId()) {
            // The task's own id-numbered notification is removed first, so the task that just
            // became the foreground one is not shown twice.
            NotificationUtil.cancel(this, getNotificationId(task.getId()));
            // Every foreground notification uses id Integer.MAX_VALUE, so changing mainTaskId
            // replaces it in place.
            startForeground(Integer.MAX_VALUE, notification);  // 主任务设置为前台通知
        } else { // 其他任务则直接通知
            // FLAG_NO_CLEAR stops the user from swiping a running download's notification away.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            nm.notify(getNotificationId(task.getId()), notification);
        }
    }

    /**
     * 显示下载完成提示
     */
    protected void showCompleteNotification(Plan plan) {
        // Shown once a download ends. Tapping it sends the file's Uri and MIME type to the
        // configured class so it can open the file.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int icon = R.drawable.icon_notification_complete;
        String title = "Download Complete";
        String message = plan.fileName;

        Intent contentIntent = getNotificationIntent("DownloadComplete");
        contentIntent.putExtra("uri", plan.targetUri);
        contentIntent.putExtra("mimeType", FileUtil.getMIMEType(plan.fileName));

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = nm.getNotificationChannel("DownloadComplete");
            if (channel == null) {
                // High importance, with lights and vibration, makes completion noticeable, unlike
                // the silent progress channel.
                channel = new NotificationChannel("DownloadComplete", "DownloadComplete", NotificationManager.IMPORTANCE_HIGH);
                channel.setShowBadge(true);
                channel.enableLights(true);
                channel.enableVibration(true);
                nm.createNotificationChannel(channel);
            }
            Notification.Builder builder = new Notification.Builder(this, "DownloadComplete");
            builder.setSmallIcon(icon);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setContentIntent(PendingIntent.getBroadcast(this, 7777, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT));
            builder.setCategory(Notification.CATEGORY_MESSAGE);
            // Auto-cancel removes the notification when tapped.
            builder.setAutoCancel(true);
            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(icon);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setContentIntent(PendingIntent.getBroadcast(this, 7777, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT));
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setCategory(Notification.CATEGORY_MESSAGE);
            builder.setAutoCancel(true);
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            notification = builder.build();
        }
        // The id is mirrored from the top of the int range, away from progress ids. For plan 5 the
        // id is 2147483642, while its progress notification uses 5.
        nm.notify(Integer.MAX_VALUE - getNotificationId(plan.getId()), notification);
    }

    /**
     * 删除通知
     */
    protected void cancelNotification(long taskId) {
        if (taskId == mainTaskId) {// 前台通知删除
            // The foreground notification uses id Integer.MAX_VALUE rather than the task id, so it
            // is removed through stopForeground.
            stopForeground(true);
        } else {
            NotificationUtil.cancel(this, getNotificationId(taskId));
        }
    }

    private Intent getNotificationIntent(String type) {
        Intent intent = null;
        // The meta-data value is a fully qualified class name. It serves both as the explicit
        // target class and as the intent action.
        String action = ContextUtil.getMetaData(this,"download_notification_class",null);
        try {
            intent = new Intent(this, Class.forName(action));
            intent.setAction(action);
            intent.putExtra("action", type);
        } catch (ClassNotFoundException e) {
            // If the class cannot be loaded, the error is printed and null is returned.
            e.printStackTrace();
        }
        return intent;
    }

    private int getNotificationId(long taskId) {
        // The long id is converted through its decimal text. Ids beyond the int range make
        // parseInt throw NumberFormatException.
        return Integer.parseInt("" + taskId);
    }

    // ****************************************************************************************************
    // 其他
    // --------------------------------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; all control goes through startService intents.
        return null;
    }

    // ****************************************************************************************************
    // 下载状态改变启动参数
    // --------------------------------------------------------------------------------------------------
    // 动作启动
    public final static String Action_Start = "Start";     // 开始下载
    /**
     * These are the values of the "action" extra that onStartCommand dispatches on.
     */
    public final static String Action_Resume = "Resume";  // 恢复下载
    public final static String Action_Pause = "Pause";      // 暂停下载
    public final static String Action_Finish = "Finish";    // 完成下载
    public final static String Action_Delete = "Delete";    // 删除下载
    public final static String Action_Clear = "Clear";    // 清空下载
}
