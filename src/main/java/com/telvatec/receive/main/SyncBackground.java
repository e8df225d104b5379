/*
 * Starts a background sync through SyncManager in MODE_BACKGROUND. On API 26 and later, startSync
 * posts the sync onto the main thread through a one-shot executor. On older versions it starts
 * this IntentService, whose worker thread runs the sync. The status listener is kept in a static
 * field, so both paths report to whichever listener was passed last. Static helpers acquire and
 * release a partial wake lock with a 20-minute timeout.
 */
package com.telvatec.receive.main;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SyncBackground extends IntentService {
	static final String WAKE_LOCK_TAG = "com.telvatec.sqbx.main:SyncBackground";
	/**
	 * Shared by all callers; created lazily on first acquire and reference counted.
	 */
	private static volatile PowerManager.WakeLock wakeLock;
	private static SyncManager.StatusListener listener;

	public SyncBackground() {
		super(WAKE_LOCK_TAG);
		// If the process is killed before onHandleIntent finishes, the system redelivers the
		// intent.
		this.setIntentRedelivery(true);
	}

	public static void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Acquires only when the lock is not already held, so this method adds at most one hold; the
	 * timeout is 20 × 60 × 1000 = 1,200,000 ms.
	 */
	public static void acquireWakeLock(Context context) {
		if (wakeLock == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
			wakeLock.setReferenceCounted(true);
		}
		//Acquire a wakelock for 20 minutes
		if (wakeLock != null && !wakeLock.isHeld())
			wakeLock.acquire(20 * 60 * 1000);
	}

	public static void startSync(Context context, SyncManager.StatusListener l) {
		listener = l;
		try {
			// On API 26 and later the task is scheduled with zero delay and posted to the main
			// looper, so SyncManager runs on the main thread; shutdown still lets the scheduled
			// task run.
			if  (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
				Handler handler = new Handler(Looper.getMainLooper());
				executorService.schedule(() -> postSync(handler, context), 0, TimeUnit.MINUTES);
				executorService.shutdown();
			} else {
				context.startService(new Intent(context, SyncBackground.class));
			}
		} catch (Exception e) {
			Log.e("sqbxSyncBackground", "Error - " + e.getMessage());
		}
	}

	private static void postSync(Handler handler, Context context) {
		handler.post(() -> runSync(context));
	}

	private static void runSync(Context context) {
		SyncManager temp = new SyncManager(context);
		// The static mode is set before startSync so the sync runs in background mode.
		SyncManager.syncMode = SyncManager.MODE_BACKGROUND;
		temp.startSync(listener);
	}

	@Override
	final protected void onHandleIntent(Intent intent) {
		SyncManager temp = new SyncManager(this);
		SyncManager.syncMode = SyncManager.MODE_BACKGROUND;
		temp.startSync(listener);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Replaces the value from super, so the intent is redelivered after the process is killed.
		return Service.START_REDELIVER_INTENT;
	}

}
