/*
 * Fetches one medium-width photo into a disk cache on a background thread and announces it with a
 * "Photo_Ready" broadcast carrying the cached file's path. onStartCommand reads the cache
 * directory and photo id from the extras and starts a DownloadPhoto runnable on a new thread. The
 * runnable gets the file name and the URL from NetworkUtilities at Constants.PHOTO_MEDIUM_WIDTH
 * and reuses the file if it decodes. Otherwise it downloads the photo, retries once on a null
 * decode, saves it as PNG and then stops the service.
 */
package com.zalbebex.android.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.zalbebex.android.Constants;
import com.zalbebex.android.NetworkUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

public class RecipePhotoService extends Service {
	private static final String TAG = "RecipePhotoService";
	private static final boolean DEBUG = true;



    /** Called when the service is being created. */
	@Override
    public void onCreate() {
		if (DEBUG) Log.d(TAG, "onCreate");
		super.onCreate();
	}

    /** The service is starting, due to a call to startService() */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (DEBUG) Log.d(TAG, "onStartCommand");
		
		// startup args
		Bundle extras = intent.getExtras();
		String dir = extras.getString("dir");
		// getInt yields 0 when the photo_id extra is absent.
		int photo_id = extras.getInt("photo_id");
		
		if (DEBUG) Log.d(TAG, "dir: " + dir);
		if (DEBUG) Log.d(TAG, "photo_id: " + Integer.toString(photo_id));
		
		Runnable r = new DownloadPhoto(dir, photo_id, this);
		Thread thread = new Thread(r);
		thread.start();

        // Each start spawns its own thread, and the system does not restart the service after a
        // kill.
        return START_NOT_STICKY;
	}

	/** A client is binding to the service with bindService() */
	@Override
    public IBinder onBind(Intent intent) {
		if (DEBUG) Log.d(TAG, "onBind");
		return null;
	}

	/** Called when The service is no longer used and is being destroyed */
	@Override
    public void onDestroy() {
		if (DEBUG) Log.d(TAG, "onDestroy");
		super.onDestroy();
	}  
	

	private class DownloadPhoto implements Runnable {
		File cacheDir;
		int photo_id;
		/**
		 * Kept as a field so the catch block in getBitmap can log it; it is still null if the
		 * exception comes before it is assigned.
		 */
		String url;
		Service service;
		
		public DownloadPhoto(String dir, int the_photo_id, Service s){
			this.cacheDir = new File(dir);
			this.photo_id = the_photo_id;
			service = s;
		}
		
		public void run(){
			if (DEBUG) Log.d(TAG, "run: downloadPhoto");
			// getBitmap returns the cached path or null; run broadcasts in both cases and then
			// stops the service.
			String bmp = getBitmap();
            Intent intent = new Intent("Photo_Ready");
            // The filename extra is null when the download failed, so receivers must check it
            // before decoding.
            intent.putExtra("filename", bmp);
			sendBroadcast(intent);
			service.stopSelf();
		}
		
		private String getBitmap() {
			if (DEBUG) Log.d(TAG, "getBitmap");
			// get the hashed filename
			String filename = NetworkUtilities.getPhotoHash(this.photo_id, Constants.PHOTO_MEDIUM_WIDTH);

			// The cache test and the write use the same hashed name, so a later start for the same
			// photo and width finds the saved file.
			File f = new File(cacheDir, filename);
			
			// Decoding the whole file tests both that it exists and that it is readable; an
			// undecodable file is downloaded again and overwritten.
			Bitmap bmp = BitmapFactory.decodeFile(f.getPath());
			if (bmp != null) {
				if (DEBUG) Log.d(TAG, "cache hit!");
				return f.toString();
			} else {
				try {
		            // Download the file to our hashed filename
					if (DEBUG) Log.d(TAG, "downloading file");
					url = NetworkUtilities.getPhotoURL(this.photo_id, Constants.PHOTO_MEDIUM_WIDTH);
	                bmp = BitmapFactory.decodeStream(
	                	new URL(url).openConnection().getInputStream()
	                );
					// A null decode with no exception is retried exactly once; an exception ends
					// the attempt.
					if (bmp == null) {
						Log.w(TAG, "Error after BitmapFactory.decodeStream...");
						Log.w(TAG, url);
						
						// try one more time to download
						Log.w(TAG, "Retrying download");
						bmp = BitmapFactory.decodeStream(
			                	new URL(url).openConnection().getInputStream()
			                );
						if (bmp != null) {
							if (DEBUG) Log.d(TAG, "Success on retry!");
							writeFile(bmp, f);
						} else {
							Log.w(TAG, "Retry download failed again");
							return null;
						}
					} else {
						writeFile(bmp, f);
					}
				} catch (Exception ex){
					// report error
					Log.e(TAG, "Error downloading: " + url);
					Log.e(TAG, "Reason: " + ex.toString());
					ex.printStackTrace();
					return null;
				}
				return f.toString();
			}
		}

		
		/**
		 * Compresses to PNG, which is lossless, so the quality value 80 has no effect. The stream
		 * is closed in finally, and close errors are swallowed.
		 */
		private void writeFile(Bitmap bmp, File f) {
			if (DEBUG) Log.d(TAG, "writeFile: " + f.getPath());
			FileOutputStream fOut = null;
		    try {
		        fOut = new FileOutputStream(f);
		        bmp.compress(Bitmap.CompressFormat.PNG, 80, fOut);
		    } catch (Exception ex) {
		    	Log.e(TAG, "Error saving file: " + f.getPath());
		    	Log.e(TAG, ex.toString());
		    	ex.printStackTrace();
		        return;
		    } finally {
		        if (fOut != null) {
		            try {
		                fOut.close();
		            } catch (Exception ex) {
		                return;
		            }
		        }
		    }			
		}
				
	} // end DownloadPhoto	

} // end RecipePhotoService
