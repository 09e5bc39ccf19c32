/*
 * Downloads the segments of an HLS playlist in parallel and hands them, in playlist order, to
 * M3U8Util.merge. start() loads the playlist once into video.json in a per-plan directory and
 * builds one TsDownloader per segment. It then submits them all to a fixed pool and starts a
 * once-a-second monitor thread that turns summed segment bytes into speed and progress. Each
 * downloader reports back through onTsDownloadComplete. That method counts distinct successes,
 * retries failures, and starts the merge when every segment has reported. stop() shuts the pool,
 * clears the monitor flag and marks the plan Failed, and the shared lists and pool are coordinated
 * through this object's lock.
 */
package com.valretro.download.core;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.download.api.DownloadManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

public class M3U8Task extends Task {

    private static final String tag = M3U8Task.class.getSimpleName();

    private String downloadDir;
    /**
     * One downloader per playlist segment, in playlist order. It is filled only while empty, so a
     * second start() on the same object reuses these downloaders, including their failure counts.
     */
    private Vector<TsDownloader> tsTaskList = new Vector<>();
    /**
     * Distinct successful segments. Its size is compared against tsTaskList to detect completion,
     * and membership uses TsDownloader.equals, that is, the segment URL.
     */
    private Vector<TsDownloader> tsTaskFinishList = new Vector<>();

    private ProgressInfo progressInfo = new ProgressInfo();
    /**
     * Loop flag of the monitor thread. It is volatile because stop() and the final completion
     * clear it from other threads.
     */
    private volatile boolean monitorSpeed = false;

    /**
     * Null until start() creates it under the lock, and null again after stop().
     * onTsDownloadComplete checks this before resubmitting a segment.
     */
    private ExecutorService threadPool;

    public M3U8Task(DownloadService downloadService, long planId) {
        super(downloadService, planId);
        Plan plan = this.getPlan();
        // The directory is named by the plan uuid and ends with a slash, so file names such as
        // video.json are simply appended.
        downloadDir = this.getDownloadDir().getAbsolutePath() + "/" + plan.uuid + "/";
        File dir = new File(downloadDir);
        if(!dir.exists())
            dir.mkdirs();
    }

