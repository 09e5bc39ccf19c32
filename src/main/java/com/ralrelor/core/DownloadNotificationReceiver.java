/*
 * Turns a download notification's click into an action, chosen by the "action" extra. The content
 * action opens the downloads screen through the proxy host. Stop and delete act on the task named
 * by "taskId". Complete opens the finished file.
 */
package com.ralrelor.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valretro.common.util.SystemUtil;
import com.valretro.download.api.DownloadManager;
import com.ralrelor.activity.DownloadActivity;

/**
 * Receives the download notifications' clicks (manifest meta-data download_notification_class);
 * the extra "action" says which.
 */
public class DownloadNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // taskId falls back to 0 when absent; only the stop and delete cases use it.
        long taskId = intent.getLongExtra("taskId", 0);
        switch (intent.getStringExtra("action")) {
            case DownloadManager.Action_DownloadContent:
                Intent screen = BaseProxyActivity.createIntent(context, DownloadActivity.class);
                // A receiver's context is not an Activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(screen);
                break;
            case DownloadManager.Action_DownloadStop:
                DownloadManager.pause(context, taskId);
                break;
            case DownloadManager.Action_DownloadDelete:
                DownloadManager.delete(context, taskId);
                break;
            case DownloadManager.Action_DownloadComplete:
                // The file is opened from the "uri" and "mimeType" extras; an action matching no
                // case does nothing.
                SystemUtil.openFile(context, Uri.parse(intent.getStringExtra("uri")), intent.getStringExtra("mimeType"), true);
                break;
        }
    }
}
