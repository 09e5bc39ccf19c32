/*
 * Downloads a plan's URL as one file into a temp file named by the plan's uuid, then decides what
 * it got. A file under 2 MB with a line starting "#EXTM3U" is parsed as a playlist, and the plan
 * is changed to a live or M3U8 plan and started again through DownloadService. Any other file is
 * named from its URL and Content-Type and copied into MediaStore, and the saved Uri is recorded on
 * the plan. While monitorSpeed is true, a low-priority thread reads the growing temp file every
 * second to update the speed in progressInfo. Every failure path goes through stop and ends in
 * "Failed".
 */
package com.valretro.download.core;

import android.net.Uri;
import android.util.Log;

import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.HttpUtil;
import com.valretro.common.util.MediaStoreUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TimeUtil;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class CommonTask extends Task {
    private static final String tag = "CommonTask";

    /**
     * Written by the download callbacks and the speed thread, and handed out through
     * getProgressInfo.
     */
    private ProgressInfo progressInfo;
    /**
     * Id returned by DownloadUtil.download; stop needs it to pause the same transfer.
     */
    private int downloadId;
    private File downloadingFile; // 下载中源文件
    /**
     * volatile because the speed thread reads it while callbacks and stop clear it from other
     * threads.
     */
    private volatile boolean monitorSpeed;

    public CommonTask(DownloadService downloadService, long id) {
        super(downloadService, id);
        progressInfo = new ProgressInfo();
        monitorSpeed = false;
    }

    @Override
    protected void start() {
        final Plan plan = getPlan();
        // With no plan the task returns without changing any status.
        if (plan == null) {
            return;
        }

        setStatus("Downloading"); // 下载中

        // 这里开始下载
        downloadingFile = new File(getDownloadingPath());
        // The temp path is the download dir plus the plan's uuid, so deleteTemp can rebuild it
        // later without this field.
        downloadId = DownloadUtil.download(getContext(), plan.url, downloadingFile.getAbsolutePath(), false, false, new DownloadUtil.DownloadListener() {
            @Override
            public void onStart() {
                // 启动监控速度的线程
                monitorSpeed = true;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        long lastLength = 0;
                        while (monitorSpeed) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The first tick only records a baseline. While the file is still
                            // empty the baseline stays 0, so the next tick is skipped as well.
                            if (lastLength == 0) {
                                lastLength = downloadingFile.length();
                                continue;
                            }
                            long currentLength = downloadingFile.length();
                            // Ticks are about one second apart, so the difference is bytes per
                            // second: 1,000,000 then 1,300,000 bytes gives 300,000. A difference
                            // of zero or less leaves the last speed in place.
                            long speed = currentLength - lastLength;
                            lastLength = currentLength;
                            if (speed > 0) {
                                progressInfo.setSpeed(speed);
                                updateProgress();
                            }
                        }
                        Log.d(tag, "速度监控线程死亡");
                    }
                });
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }

            @Override
            public void onProgress(long current, long fileSize, int progress) {
                // Kept both as a number and as display text, so 42 becomes "42%".
                progressInfo.setProgress(progress, progress + "%");
            }

            @Override
            public void onComplete() {
                // Cleared first so the speed thread ends within about a second, before the temp
                // file may be deleted below.
                monitorSpeed = false;
                // 断定是否下载的是m3u8文件
                boolean isM3u8 = false;
                try {
                    // 2 MB is 2,097,152 bytes, and larger files are saved as ordinary downloads
                    // without being read. The scan trims and upper-cases each line, so " #extm3u"
                    // also counts. It stops at the first match and logs the lines before it.
                    if (downloadingFile.length() < 1024 * 1024 * 2) {   // 只检查小于2MB的文件
                        List<String> lines = FileUtils.readLines(downloadingFile, "utf-8");
                        for (String line : lines) {
                            if (line.trim().toUpperCase().startsWith("#EXTM3U")) {
                                isM3u8 = true;
                                break;
                            }
                            Log.d(tag, line);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (isM3u8) {
                    // 在新线程中解析m3u8
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String rawUrl = plan.url;
                                M3U8Info info = new M3U8Info();
                                info.load(rawUrl, FileUtils.readFileToString(downloadingFile, "utf-8"));
                                // The playlist text is already in memory, so the temp file is
                                // removed before the plan changes type.
                                downloadingFile.delete(); // 解析完删除下载中文件

                                String m3u8Url = rawUrl;
                                // For a master playlist, the URL of the highest-resolution variant
                                // replaces the original and is loaded on its own. That URL is the
                                // one stored when the plan changes type.
                                if (info.isMaster) {
                                    m3u8Url = info.getHighestResolution().url;
                                    info = new M3U8Info();
                                    info.load(m3u8Url);
                                } // 多级m3u8的第2层要单独解析
                                if (info.isLive()) {
                                    Plan.change2Live(id, m3u8Url);
                                } else {
                                    Plan.change2M3U8(id, m3u8Url);
                                }
                                // The service is then asked to start the same id again, now stored
                                // as a live or M3U8 plan.
                                setStatus("Ready"); // 转换任务类型后为准备状态
                                downloadService.start(id);
                            } catch (IOException e) {
                                Log.d(tag, "解析m3u8错误:" + plan.url);
                                e.printStackTrace();
                                // Any parse or load error marks the plan Failed through stop.
                                stop();
                            }
                        }
                    }).start();
                } else {
                    // 通过网络请求获取header信息
                    HttpUtil.head(getContext(), plan.url, new HttpUtil.HttpResponse() {
                        @Override
                        public void onSuccess(String url, Header[] headers, String body) {
                            String mimeType = null;
                            // Header names are compared in lower case, so any casing of
                            // Content-Type matches. The first match wins, and mimeType stays null
                            // if there is none.
                            for (Header header : headers) {
                                if ("content-type".equals(header.getName().toLowerCase())) {
                                    mimeType = header.getValue();
                                    break;
                                }
                            }
                            saveFile(url, downloadingFile, mimeType);
                        }

                        @Override
                        public void onFailed(String message, Throwable throwable) {
                            // A failed HEAD request still saves the file, using the plan URL and
                            // no MIME type.
                            saveFile(plan.url, downloadingFile, null);
                        }
                    });
                }
            }

            @Override
            public void onFailed(int statusCode, String error) {
                stop();
            }
        });
    }

    private void saveFile(String url, File downloadingFile, String mimeType) {
        // 判断源文件是否存在
        if (!downloadingFile.exists()) {
            // If the temp file is missing the task is marked Failed and nothing is saved.
            stop();
            return;
        }

        // 根据网络文件拓展名，生成文件名
        String extension = FileUtil.getExtention(mimeType);
        // An empty result becomes "tmp"; otherwise the dots are removed, so ".mp4" becomes "mp4".
        if (StringUtil.isEmpty(extension)) {
            extension = "tmp";
        } else {
            extension = extension.replace(".", "");
        }
        String uPath = Uri.parse(url).getPath();
        // The Integer.MAX_VALUE limit keeps a trailing empty segment, so a path ending in "/"
        // yields an empty name, which becomes ".mp4" with the type's extension. Text after "?" is
        // also cut off. For example, "/videos/clip" with type ".mp4" gives "clip.mp4".
        String[] arr = uPath.split("/", Integer.MAX_VALUE);
        String fileName = arr[arr.length - 1].split("\\?")[0];
        if (!fileName.contains(".")) {
            fileName += "." + extension;
        }
        // The time goes before the last dot, e.g. "clip.v2.mp4" becomes
        // "clip.v2_yyyyMMdd_HHmmss.mp4"; a name ending in a dot takes the type's extension.
        int dot = fileName.lastIndexOf(".");
        String nameExtension = dot < fileName.length() - 1 ? fileName.substring(dot + 1) : extension;
        fileName = fileName.substring(0, dot) +
                "_" + TimeUtil.format(System.currentTimeMillis(), "yyyyMMdd_HHmmss") + "." + nameExtension;
        // Names longer than 100 characters are replaced by a dashless random UUID (32 hex
        // characters) plus the extension.
        if (fileName.length() > 100) {
            fileName = UUID.randomUUID().toString().replace("-", "") + "." + nameExtension;
        }

        Uri uri;
        try {
            // If the MediaStore copy throws IOException, the temp file stays in place and the plan
            // is marked Failed.
            uri = MediaStoreUtil.insertDownload(getContext(), downloadingFile, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            stop();
            return;
        }

        // 记录结果
        Plan.updateTarget(id, uri.toString(), fileName, downloadingFile.length());
        downloadingFile.delete(); // 删除下载中文件
        setStatus("Finish"); // 完成
    }

    @Override
    protected void stop() {
        monitorSpeed = false; // 停止速度监控线程
        // Pauses the transfer through the shared DownloadUtil manager, using the id that start
        // stored.
        DownloadUtil.downloadManager.pause(downloadId);
        setStatus("Failed");
    }

    @Override
    protected void delete() {
        // stop runs first so the transfer and the speed thread halt before the temp file is
        // removed. Deleted then replaces the Failed status that stop set.
        stop();
        deleteTemp();
        setStatus("Deleted");
    }

    @Override
    protected void deleteTemp() {
        File file = new File(getDownloadingPath());
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    protected ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    private String getDownloadingPath() {
        // Requires getPlan() to return a plan; the uuid keeps the temp files of different plans
        // apart.
        return getDownloadDir().getAbsolutePath() + "/" + getPlan().uuid;
    }

}
