/*
 * Uploads the report files cached in the app cache's infoc directory to a configured URL, and
 * keeps a JobScheduler job pending that needs any network. init stores the application context and
 * the URL, then schedules the job. uploadCache enqueues a callback, and the queue's listener posts
 * every cached file before calling that callback. afterUpload schedules the job again. init must
 * run first, because the other calls use context.
 */
package com.cm.base.infoc.base;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.cm.base.infoc.callback.UploadCallback;
import com.cm.base.infoc.util.LogUtil;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class CacheReporter {
    /**
     * A fixed id means each schedule call replaces the one pending job instead of adding another.
     */
    private static final int JOB_ID = 1;
    private static final CacheReporter INSTANCE = new CacheReporter();

    /**
     * Upload URL, set by init; it is package-private, and the test sets it to null directly.
     */
    String config = null;
    private Context context;
    /**
     * Each enqueued callback leads to one pass over the cache directory in the listener below.
     */
    final ConsumerQueue<UploadCallback> queue;

    private CacheReporter() {
        ConsumerQueue.Builder<UploadCallback> builder = new ConsumerQueue.Builder<>();
        builder.listener = new ConsumerQueue.ItemListener<UploadCallback>() {
            @Override
            public final void onItem(UploadCallback callback) {
                // listFiles returns null when the directory is missing or unreadable, so there is
                // nothing to upload, yet the callback still completes.
                File[] files = new File(context.getCacheDir(), "infoc").listFiles();
                if (files != null) {
                    for (File file : files) {
                        upload(file);
                    }
                }
                // Called after every file was tried, whether each upload succeeded or failed.
                callback.onComplete();
            }
        };
        this.queue = builder.build();
    }

    public static CacheReporter getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String serverUrl) {
        // Holding the application context keeps the singleton from retaining a shorter-lived
        // component.
        this.context = context.getApplicationContext();
        this.config = serverUrl;
        schedule();
    }

    public void uploadCache(UploadCallback callback) {
        this.queue.enqueue(callback);
    }

    public void afterUpload() {
        schedule();
    }

    private void schedule() {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, MyJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    private void upload(File file) {
        try {
            // Each file gets a fresh connection; setDoOutput makes HttpURLConnection send the body
            // as a POST.
            HttpURLConnection conn = (HttpURLConnection) new URL(config).openConnection();
            conn.setDoOutput(true);
            try (FileInputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks; read returns -1 at end of file, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Reading the status waits for the response, after try-with-resources has closed the
            // request body stream.
            int code = conn.getResponseCode();
            conn.disconnect();
            // Only status 200 deletes the file; a 500 or an IOException leaves it in place for the
            // next run.
            if (code == HttpURLConnection.HTTP_OK) {
                file.delete();
            } else {
                LogUtil.error("上报失败 " + file.getName() + ": " + code);
            }
        } catch (IOException e) {
            LogUtil.error("上报失败 " + file.getName() + ": " + e);
        }
    }
}
