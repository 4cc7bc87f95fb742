package com.zalbebex.android.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.zalbebex.android.DbHelper;
import com.zalbebex.android.NetworkUtilities;
import com.zalbebex.android.RLApplication;

import java.io.IOException;

public class RecipeBoxService extends Service {

	private static final String TAG = "RecipeBoxService";
	private static final boolean DEBUG = true;

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");

		// get request inputs
		Bundle extras = intent.getExtras();
		// An absent remove flag reads as false, so a bare request adds to the box.
		boolean remove = extras.getBoolean("remove");
		int recipe_id = extras.getInt("recipe_id");
		String uuid = extras.getString("uuid");
		
		Log.d(TAG, "recipe box action: " + recipe_id);
		Thread thread;
		// Both tasks take the same extras. Only the flag picks the direction.
		if(remove) {
			thread = new Thread(new RemoveFromBox(recipe_id, RecipeBoxService.this, uuid));
		}
		else {
			thread = new Thread(new AddToBox(recipe_id, RecipeBoxService.this, uuid));
		}
		thread.start();
		
		// A killed process does not redeliver, and the local change made by the task stays as it
		// is.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent i) {
		Log.d(TAG, "onBind");
		return null;
	}
	
	/** 
	 * Background task to add to recipe box
	 */
	private class AddToBox implements Runnable {

		String authtoken;
		AccountManager am;
		int recipe_id;
		Service service;
		String uuid;

		public AddToBox(int the_id, Service s, String the_uuid) {
			service = s;
			uuid = the_uuid;
			recipe_id = the_id;
		}

		public void run() {
			Log.d(TAG, "run: AddToBox - " + recipe_id);
			
			RLApplication RLApp = (RLApplication) getApplication();
		
			// mark recipe as in-box immediately
			DbHelper dbHelper = new DbHelper(RLApp.getApplicationContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// The local box is updated before any server call. It is not rolled back if the token
			// or server request fails, so local and server state can differ.
			dbHelper.addToBox(db, recipe_id);
			// The database is closed before the blocking token and network calls, so it is not
			// held open while they wait.
			db.close();
			
			am = AccountManager.get(service);
			
			Account[] accts = am.getAccountsByType("com.zalbebex");
			// Unlike email and rating, no account means no server call and no AddToBoxDone
			// broadcast. The local change remains.
			if (accts.length > 0) {
			    /*
			     * Note: We use blockingGetAuthToken()
			     * because it’s safe to use on this background thread.
			     * This lets us keep the code linear
			     */
			    try {	
					if(DEBUG) Log.d(TAG, "about to get token");
					// Only the first account of this type is used. A null token still goes to the
					// server call.
					authtoken = am.blockingGetAuthToken(accts[0], "com.zalbebex.token", true);
					if(DEBUG) Log.d(TAG, "finished, getting token");
				} catch (OperationCanceledException e) {
					// Token failures stop the service without a broadcast, after the local row was
					// already added.
					Log.e(TAG, "Error getting token: " + e.toString());
					e.printStackTrace();
					service.stopSelf();
					return;
				} catch (AuthenticatorException e) {
					Log.e(TAG, "Error getting token: " + e.toString());
					e.printStackTrace();
					service.stopSelf();
					return;
				} catch (IOException e) {
					Log.e(TAG, "Error getting token: " + e.toString());
					e.printStackTrace();
					service.stopSelf();
					return;
				}
				
			    if(DEBUG) Log.d(TAG, "get authtoken: " + (authtoken != null ? "ok" : "none"));
			    
			    // Broadcast an Intent indicating the result of the request
				Intent i = new Intent("AddToBoxDone");

				// add to recipe box on the server
				boolean success = NetworkUtilities.addToRecipeBox(recipe_id, uuid, authtoken);
				// The broadcast carries recipe_id so receivers can tell which request finished.
				if(success) {
					// mark success
					i.putExtra("success", true);
				}
				else {
					// mark fail
					i.putExtra("success", false);
				}
				i.putExtra("recipe_id", recipe_id);
				
				sendBroadcast(i);
			}
			else {
				// account doesn't exist
				Log.e(TAG, "Account doesn't exist");
			}
			
			// Terminate the service
			service.stopSelf();
		}
	}
	
	/** 
	 * Background task to remove from recipe box
	 */
	private class RemoveFromBox implements Runnable {

		String authtoken;
		AccountManager am;
		int recipe_id;
		Service service;
		String uuid;

		public RemoveFromBox(int the_id, Service s, String the_uuid) {
			service = s;
			uuid = the_uuid;
			recipe_id = the_id;
		}

		public void run() {
			Log.d(TAG, "run: RemoveFromBox - " + recipe_id);
			
			RLApplication RLApp = (RLApplication) getApplication();
				
			// remove recipe from box locally immediately
			DbHelper dbHelper = new DbHelper(RLApp.getApplicationContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// remove from recipe box
			String[] whereArgs = { Integer.toString(recipe_id) };
			// This deletes every row for this recipe. If no row matches, nothing happens and no
			// error is raised.
			db.delete("recipe_box", "recipe_id=?", whereArgs);
			db.close();
			
			am = AccountManager.get(service);
			
			Account[] accts = am.getAccountsByType("com.zalbebex");
			// No account skips the server call and the RemoveFromBoxDone broadcast, but the local
			// delete has already happened.
			if (accts.length > 0) {
			    /*
			     * Note: We use blockingGetAuthToken()
			     * because it’s safe to use on this background thread.
			     * This lets us keep the code linear
			     */
			    try {	
					if(DEBUG) Log.d(TAG, "about to get token");
					// Only the first account is used, and a null token is passed on unchanged.
					authtoken = am.blockingGetAuthToken(accts[0], "com.zalbebex.token", true);
					if(DEBUG) Log.d(TAG, "finished, getting token");
				} catch (OperationCanceledException e) {
					// Token failures stop the service without a broadcast, after the local delete.
					Log.e(TAG, "Error getting token: " + e.toString());
					e.printStackTrace();
					service.stopSelf();
					return;
				} catch (AuthenticatorException e) {
					Log.e(TAG, "Error getting token: " + e.toString());
					e.printStackTrace();
					service.stopSelf();
					return;
				} catch (IOException e) {
					Log.e(TAG, "Error getting token: " + e.toString());
					e.printStackTrace();
					service.stopSelf();
					return;
				}
				
			    if(DEBUG) Log.d(TAG, "get authtoken: " + (authtoken != null ? "ok" : "none"));
			    
			    // Broadcast an Intent indicating the result of the request
				Intent i = new Intent("RemoveFromBoxDone");

				// remove from recipe box on the server
				boolean success = NetworkUtilities.removeFromRecipeBox(recipe_id, uuid, authtoken);
				if(success) {
					// mark success
					i.putExtra("success", true);
				}
				else {
					// mark fail
					i.putExtra("success", false);
				}
				i.putExtra("recipe_id", recipe_id);
				
				sendBroadcast(i);
			}
			else {
				// account doesn't exist
				Log.e(TAG, "Account doesn't exist");
			}
			
			// Terminate the service
			service.stopSelf();
		}
	}
}
