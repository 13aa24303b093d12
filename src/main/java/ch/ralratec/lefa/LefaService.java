/*
 * Starts a Sync every period milliseconds while the service lives, by posting a runnable that
 * reposts itself before each Sync. onStartCommand sets the period, one hour (3600000 ms) by
 * default, and restarts the chain; onDestroy drops pending runs; binding is refused.
 */
package ch.ralratec.lefa;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import ch.ralratec.lefa.data.Sync;

public class LefaService extends Service {

	// Service retriggers itself automatically.
	int period;
	Handler ServiceHandler = new Handler();

	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			// Reposting before starting the Sync keeps the chain going even if starting the Sync
			// throws.
			ServiceHandler.postDelayed(mUpdateTimeTask, period);
			new Sync(null, getApplicationContext())
					.execute(false);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		Log.w("LefaService", "onBind callback called");
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is null when the system restarts the service
		period = intent != null ? intent.getIntExtra("period", 3600000) : 3600000;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A further start replaces the pending run, so only one chain repeats.
				ServiceHandler.removeCallbacks(mUpdateTimeTask);
				ServiceHandler.postDelayed(mUpdateTimeTask, period);
			}

		}).start();

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.w("LefaService", "onCreate callback called");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (ServiceHandler != null) {
			// A null token removes every pending callback and message, so no Sync starts after
			// destruction.
			ServiceHandler.removeCallbacksAndMessages(null);
		}
		Log.w("LefaService", "onDestroy callback called");
	}
}
