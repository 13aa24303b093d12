package ch.ralratec.lefa;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import ch.ralratec.lefa.activities.LEFA;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.data.Sync;

/**
 * Job entry point that starts a Sync run. The "service_async" extra decides whether the job ends
 * at once or stays open until the sync completes.
 */
public class JobScheldularService extends JobService {

	Boolean asyncTask = false;

	/**
	 * Called by the API when a new job is started. This method is run on the
	 * UI thread.
	 */
	@Override
	public boolean onStartJob(JobParameters jobParameters) {
		LEFA.logLevel = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("log_level", "0"));
		// A missing extra counts as 0. The sync then runs detached, and the job is finished
		// immediately with no reschedule.
		if (jobParameters.getExtras().getInt("service_async", 0) == 0) {
			if (new Sync().getStatus() != AsyncTask.Status.RUNNING) {
				// Async not blocking
				new Sync(null, getApplicationContext())
						.execute(false);
				if (LEFA.logLevel != 0) {
					GetData.writeLog(Constants.LOGLEVEL_HINT, "Job started not async.",
							getApplicationContext());
				}
			} else {
				if (LEFA.logLevel != 0) {
					GetData.writeLog(Constants.LOGLEVEL_HINT, "Job not Started.",
							getApplicationContext());
				}
			}
			jobFinished(jobParameters, false);
			// Returning false tells the system no work is pending for this job.
			return false;
		} else {
			if (new Sync().getStatus() != AsyncTask.Status.RUNNING) {
				new SyncJob(getApplicationContext(), jobParameters)
						.execute(false);	// Async blockiert
				if (LEFA.logLevel != 0) {
					GetData.writeLog(Constants.LOGLEVEL_HINT, "Job started async.",
						getApplicationContext());
				}
			} else {
				if (LEFA.logLevel != 0) {
					GetData.writeLog(Constants.LOGLEVEL_HINT, "Job not Started.",
							getApplicationContext());
				}

			}
			// Returning true keeps the job open; SyncJob.onPostExecute ends it.
			return true;
		}
	}

	/**
	 * Called by the API if the requirements specified in the JobInfo are no
	 * longer met. This method is run on the UI thread.
	 * Return true to request reschedule of the job.
	 */
	@Override
	public boolean onStopJob(JobParameters params) {
		if (LEFA.logLevel != 0) {
			GetData.writeLog(Constants.LOGLEVEL_HINT, "Job stopped.",
					getApplicationContext());
		}
		// Returning false means a stopped job is not rescheduled.
		return false;
	}

	class SyncJob extends Sync {
		JobParameters jobParameters;

		public SyncJob(Context mContext, JobParameters jobParameters) {
			super(mContext);
			this.jobParameters = jobParameters;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(null);
			// Passing true asks the scheduler to reschedule this job under its backoff policy.
			JobScheldularService.this.jobFinished(jobParameters, true);
			if (LEFA.logLevel != 0) {
				GetData.writeLog(Constants.LOGLEVEL_HINT, "Job finished.",
						JobScheldularService.this.getApplicationContext());
			}
		}
	}
}
