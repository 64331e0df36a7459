/*
 * Robolectric tests of the cached-report job. The first test writes two files and serves one 200
 * and one 500 response. It then checks that both bodies were posted, that the failed file remains,
 * and that the job is rescheduled with any network. The second test checks that a job with no URL
 * configured finishes at once and asks for a retry.
 */
package com.cm.base.infoc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyJobServiceTest {

    @Test
    public void uploadsCachedReportsAndReschedules() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getCacheDir(), "infoc");
        dir.mkdirs();
        // The server answers requests in order, so exactly one of files a and b gets 200 and is
        // deleted.
        for (String name : new String[] {"a", "b"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(name.getBytes("UTF-8"));
            }
        }
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(200));
        server.enqueue(new MockResponse().setResponseCode(500));
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);

        CacheReporter.getInstance().init(context, server.url("/report").toString());
        // init alone must leave exactly one pending job.
        assertEquals(1, scheduler.getAllPendingJobs().size());
        // Clearing it means the later check sees only the job scheduled after the upload run.
        scheduler.cancelAll();

        MyJobService service = Robolectric.buildService(MyJobService.class).create().get();
        assertTrue(service.onStartJob(null));
        // Polls up to 200 times at 100 ms, about 20 seconds, until the job has finished and a job
        // is pending again.
        for (int i = 0; i < 200 && (!shadowOf(service).getIsJobFinished()
                || scheduler.getAllPendingJobs().isEmpty()); i++) {
            Thread.sleep(100);
        }
        assertTrue(shadowOf(service).getIsRescheduleNeeded());
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(MyJobService.class.getName(), job.getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertEquals(2, server.getRequestCount());
        // Upload order follows listFiles, which has no fixed order, so either concatenation
        // passes.
        String bodies = server.takeRequest().getBody().readUtf8() + server.takeRequest().getBody().readUtf8();
        assertTrue(bodies.equals("ab") || bodies.equals("ba"));
        // Only the file answered with 500 is left.
        assertEquals(1, dir.list().length);
        server.shutdown();
    }

    @Test
    public void unconfiguredJobFinishesAtOnceAskingForRetry() {
        CacheReporter cache = CacheReporter.getInstance();
        // The singleton is shared across tests, so the URL set by the first test must be cleared.
        cache.config = null;
        MyJobService service = Robolectric.buildService(MyJobService.class).create().get();
        // Holding the queue's lock keeps a consumer thread from finishing the job in its place.
        synchronized (cache.queue.queue) {
            // Runs the task body directly on this thread.
            service.new CacheUploadTask().doInBackground((JobParameters) null);
            assertTrue(shadowOf(service).getIsJobFinished());
        }
        assertTrue(shadowOf(service).getIsRescheduleNeeded());
    }
}
