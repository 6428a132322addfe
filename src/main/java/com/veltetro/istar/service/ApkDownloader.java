/*
 * Downloads the update package to a fixed "istar.apk" in the cache folder. start reports
 * onDownloadStart at once, runs download on a new thread, and posts progress, finish or failure to
 * the main looper. setListener must be called before start, since listener is used without a null
 * check. Each start overwrites the same file.
 */
package com.veltetro.istar.service;

import android.os.Handler;
import android.os.Looper;

import com.veltetro.istar.IStarApplication;
import com.veltetro.istar.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update package into the app's cache folder off the main thread and reports to
 * its listener on the main thread.
 */
public class ApkDownloader {
    private final String url;
    /**
     * Expected size in bytes; zero or less falls back to the response's Content-Length.
     */
    private final long size;
    /**
     * Bound to the main looper, so every listener call after onDownloadStart runs on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DownloadListener listener;

    public interface DownloadListener {
        void onDownloadStart();

        void onDownloadProgress(int percent);

        void onDownloadFinished(String path);

        void onDownloadFailed();
    }

    public ApkDownloader(String url, long size) {
        this.url = url;
        this.size = size;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void start() {
        final File file = new File(IStarApplication.getContext().getCacheDir(), "istar.apk");
        // Called directly, so it runs on the thread that called start, before the worker begins.
        listener.onDownloadStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(file);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadFinished(file.getPath());
                        }
                    });
                } catch (IOException e) {
                    Logger.error("ApkDownloader", "download failed " + e.getMessage());
                    // Deletes the partial file, so a failed download leaves no file at that path.
                    file.delete();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadFailed();
                        }
                    });
                }
            }
        }).start();
    }

    private void download(File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(file)) {
            // Content-Length is -1 when unknown; total is then at most 0 and every progress value
            // is 0.
            long total = size > 0 ? size : connection.getContentLength();
            long done = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                // Example: with total 20000, done 8192 after the first read gives 40; with total
                // 1000 it gives 819, capped at 100. done * 100 is computed as a long, so large
                // sizes do not overflow.
                final int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
                // Only a change is posted; since done only grows, percent climbs from 0 to 100 and
                // at most 101 progress updates are posted.
                if (percent != lastPercent) {
                    lastPercent = percent;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadProgress(percent);
                        }
                    });
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }
}
