/*
 * Manages download tasks: a TaskListView shows them and is monitored from onCreate until onDestroy
 * stops it. Other screens add tasks through addDownloadTask, which requests media-store write
 * permission, then shows a full-screen ad, and only after the ad closes adds the task, shows a
 * toast and opens this screen. Inside the screen, addTask adds a URL typed into a dialog prefilled
 * from the clipboard, and clear deletes every record after confirmation; both reload the list
 * right away.
 */
package com.ralrelor.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.valretro.R;
import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.activity.PermissionUtil;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.SystemUtil;
import com.valretro.download.api.DownloadManager;
import com.valretro.download.api.TaskListView;
import com.ralrelor.admob.FullAdManager;
import com.ralrelor.core.BaseProxyActivity;

/**
 * 下载任务管理页面
 */
public class DownloadActivity extends BaseProxyActivity {

    private TaskListView list;

    /**
     * 启动页面
     */
    public static void startActivity(Context context) {
        context.startActivity(createIntent(context, DownloadActivity.class));
    }


    /**
     * 添加下载任务，先申请存储权限，再展示广告
     */
    public static void addDownloadTask(CommonBaseActivity activity, String url) {

        // Only onPermissionSuccess is overridden here, so the ad, the task and the page all depend
        // on the permission being granted.
        PermissionUtil.requestMediaStoreInsert(activity, new PermissionListener() {

            @Override
            public void onPermissionSuccess() {

                FullAdManager.showAd(new FullAdManager.FullAdListener() {

                    @Override
                    public void onAdClose() {

                        // The task is queued inside onAdClose, so nothing is added until the ad
                        // listener reports that the ad has closed.
                        DownloadManager.add(activity, url);

                        Toast.makeText(activity, activity.getString(R.string.download_added), Toast.LENGTH_SHORT).show();

                        // 显示下载页面
                        DownloadActivity.startActivity(activity);
                    }

                });
            }
        });
    }


    /**
     * 创建页面
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.download);

        // 列表
        list = getView(R.id.list, TaskListView.class);

        list.startMonitor();

    }


    /**
     * 手动添加下载任务
     */
    public void addTask(View view) {

        String clipboardText = SystemUtil.getClipboardText(getActivity());

        // 剪切板文本
        String defaultText = clipboardText.startsWith("http") ? clipboardText : "";

        DialogUtil.input(getActivity(), "url", defaultText, new DialogUtil.OnInputListener() {

            @Override
            public void onInput(String text) {

                if (text.startsWith("http")) {

                    DownloadManager.add(getContext(), text);

                    // 添加完毕后刷新任务列表，尽早显示任务
                    list.getData();

                    Toast.makeText(getActivity(), getString(R.string.download_added), Toast.LENGTH_SHORT).show();

                } else {

                    Toast.makeText(getContext(), "url error", Toast.LENGTH_SHORT).show();
                }

            }

        });

    }


    /**
     * 清空所有下载记录
     */
    public void clear(View view) {

        DialogUtil.confirm(getActivity(), getString(R.string.download_delete_all), new DialogUtil.OnConfirmListener() {

            @Override
            public void onConfirm(boolean isOK) {

                if (isOK) {
                    // After confirmation every record is removed, then getData reloads the now
                    // empty list.
                    DownloadManager.clear(getContext());
                    list.getData();
                }

            }
        });


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 停止监听
        list.stopMonitor();
    }

}
