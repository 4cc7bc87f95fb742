/*
 * Emails a recipe in the background. onStartCommand reads the recipe id and uuid from the start
 * Intent and hands them to an EmailRecipe runnable on a new thread, which keeps the blocking
 * account and network calls off the main thread. The runnable gets an auth token for the first
 * account of the app's account type, calls NetworkUtilities.sendEmail, broadcasts an "EmailDone"
 * Intent with the outcome and recipe id, then stops the service. If getting the token throws, the
 * service stops without any broadcast.
 */
package com.zalbebex.android.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.zalbebex.android.NetworkUtilities;

import java.io.IOException;

public class EmailService extends Service {

	private static final String TAG = "EmailService";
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
		// getInt returns 0 when the extra is absent, so a missing id reaches the runnable as 0.
		int recipe_id = extras.getInt("recipe_id");
		String uuid = extras.getString("uuid");
		
		Thread thread = new Thread(new EmailRecipe(recipe_id, EmailService.this, uuid));
		thread.start();

		// With START_NOT_STICKY the system does not recreate the service after killing it, so a
		// request cut short that way is not retried.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent i) {
		Log.d(TAG, "onBind");
		return null;
	}
	
	/** 
	 * Background task to email a recipe
	 */
	private class EmailRecipe implements Runnable {

		/**
		 * Stays null when no account of the type exists; sendEmail is then still called with the
		 * null token.
		 */
		String authToken = null;
		AccountManager am;
		int recipe_id;
		Service service;
		String uuid;

		public EmailRecipe(int the_id, Service s, String the_uuid) {
			service = s;
			uuid = the_uuid;
			recipe_id = the_id;
		}

		public void run() {
			Log.d(TAG, "run: email recipe - " + recipe_id);
			
			am = AccountManager.get(service);
			
			Account[] accts = am.getAccountsByType("com.zalbebex");
			if (accts.length > 0) {
			    /*
			     * Note: We use blockingGetAuthToken()
			     * because it’s safe to use on this background thread.
			     * This lets us keep the code linear
			     */
			    try {	
					if(DEBUG) Log.d(TAG, "about to get token");
					// Blocks this worker thread until the authenticator answers; with the final
					// true, if the user must act first a notification is posted and null comes
					// back, which the log below reports as "none".
					authToken = am.blockingGetAuthToken(accts[0], "com.zalbebex.token", true);
					if(DEBUG) Log.d(TAG, "finished, getting token");
				} catch (OperationCanceledException e) {
					Log.e(TAG, "Error getting token: " + e.toString());
					e.printStackTrace();
					// A token failure ends the job here, before the Intent is built, so receivers
					// of "EmailDone" never hear about this request.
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
			    if(DEBUG) Log.d(TAG, "get authtoken: " + (authToken != null ? "ok" : "none"));
			}
			else {
				// account doesn't exist
				Log.e(TAG, "Account doesn't exist");
			}
			
			// Broadcast an Intent indicating the result of the request
			Intent i = new Intent("EmailDone");
			// Limits delivery to receivers inside this app's own package.
			i.setPackage(getPackageName());

			// Send email 
			boolean success = NetworkUtilities.sendEmail(recipe_id, uuid, authToken);
			if(success) {
				// mark success
				i.putExtra("success", true);
			}
			else {
				// mark fail
				i.putExtra("success", false);
				i.putExtra("token", authToken);
			}
			i.putExtra("recipe_id", recipe_id);
			// Receivers read "success" and "recipe_id" to match the reply to the recipe they asked
			// about.
			sendBroadcast(i);
			
			// Terminate the service
			service.stopSelf();
		}
	}
}
