/*
 * Creates one RecipeSyncAdapter per process, under a lock shared by every instance of the service.
 * It returns that adapter's binder from onBind, so every sync request reaches the same adapter.
 */
package com.zalbebex.android.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Hands the sync framework the binder of the one RecipeSyncAdapter.
 */
public class RecipeSyncService extends Service {
	private static final String TAG = "RL RecipeSyncService";
	private static final Object sSyncAdapterLock = new Object();
	private static RecipeSyncAdapter sSyncAdapter = null;

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		synchronized (sSyncAdapterLock) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new RecipeSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sSyncAdapter.getSyncAdapterBinder();
	}
}
