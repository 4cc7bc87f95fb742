/*
 * Holds the state shared by the app's activities: the last search query, its type, the result
 * count reported by the server, the page reached, the cache directories, the preferences and a
 * device identifier. onCreate fills all of this once per process. It puts the cache folders on
 * external storage when that is mounted, and otherwise under the app's own cache directory,
 * creating any that are missing. Other classes read and write the public fields directly, as the
 * recipe list does for paging.
 */
package com.zalbebex.android;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;

public class RLApplication extends Application {
	
	private static final String TAG = RLApplication.class.getSimpleName();
	
	//A private shared preferences variable.
	private SharedPreferences prefs;

	public String lastSearchQ = null;
	public int lastSearchType = 0;

	/**
	 * Total number of matches the server reported for the last search; the recipe list stops
	 * asking for more pages once it holds this many rows.
	 */
	public int last_search_count;
	
	/**
	 * Starts at 1; a next-page request asks for currentPage+1, and the recipe list only advances
	 * this after that request succeeds.
	 */
	public int currentPage=1;
	
	public File cacheDir;
	public File cachePhotoDir;
	public File cachePhotoHiResDir;
	public File cacheTmp;
	public File cacheUserPhotoDir;
	
    private String uuid;

	public String getUuid() {
		return uuid;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// On the internal fallback, cacheDir is the cache directory itself, so thumbnails sit at
		// its root beside the photo, user photo and tmp subfolders.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  {
			File sdDir = Environment.getExternalStorageDirectory();
			cacheDir = new File(sdDir,"data/cookbook.example/thumbnails");
			cachePhotoDir = new File(sdDir,"data/cookbook.example/photos");
			cachePhotoHiResDir = new File(sdDir,"data/cookbook.example/photos_hi");		
			cacheUserPhotoDir = new File(sdDir,"data/cookbook.example/user_photos");		
			cacheTmp = new File(sdDir,"data/cookbook.example/tmp");
		} else {
			cacheDir = getCacheDir();
			cachePhotoDir = new File(getCacheDir(),"photos");
			cacheUserPhotoDir = new File(getCacheDir(),"user_photos");			
			cachePhotoHiResDir = new File(getCacheDir(),"photos_hi");
			cacheTmp = new File(getCacheDir(),"tmp");
		}

		// Each folder is created with its parents if it is absent, so code that later writes into
		// them does not have to check.
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		if (!cachePhotoDir.exists())
			cachePhotoDir.mkdirs();
		if (!cachePhotoHiResDir.exists())
			cachePhotoHiResDir.mkdirs();
		if (!cacheUserPhotoDir.exists()) 
			cacheUserPhotoDir.mkdirs();
		if (!cacheTmp.exists())
			cacheTmp.mkdirs();	

        // Read once at start-up; getUuid returns this stored value.
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        uuid = tm.getDeviceId();
        
        Log.d(TAG,"UUID: "+uuid);		
 	}

	
	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.d(TAG,"onTerminated");
	}
    
    public SharedPreferences getPrefs() {
		return prefs;
	}
    
    /**
     * Appends the decimal id to a fixed recipe path, for example 42 ends the address with
     * "/recipe/42".
     */
    public String getRecipeURL(int recipe_id) {
    	return "http://android.cookbook.example/android/recipe/"+Integer.toString(recipe_id);
    }
	
	/**
	 * Looks up this package's versionName; if the lookup throws, the result stays "unknown".
	 */
	public String getVersion() {
		String version="unknown";
		try { 
			  PackageInfo pInfo = getPackageManager().getPackageInfo(getApplicationInfo().packageName,0);
			 
			    //get the app version Name for display
			    version = pInfo.versionName;
			   } catch(PackageManager.NameNotFoundException e) {
			    Log.wtf(TAG, "Can't find version code?");
			}
		return version;
	}
	
}