    /**
     * Returns at once and does all network and file work on a new thread. Downloading is written
     * first so that the status check inside the locked block passes unless stop() ran in between.
     */
    protected synchronized void start() {
        if(this.getPlan() == null) return;
        setStatus(Plan.Status_Downloading);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Plan plan = getPlan();
                    // video.json caches the parsed playlist. When it exists the playlist is not
                    // fetched again, and the merge step rereads it to get each segment's key URI
                    // and IV.
                    File videoInfoFile = new File(downloadDir + "video.json");
                    if(!videoInfoFile.exists()) {
                        M3U8Info m3u8Info = new M3U8Info();
                        m3u8Info.load(plan.url);
                        FileUtils.writeStringToFile(videoInfoFile, JSON.toJSONString(m3u8Info, true), "utf-8");
                    }
                    if(tsTaskList.isEmpty()) {
                        M3U8Info m3U8Info = JSON.parseObject(FileUtils.readFileToString(videoInfoFile, "utf-8"), M3U8Info.class);
                        for (M3U8Info.FileInfo orderFile : m3U8Info.fileInfos) {
                            // The target name comes from the URL's md5, so a segment finished in
                            // an earlier run maps to the same file and is reported done without
                            // downloading.
                            TsDownloader tsTask = new TsDownloader(M3U8Task.this, orderFile.url, getTsDownloadPath(orderFile.url));
                            tsTaskList.add(tsTask);
                        }
                    }
                    Log.d(tag, "m3u8加载完成");
                    int m3u8Threads = DownloadManager.getM3U8Threads();
                    // stop() shuts this pool down and sets it to null, so failed segments are no
                    // longer resubmitted after a stop. A stop while the playlist loaded left the
                    // plan Failed, and then no pool is made.
                    synchronized (M3U8Task.this) {
                        if (!Plan.Status_Downloading.equals(getPlan().status)) return;
                        threadPool = Executors.newFixedThreadPool(m3u8Threads);
                        for (TsDownloader tsTask : tsTaskList) {
                            threadPool.submit(tsTask);
                        }
                        // Set inside the lock so that a stop() which already ran cannot be undone
                        // by this flag.
                        monitorSpeed = true;
                    }
                    Thread monitorSpeedThread = new Thread(new Runnable() {
                        public void run() {
                            // Holds the byte total from the previous tick. With a one-second
                            // sleep, the difference between two ticks is bytes per second.
                            long before = 0;
                            while(monitorSpeed) {
                                try { Thread.sleep(1000L); }
                                catch (InterruptedException e) { e.printStackTrace(); }
                                int len = tsTaskList.size();
                                long now = 0;
                                for (int i = 0; i < len; i++) {
                                    TsDownloader task = tsTaskList.get(i);
                                    now += task.downloadedBytes;
                                }
                                // The first tick only records a baseline. For example, totals of
                                // 500000 and then 800000 give a speed of 300000, and 3 of 12
                                // finished segments give 25 with the text "3 / 12".
                                if(before != 0) {
                                    long speed = now - before;
                                    // A tick with no new bytes writes nothing, so the last stored
                                    // progress and speed remain.
                                    if(speed > 0) {
                                        int finished = tsTaskFinishList.size();
                                        int total = tsTaskList.size();
                                        // Percent is by finished segment count, not by bytes,
                                        // using integer division.
                                        progressInfo.setProgress(finished * 100 / total, finished + " / " + total);
                                        progressInfo.setSpeed(speed);
                                        updateProgress();
                                    }
                                }
                                before = now;
                            }
                        }
                    });
                    monitorSpeedThread.setPriority(Thread.MIN_PRIORITY);
                    monitorSpeedThread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    stop();
                }
            }
        }).start();
    }

    protected synchronized void delete() {
        // Stopping first interrupts the running downloads before their directory is removed. Then
        // Deleted is written over the Failed that stop() stored.
        stop();
        deleteTemp();
        setStatus(Plan.Status_Deleted);
    }

    protected void deleteTemp() {
        // Removes the whole per-plan directory, including video.json and all segment files. The
        // merge calls this after the output is written.
        File dir = new File(downloadDir);
        if(dir.exists())
            FileUtil.deleteDir(dir);
    }

    protected ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    protected synchronized void stop() {
        monitorSpeed = false;
        if(threadPool != null) {
            // shutdownNow interrupts running segment downloads. Clearing the field makes later
            // failures drop their segment instead of resubmitting it.
            threadPool.shutdownNow();
            threadPool = null;
        }
        setStatus(Plan.Status_Failed);
    }

    private String getTsDownloadPath(String uri) {
        return downloadDir + StringUtil.md5(uri) + ".ts";
    }

    /**
     * Called concurrently from pool threads. The lock serialises list updates, retry counting and
     * the single merge trigger. Below Android Q the merge writes the whole output inside this call
     * while holding the lock.
     */
    private synchronized void onTsDownloadComplete(TsDownloader task, boolean success) {
        if(success) {
            if(!tsTaskFinishList.contains(task)) {
                tsTaskFinishList.add(task);
            }
            // With 12 segments, the merge starts when the twelfth distinct success arrives.
            if(tsTaskFinishList.size() == tsTaskList.size()) {
                monitorSpeed = false;
                // The running downloader finishes this merge; the idle threads end.
                if(threadPool != null) threadPool.shutdown();
                final List<M3U8Info.FileInfo> files = new LinkedList<>();
                try {
                    // Reread from video.json rather than tsTaskList because the merge needs each
                    // segment's key URI and IV.
                    M3U8Info m3U8Info = JSON.parseObject(FileUtils.readFileToString(new File(downloadDir + "video.json"), "utf-8"), M3U8Info.class);
                    for (M3U8Info.FileInfo orderFile : m3U8Info.fileInfos) {
                        File file = new File(getTsDownloadPath(orderFile.url));
                        // Segments reported done without a file, such as after
                        // FileNotFoundException, are left out of the merged video.
                        if(file.exists()) {
                            orderFile.file = file;
                            files.add(orderFile);
                        }
                    }
                } catch (IOException e) {
                    // Rethrown unchecked on the reporting pool thread, so the merge does not start
                    // and the status is not changed here.
                    throw new RuntimeException(e);
                }
                Log.d(tag, "下载完成开始合并");
                M3U8Util.merge(this.getContext(), this, files);
            }
        } else {
            // A failed segment goes back into the pool up to three times more, then the task
            // fails. After stop() the pool is null and the segment is dropped.
            if(++task.failures > 3) {
                stop();
            } else if(threadPool != null) {
                threadPool.submit(task);
            }
        }
    }

    /**
     * Downloads one segment URL to one target path. It writes to a temporary file first and
     * renames it only after a complete download.
     */
    private static class TsDownloader implements Runnable {
        private String url;
        private String target;
        private M3U8Task m3u8Task;
        /**
         * Written by the download callback and read once a second by the monitor thread.
         */
        private volatile long downloadedBytes;
        /**
         * Changed only inside the synchronized onTsDownloadComplete.
         */
        private int failures;

        public TsDownloader(M3U8Task m3u8Task, String url, String target) {
            this.m3u8Task = m3u8Task;
            this.url = url;
            this.target = target;
            this.downloadedBytes = 0;
        }

        public void run() {
            File file = new File(target);
            // Because of the rename step, an existing target means a finished segment from an
            // earlier run.
            if(file.exists()) {
                m3u8Task.onTsDownloadComplete(this, true);
            } else {
                String tempFileName = target + "_downloading";
                File tempFile = new File(tempFileName);
                // A leftover partial file from an interrupted run is discarded, and the segment
                // starts again from zero.
                if(tempFile.exists()) tempFile.delete();
                try {
                    DownloadUtil.downloadFile(url, tempFileName, new DownloadUtil.DownloadListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onProgress(long downloaded, long total, int progress) {
                            // Cumulative bytes of this segment's current attempt, summed across
                            // segments by the monitor thread.
                            downloadedBytes = downloaded;
                        }

                        @Override
                        public void onFailed(int statusCode, String error) {

                        }
                    });
                    tempFile.renameTo(new File(target));
                    m3u8Task.onTsDownloadComplete(this, true);
                } catch (IOException e) {
                    e.printStackTrace();
                    // a missing segment counts as done and is skipped; other errors are retried
                    if(e instanceof FileNotFoundException) {
                        m3u8Task.onTsDownloadComplete(this, true);
                    } else {
                        m3u8Task.onTsDownloadComplete(this, false);
                    }
                }
            }
        }

        /**
         * Segments with the same URL compare equal. This is what the contains check in
         * onTsDownloadComplete relies on.
         */
        public boolean equals(Object obj) {
            if(obj instanceof TsDownloader) {
                return ((TsDownloader)obj).url.equals(url);
            } else {
                return false;
            }
        }
    }

}
