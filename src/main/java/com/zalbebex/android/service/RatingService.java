/*
 * Posts a recipe rating in the background. onStartCommand reads the recipe id, uuid and rating
 * from the start Intent and passes them to a RateRecipe runnable on a new thread, so the blocking
 * token fetch and network call stay off the main thread. The runnable takes an auth token for the
 * first account of the app's type, calls NetworkUtilities.submitRating, broadcasts "RatingDone"
 * with the outcome and recipe id, then stops the service. A failure while getting the token stops
 * the service with no broadcast.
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

public class RatingService extends Service {

	private static final String TAG = "RatingService";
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
		int recipe_id = extras.getInt("recipe_id");
		String uuid = extras.getString("uuid");
		// getFloat returns 0.0 when "rating" is missing, and that value is submitted as the
		// rating.
		float rating = extras.getFloat("rating");
		
		Log.d(TAG, "recipe rating: " + recipe_id);
		Thread thread = new Thread(new RateRecipe(recipe_id, rating, RatingService.this, uuid));
		thread.start();

		// START_NOT_STICKY keeps the system from restarting the service after a kill, so a rating
		// lost that way is not resent.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent i) {
		Log.d(TAG, "onBind");
		return null;
	}
	
	/** 
	 * Background task to post a rating
	 */
	private class RateRecipe implements Runnable {

		/**
		 * Left null when no account exists; submitRating is still called with it.
		 */
		String authToken = null;
		AccountManager am;
		int recipe_id;
		float rating;
		Service service;
		String uuid;

		public RateRecipe(int the_id, float the_rating, Service s, String the_uuid) {
			service = s;
			rating = the_rating;
			uuid = the_uuid;
			recipe_id = the_id;
		}

		public void run() {
			Log.d(TAG, "run: submit rating - " + recipe_id);
			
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
					// Blocks until a token arrives; with the final true, an authenticator that
					// needs the user posts a notification and null is returned instead.
					authToken = am.blockingGetAuthToken(accts[0], "com.zalbebex.token", true);
					if(DEBUG) Log.d(TAG, "finished, getting token");
				} catch (OperationCanceledException e) {
					Log.e(TAG, "Error getting token: " + e.toString());
					e.printStackTrace();
					service.stopSelf();
					// Returning here skips the broadcast, so a waiting receiver gets no
					// "RatingDone" for this request.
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
			Intent i = new Intent("RatingDone");

			// submit rating
			boolean success = NetworkUtilities.submitRating(recipe_id, rating, uuid, authToken);
			if(success) {
				// mark success
				i.putExtra("success", true);
			}
			else {
				// mark fail
				i.putExtra("success", false);
			}
			// Carrying the recipe id lets a receiver tie the result to the recipe it rated.
			i.putExtra("recipe_id", recipe_id);
			
			sendBroadcast(i);
			
			// Terminate the service
			service.stopSelf();
		}
	}
}
