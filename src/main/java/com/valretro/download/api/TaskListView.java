/*
 * Shows each download plan as a list row and turns row button taps into DownloadManager calls.
 * getData rebuilds the whole list from Plan.getPlanList. It works out which buttons apply from
 * each plan's status string and picks the row layout from the plan type. Each button handler calls
 * getData right after its DownloadManager call. startMonitor runs a background loop that requests
 * the same refresh every 1.5 seconds until stopMonitor clears the shared run flag.
 */
package com.valretro.download.api;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.activity.PermissionUtil;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.download.R;
import com.valretro.download.core.Plan;
import com.valretro.juicer.view.JListView;

import java.util.List;

public class TaskListView extends FrameLayout {
    private JListView list;
    /**
     * volatile so the monitor thread sees the write from stopMonitor; the loop ends at its next
     * check, up to 1.5 seconds later.
     */
    private volatile boolean run;

    public TaskListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor preview nothing is inflated, list stays null and no click listener
        // is set.
        if (isInEditMode()) return;

        list = (JListView) LayoutInflater.from(context).inflate(R.layout.download_tasklist, null);
        addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        list.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject json, int position) {

            }

            @Override
            public void onItemPartClick(View view, JSONObject data, int position) {
                // The id comes from the row JSON that getData built, which ties the tapped button
                // back to its Plan.
                final long id = data.getLongValue("id");
                int viewId = view.getId();
                if (viewId == R.id.delete) {
                    // Deleting asks for confirmation first, and the cast requires the view to live
                    // inside an Activity.
                    DialogUtil.confirm((Activity) getContext(), getContext().getString(R.string.download_delete), new DialogUtil.OnConfirmListener() {
                        @Override
                        public void onConfirm(boolean result) {
                            if (result) {
                                DownloadManager.delete(getContext(), id);
                                getData();
                            }
                        }
                    });
                } else if (viewId == R.id.play) {
                    DownloadManager.open(getContext(), id);
                } else if (viewId == R.id.start) {
                    // Start first requests the permission to insert into MediaStore, where
                    // finished files are saved. The task starts only in onPermissionSuccess, and
                    // the host must be a CommonBaseActivity for this cast.
                    PermissionUtil.requestMediaStoreInsert((CommonBaseActivity) getContext(), new PermissionListener() {
                        @Override
                        public void onPermissionSuccess() {
                            DownloadManager.start(getContext(), id);
                            getData();
                        }
                    });
                } else if (viewId == R.id.pause) {
                    DownloadManager.pause(getContext(), id);
                    // Refreshing at once shows the status DownloadManager just wrote, without
                    // waiting for the monitor tick.
                    getData();
                } else if (viewId == R.id.finish) {
                    DownloadManager.finish(getContext(), id);
                    getData();
                }
            }
        });
    }


    public void startMonitor() {
        run = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TaskListView.class.getSimpleName(), "下载监控开始");
                while (run) {
                    // The loop thread does not touch the adapter itself; each refresh is handed to
                    // HandlerUtil.updateUI with the view's context.
                    HandlerUtil.updateUI(getContext(), new HandlerUtil.Handle() {
                        @Override
                        public void updateUI(Object... params) {
                            getData();
                        }
                    });
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TaskListView.class.getSimpleName(), "下载监控结束");
            }
        });
        // Lowest priority keeps this polling behind download and UI work.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public void stopMonitor() {
        run = false;
    }

    public void getData() {
        // Passing false clears without notifying, so the list is redrawn once by
        // notifyDataSetChanged at the end rather than on every change.
        list.getAdapter().clear(false);

        List<Plan> planList = Plan.getPlanList();
        for (Plan plan : planList) {
            JSONObject json = new JSONObject();
            json.put("id", plan.getId());
            json.put("url", plan.url);
            json.put("size", StringUtil.formatFileSize(plan.fileSize));
            json.put("status", plan.status);
            json.put("speed", StringUtil.formatFileSize(plan.speed) + " / s");
            json.put("progress", plan.progressText);
            json.put("canOperate", true);
            // For example, "Downloading" gives canPause true and canStart false, while "Failed" or
            // "Ready" give canStart true. "Finish" sets isFinish and allows neither start nor
            // pause, and "Merging" also sets canOperate false.
            String status = plan.status;
            json.put("isFinish", status.equals("Finish"));
            json.put("canPause", status.equals("Downloading"));
            json.put("canStart", !status.equals("Finish") && !status.equals("Downloading"));
            if (status.equals("Merging")) {
                json.put("canOperate", false);
            }

            int viewResId;
            // case 0 shares the default branch, so a plan whose type is still 0 is skipped like
            // any unknown type.
            switch (plan.type) {
                case 0:
                default:
                    continue; // 未知类型的任务不显示
                case Plan.Type_Common:
                    viewResId = R.layout.download_tasklist_common;
                    break; // 普通任务
                case Plan.Type_M3U8:
                    viewResId = R.layout.download_tasklist_m3u8;
                    break; // 多线程任务
                case Plan.Type_Live:
                    viewResId = R.layout.download_tasklist_live;
                    break; // 直播源任务
            }

            // false here also defers redrawing until the single notify after the loop.
            list.addItem(json, viewResId, false);
        }
        list.getAdapter().notifyDataSetChanged();
    }

}
