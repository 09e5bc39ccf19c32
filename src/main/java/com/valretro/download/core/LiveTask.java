/*
 * Records a live HLS stream. Segment files go into a folder named after the plan's uuid, and their
 * playlist entries are logged line by line in video.json in that folder. start launches a polling
 * thread that re-reads the playlist, records each new segment and queues a TsDownloader for it on
 * a 16-thread pool. When the playlist shows EXT-X-ENDLIST, or an outside finish call arrives,
 * finish merges every fully downloaded segment in recorded order through M3U8Util. run, threadPool
 * and pollThread are shared between the service thread, the polling thread and the downloaders,
 * and are read and written under this object's lock.
 */
package com.valretro.download.core;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * ****************************************************************************************************
 * 直播视频任务
 * ****************************************************************************************************
 */
public class LiveTask extends Task {
    private static final String tag = LiveTask.class.getSimpleName();
    /**
     * For live streams the percentage stays 0; only the text carries the downloaded size.
     */
    private ProgressInfo progressInfo = new ProgressInfo();
    private String downloadDir;
    private ExecutorService threadPool;
    private long downloadSize = 0;
    private boolean run = false;
    private Thread pollThread;

    public LiveTask(DownloadService service, long planId) {
        super(service, planId);
        Plan plan = getPlan();
        // The path ends with "/", so segment names and video.json are appended directly.
        downloadDir = getDownloadDir().getAbsolutePath() + "/" + plan.uuid + "/";
        File dir = new File(downloadDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Synchronized with addDownloadSize because many downloader threads add to the total at once.
     */
    private synchronized long getDownloadedSize() {
        return downloadSize;
    }

    private synchronized void addDownloadSize(long addSize) {
        downloadSize += addSize;
    }

    // ****************************************************************************************************
    // 下载控制
    // --------------------------------------------------------------------------------------------------
    @Override
    protected synchronized void start() {
        if (getPlan() == null) {
            return;
        }
        setStatus("Downloading");
        // The total is rebuilt from the .ts files already on disk. Unfinished files end in
        // "_downloading" and are not counted. Two finished segments of 1 MB and 2 MB start the
        // count at 3 MB.
        downloadSize = 0;
        for (File file : new File(downloadDir).listFiles()) {
            if (file.getName().endsWith(".ts")) {
                addDownloadSize(file.length());
            }
        }
        run = true;
        // Each start makes a new pool; stop and finish shut the old one down and clear the field.
        threadPool = Executors.newFixedThreadPool(16);
        Log.d(tag, "开始下载");
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Holds every segment URL queued so far. It is seeded from video.json so a restart
                // does not record segments again; each recorded one is queued again, and
                // TsDownloader skips it when its file is already on disk.
                Set<String> records = new HashSet<>();

                File videoJson = new File(downloadDir + "video.json");
                if (videoJson.exists()) {
                    try {
                        for (String str : FileUtils.readLines(videoJson, "utf-8")) {
                            if (StringUtil.isEmpty(str)) continue;
                            M3U8Info.FileInfo tsInfo = JSON.parseObject(str, M3U8Info.FileInfo.class);
                            records.add(tsInfo.url);
                            // The pool is read into a local first, because stop or finish may set
                            // threadPool to null at any moment from another thread.
                            ExecutorService pool = threadPool;
                            if (pool != null) {
                                pool.submit(new TsDownloader(LiveTask.this, tsInfo.url, getTsDownloadPath(tsInfo.url)));
                            }
                        }
                    } catch (IOException e) {
                        // If video.json cannot be read, the polling thread ends here before the
                        // playlist is ever fetched.
                        throw new RuntimeException(e);
                    }
                }
                Plan plan = getPlan();
                while (isRunning()) {
                    try {
                        M3U8Info m3U8Info = new M3U8Info();
                        int tsDuration = 0;
                        // Any failure while loading or processing the playlist is only printed,
                        // and the loop waits and polls again.
                        try {
                            m3U8Info.load(plan.url);
                            for (M3U8Info.FileInfo tsInfo : m3U8Info.fileInfos) {
                                String url = tsInfo.url;
                                if (records.contains(url)) continue;
                                // The entry is written to video.json before it is queued, so a
                                // restart or finish still knows about segments whose download has
                                // not ended.
                                FileUtils.writeStringToFile(videoJson, JSON.toJSONString(tsInfo) + "\n", "utf-8", true);
                                records.add(url);
                                String path = getTsDownloadPath(url);
                                TsDownloader tsDownloader = new TsDownloader(LiveTask.this, url, path);
                                ExecutorService pool = threadPool;
                                if (pool != null) {
                                    pool.submit(tsDownloader);
                                }
                                // Only the last new segment's duration is kept; it sets the next
                                // wait.
                                tsDuration = tsInfo.getDuration();
                                Log.d(tag, "下载ts:" + url);
                            }
                            if (m3U8Info.EXT_X_ENDLIST) { // 直播结束
                                // Segments still queued or downloading complete before the merge.
                                ExecutorService pool = threadPool;
                                if (pool != null) {
                                    pool.shutdown();
                                    // Long.MAX_VALUE milliseconds makes this wait for as long as
                                    // the queued downloads take.
                                    pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                                }
                                // A stop during the wait clears run, so a stopped recording is not
                                // merged.
                                if (isRunning()) {
                                    finish();
                                }
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (tsDuration > 0) {
                            // Polling at 70% of a segment's length picks up the next segment
                            // before the stream moves on. A 6-second segment gives a 4200 ms wait;
                            // with no new segments the playlist's target duration is used.
                            Thread.sleep(tsDuration * 700);
                        } else {
                            Thread.sleep(m3U8Info.EXT_X_TARGETDURATION * 700);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d(tag, "直播下载结束");
            }
        });
        pollThread.start();
    }

    @Override
    protected synchronized void stop() {
        run = false;
        if (threadPool != null) {
            // shutdownNow interrupts downloads in progress. Their unfinished "_downloading" files
            // are deleted or restarted the next time.
            threadPool.shutdownNow();
            threadPool = null;
        }
        setStatus("Failed");
    }

    @Override
    protected synchronized void delete() {
        // The folder is deleted only after the pool is shut down, so downloaders are told to stop
        // first.
        stop();
        deleteTemp();
        setStatus("Deleted");
    }

    @Override
    protected void deleteTemp() {
        // Removes the segments and video.json together, so a later start of this plan records from
        // scratch.
        File dir = new File(downloadDir);
        if (dir.exists()) {
            FileUtil.deleteDir(dir);
        }
    }

    @Override
    protected ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    // ****************************************************************************************************
    // TS文件下载
    // --------------------------------------------------------------------------------------------------

    /**
     * 获取本地下载的TS保存路径
     */
    private String getTsDownloadPath(String tsUrl) {
        // Segments are named by the MD5 of their URL, so the same URL always maps to the same
        // file. The existence check in TsDownloader depends on this.
        return downloadDir + StringUtil.md5(tsUrl) + ".ts";
    }

    /**
     * False once stopped or finished, and for a polling thread that a later start replaced.
     */
    private synchronized boolean isRunning() {
        return run && Thread.currentThread() == pollThread;
    }

    /**
     * 完成下载
     */
    public synchronized void finish() {
        // 停止下载
        run = false;
        if (threadPool != null) {
            threadPool.shutdownNow();
            threadPool = null;
        }

        // 准备合并视频文件
        try {
            List<M3U8Info.FileInfo> fileInfoList = new LinkedList<>();
            // Lines come out in the order segments were recorded, which is the order they are
            // merged in. Segments listed but never completed are skipped rather than failing the
            // merge.
            for (String str : FileUtils.readLines(new File(downloadDir + "video.json"), "utf-8")) {
                if (StringUtil.isEmpty(str)) continue;
                M3U8Info.FileInfo tsInfo = JSON.parseObject(str, M3U8Info.FileInfo.class);
                File tsFile = new File(getTsDownloadPath(tsInfo.url));
                if (tsFile.exists()) {
                    tsInfo.file = tsFile;
                    fileInfoList.add(tsInfo);
                }
            }
            Log.d(tag, "下载完成开始合并");
            M3U8Util.merge(getContext(), this, fileInfoList);
        } catch (Exception e) {
            e.printStackTrace();
            // Merge failures are rethrown unchecked to whichever thread called finish.
            throw new RuntimeException(e);
        }
    }

    private synchronized void onTsDownloadComplete(TsDownloader downloader, boolean success, long fileSize) {
        if (success) { // 下载成功
            // Segments found already on disk report size 0; they were counted at start, so
            // counting them again would double the total.
            if (fileSize > 0) {  // 新下载的文件
                addDownloadSize(fileSize);
                // Progress stays at 0 because a live stream has no known total; only the size text
                // changes, for example "3 MB".
                progressInfo.setProgress(0, StringUtil.formatFileSize(getDownloadedSize()));
                updateProgress();
            }
        } else {   // 下载失败
            if (threadPool != null) {
            }
        }
    }

    /**
     * ts文件下载类
     */
    private static class TsDownloader implements Runnable {
        private LiveTask liveTask;
        private String url;
        private String target;

        public TsDownloader(LiveTask liveTask, String url, String target) {
            this.liveTask = liveTask;
            this.url = url;
            this.target = target;
        }

        @Override
        public void run() {
            // 检测是否已经下载过了
            File file = new File(target);
            if (file.exists()) {
                liveTask.onTsDownloadComplete(this, true, 0);
                return;
            }
            // 重新下载
            String targetTemp = target + "_downloading";
            File fileTmp = new File(targetTemp);
            if (fileTmp.exists()) {
                fileTmp.delete();
            }
            try {
                DownloadUtil.downloadFile(url, targetTemp, null);
                // If the plan has disappeared, for example after a delete, the downloaded data is
                // discarded instead of being kept.
                if (liveTask.getPlan() != null) {
                    long fileSize = fileTmp.length();
                    fileTmp.renameTo(new File(target));
                    liveTask.onTsDownloadComplete(this, true, fileSize);
                } else {
                    fileTmp.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
                fileTmp.delete();
                // The temporary file is removed so the next attempt starts from empty.
                liveTask.onTsDownloadComplete(this, false, 0);
            }
        }
    }
}
