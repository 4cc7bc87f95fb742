package com.zalbebex.android.service;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.zalbebex.android.DbHelper;
import com.zalbebex.android.RLApplication;

import java.net.URL;

public class RecipeCacheService extends Service {

	private static final String TAG = "RecipeCacheService";
	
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
		
		// No uuid is read from the intent; the fetch takes it from the application.
		Thread thread = new Thread(new fetchRecipe(recipe_id, RecipeCacheService.this));
		thread.start();

		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent i) {
		Log.d(TAG, "onBind");
		return null;
	}
	
	/** 
	 * Background task to cache a recipe
	 */
	private class fetchRecipe implements Runnable {
		int recipe_id;
		Service service;
		URL url;
		
		public fetchRecipe(int rid, Service s) {
			recipe_id = rid;
			service = s;
		}
		
		public void run() {	
			String result;
			
			RLApplication RLApp = (RLApplication) getApplication();
			
			// open db for this service
			DbHelper dbHelper = new DbHelper(RLApp.getApplicationContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			// first check if recipe is already in cache
			try {
				Log.d(TAG,"check if recipe is already cached");
				// A cached recipe skips the network fetch but still opens the viewer below.
				if(dbHelper.recipeInCache(db, recipe_id)) {
					Log.d(TAG,"already in cache");
					// Null in result means success. A non-null value is an error message to log,
					// and no viewer is opened.
					result = null; // successful exit
				}
				else {
					// fetch the recipe and store it in the cache
					result = dbHelper.fetchRecipe(db, recipe_id, RLApp.getUuid());
					Log.d(TAG,"finish fetchRecipe");
				}
				
				if(result != null) {
					// log error message
					Log.e(TAG, result);
				}
				else {
					Log.d(TAG, "fetch ok, display recipe using intent");

					// Issue intent to view recipe
					Intent i = new Intent("com.zalbebex.android.activity.RecipeActivity.VIEW_RECIPE");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("recipe_id", recipe_id);
					// Required because startActivity is called on the application context, not on
					// an activity.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					RLApp.startActivity(i);			
				}
			}
			finally {
				// Runs even if the fetch throws, so the database is closed and the service
				// stopped. The exception still propagates on this thread.
				Log.d(TAG, "finally, close db");

				// Close connection to DB
				db.close();
				
				// Terminate the service
				if(service != null)
					service.stopSelf();
			}			
		}
	}

}
