/*
 * Uploads cached data when the job scheduler fires. onStartJob runs a CacheUploadTask off the main
 * thread, and onStopJob cancels it. The task ends the job at once, asking for a retry, if
 * CacheReporter has no config. Otherwise it uploads the cache and calls jobFinished from the
 * upload callback.
 */
package com.cm.base.infoc.base;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Build;

import com.cm.base.infoc.callback.UploadCallback;
import com.cm.base.infoc.util.LogUtil;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MyJobService extends JobService {

	private CacheUploadTask uploadTask;

	@Override
	public boolean onStartJob(JobParameters jobParameters) {
		LogUtil.debug("onStartJob");
		uploadTask = new CacheUploadTask();
		uploadTask.execute(jobParameters);
		// Returning true keeps the job active until jobFinished is called.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters jobParameters) {
		LogUtil.debug("onStopJob");
		if (uploadTask != null)
			uploadTask.cancel(true);
		// Returning true asks the scheduler to retry the stopped job.
		return true;
	}

	final class CacheUploadTask extends AsyncTask<JobParameters, Void, Void> {

		@Override
		protected final Void doInBackground(JobParameters... params) {
			CacheReporter cache = CacheReporter.getInstance();
			if (cache.config == null) {//说明还没有初始化
				LogUtil.error("初始化失败，关闭jobschedule");
				jobFinished(params[0], true);
				return null;
			}
			LogUtil.debug("jobschedule事件检查缓存数据");
			cache.uploadCache(new UploadCallback() {
				@Override
				public final void onComplete() {
					LogUtil.debug("jobschedule执行上报完成");
					// On N and later the job is finished with a reschedule request and afterUpload
					// runs; below N it ends without a reschedule.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						jobFinished(params[0], true);
						cache.afterUpload();
					} else {
						jobFinished(params[0], false);
					}
				}
			});
			return null;
		}
	}
}
