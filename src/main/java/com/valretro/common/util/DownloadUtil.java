package com.valretro.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Plain HTTP(S) GETs through HttpURLConnection, following redirects. */
public class DownloadUtil {

    /** The running background downloads, by the id download() returned. */
    public static final Downloads downloadManager = new Downloads();

    /** A fetched text and the address it came from after redirects. */
    public static class NetFile {
        public String content;
        public String url;
    }

    public interface DownloadListener {
        void onStart();

        /** @param downloaded bytes so far, total bytes (-1 when unknown), percent 0..100 (0 when total unknown) */
        void onProgress(long downloaded, long total, int percent);

        void onComplete();

        /** @param code the HTTP status, or -1 when the connection or the file failed */
        void onFailed(int code, String message);
    }

    public static class Downloads {
        private final AtomicInteger nextId = new AtomicInteger(1);
        private final Map<Integer, Job> jobs = new ConcurrentHashMap<>();

        private Job add() {
            Job job = new Job(nextId.getAndIncrement());
            jobs.put(job.id, job);
            return job;
        }

        /** Stops that download; its listener hears nothing more. Unknown ids are ignored. */
        public void pause(int id) {
            Job job = jobs.remove(id);
            if (job != null) {
                job.stopped = true;
                HttpURLConnection conn = job.conn;
                if (conn != null) conn.disconnect();
            }
        }
    }

    private static class Job {
        final int id;
        volatile boolean stopped;
        volatile HttpURLConnection conn;
        int code = -1;

        Job(int id) {
            this.id = id;
        }
    }

    /** Fetches the url as UTF-8 text. */
    public static NetFile getNetFile(String url) throws IOException {
        HttpURLConnection conn = open(url, new Job(0));
        try (InputStream in = conn.getInputStream()) {
            NetFile file = new NetFile();
            file.content = IOUtils.toString(in, StandardCharsets.UTF_8);
            file.url = conn.getURL().toString();
            return file;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Downloads url to targetPath on a background thread.
     * @param callbackOnMainThread true: the listener is called on the main thread (for listeners
     *                             that touch views); false: on the download thread
     * @param viaTempFile true: the bytes go to targetPath + ".downloading", renamed to targetPath
     *                    only when complete, so targetPath never holds a partial file (WebappManager
     *                    treats an existing file as cached); false: written straight into
     *                    targetPath, so its length grows as bytes arrive (CommonTask measures speed
     *                    by it)
     * @return the id for downloadManager.pause(id)
     */
    public static int download(Context context, final String url, final String targetPath, final boolean callbackOnMainThread,
                               final boolean viaTempFile, final DownloadListener listener) {
        final Job job = downloadManager.add();
        final DownloadListener out = callbackOnMainThread ? onMainThread(listener) : listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                out.onStart();
                try {
                    File target = new File(targetPath);
                    File file = viaTempFile ? new File(targetPath + ".downloading") : target;
                    transfer(url, file, out, callbackOnMainThread, job);
                    if (job.stopped) return;
                    if (viaTempFile && !file.renameTo(target)) {
                        throw new IOException("Cannot rename to " + targetPath);
                    }
                    downloadManager.jobs.remove(job.id);
                    out.onComplete();
                } catch (IOException e) {
                    if (job.stopped) return;
                    downloadManager.jobs.remove(job.id);
                    out.onFailed(job.code >= 400 ? job.code : -1, String.valueOf(e.getMessage()));
                }
            }
        }).start();
        return job.id;
    }

    /**
     * Downloads url to targetPath on the calling thread; the listener (may be null) hears only
     * onProgress, on this thread. An HTTP 404 throws FileNotFoundException.
     */
    public static void downloadFile(String url, String targetPath, DownloadListener listener) throws IOException {
        transfer(url, new File(targetPath), listener, false, new Job(0));
    }

    /** Connects, following redirects (also between http and https, which the platform does not). */
    private static HttpURLConnection open(String url, Job job) throws IOException {
        URL address = new URL(url);
        HttpURLConnection conn;
        int code;
        for (int hops = 0; ; hops++) {
            conn = (HttpURLConnection) address.openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            job.conn = conn;
            code = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            if (code < 300 || code > 399 || location == null || hops == 5) break;
            conn.disconnect();
            address = new URL(address, location);
        }
        job.code = code;
        if (code == HttpURLConnection.HTTP_NOT_FOUND) {
            conn.disconnect();
            throw new FileNotFoundException(url);
        }
        if (code >= 400) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " " + url);
        }
        return conn;
    }

    /** Copies the response body into file; with throttle, progress is reported only as the percent changes. */
    private static void transfer(String url, File file, DownloadListener listener, boolean throttle, Job job) throws IOException {
        HttpURLConnection conn = open(url, job);
        long total = conn.getContentLengthLong();
        try (InputStream in = conn.getInputStream(); OutputStream os = new FileOutputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            long done = 0;
            int lastPercent = -1;
            int n;
            while (!job.stopped && (n = in.read(buffer)) != -1) {
                os.write(buffer, 0, n);
                done += n;
                int percent = total > 0 ? (int) (done * 100 / total) : 0;
                if (listener != null && (!throttle || percent != lastPercent)) {
                    listener.onProgress(done, total, percent);
                }
                lastPercent = percent;
            }
        } finally {
            conn.disconnect();
        }
    }

    /** Wraps the listener so each call is posted to the main thread. */
    private static DownloadListener onMainThread(final DownloadListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        return new DownloadListener() {
            @Override
            public void onStart() {
                handler.post(new Runnable() {
                    public void run() {
                        listener.onStart();
                    }
                });
            }

            @Override
            public void onProgress(final long downloaded, final long total, final int percent) {
                handler.post(new Runnable() {
                    public void run() {
                        listener.onProgress(downloaded, total, percent);
                    }
                });
            }

            @Override
            public void onComplete() {
                handler.post(new Runnable() {
                    public void run() {
                        listener.onComplete();
                    }
                });
            }

            @Override
            public void onFailed(final int code, final String message) {
                handler.post(new Runnable() {
                    public void run() {
                        listener.onFailed(code, message);
                    }
                });
            }
        };
    }
}
