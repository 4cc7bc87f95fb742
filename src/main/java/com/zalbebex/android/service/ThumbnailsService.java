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
import com.zalbebex.android.RLApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

/**
 * Downloads a batch of thumbnails into the application's cache directory on one worker thread,
 * then broadcasts the original id list once.
 */
public class ThumbnailsService extends Service {
	private static final String TAG = "RL Thumbnails Service";
	private static final boolean DEBUG = true;
	private String rawList;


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
		// A restart after the process was killed brings no intent, so there is no batch to load.
		if (intent == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// startup args
		Bundle extras = intent.getExtras();
		// Kept in a field so the ready broadcast can echo back the exact string it received.
		this.rawList = extras.getString("photo_ids");
		// Entries must be plain integers with no spaces. parseInt runs in the loop, outside the
		// per-photo try block.
		String[] photo_ids = rawList.split(",");
		DownloadThumbnails dt = new DownloadThumbnails(photo_ids, this);
		Thread t = new Thread(dt);
		t.start();
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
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
	
	
	private class DownloadThumbnails implements Runnable {
		String[] list;
		// This batch's own copy, since a later start overwrites the service's field.
		String rawList = ThumbnailsService.this.rawList;
		Service service;
		RLApplication rlApp;
		
		public DownloadThumbnails(String[] id_list, Service s){
			this.list = id_list;
			service = s;
			// getApplication() is called on the enclosing service, so this must be constructed
			// after the service is attached, as it is in onStartCommand.
			rlApp = (RLApplication) getApplication();
		}
		
		public void run(){
			if (DEBUG) Log.d(TAG, "run: downloadThumbnails");

			// Photos are handled one after another. A failed download is logged, no file is
			// written, and the loop moves on.
			for (int i = 0; i < list.length; i++) {
				int photo_id = Integer.parseInt(list[i]);
				String filename = NetworkUtilities.getPhotoHash(photo_id, Constants.THUMBNAIL_WIDTH);
				File f = new File(rlApp.cacheDir, filename);
				String url = NetworkUtilities.getPhotoURL(photo_id, Constants.THUMBNAIL_WIDTH);

				// Decoding the cached file is the existence check. Null sends the photo to the
				// download path.
				Bitmap bmp = BitmapFactory.decodeFile(f.getPath());
				if (bmp != null) {
					if (DEBUG) Log.d(TAG, "cache hit!");
				} else {
					try {
			            // Download the file to our hashed filename
						if (DEBUG) Log.d(TAG, "downloading file");
		                bmp = BitmapFactory.decodeStream(
		                	new URL(url).openConnection().getInputStream()
		                );
						// A null result means undecodable data, not a network error. It gets
						// exactly one retry.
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
							}
						} else {
							writeFile(bmp, f);
						}
					} catch (Exception ex){
						// report error
						Log.e(TAG, "Error downloading: " + url);
						Log.e(TAG, "Reason: " + ex.toString());
						ex.printStackTrace();
					}
				}
			}
            // Sent once for the whole batch regardless of how each photo fared. Receivers must
            // check each cache file themselves.
            Intent intent = new Intent("Thumbnails_Ready");
            intent.putExtra("photo_ids", rawList);
			sendBroadcast(intent);
			service.stopSelf();
		}
		
		private void writeFile(Bitmap bmp, File f) {
			if (DEBUG) Log.d(TAG, "writeFile: " + f.getPath());
			FileOutputStream fOut = null;
			// Written beside the thumbnail and renamed onto it, so a reader never decodes a
			// half-written file.
			File tmp = new File(f.getPath() + "." + Thread.currentThread().getId());
		    try {
		        fOut = new FileOutputStream(tmp);
		        // PNG is lossless, so the 80 quality hint is ignored.
		        bmp.compress(Bitmap.CompressFormat.PNG, 80, fOut);
		        fOut.close();
		        tmp.renameTo(f);
		    } catch (Exception ex) {
		    	Log.e(TAG, "Error saving file: " + f.getPath());
		    	Log.e(TAG, ex.toString());
		    	ex.printStackTrace();
		        return;
		    } finally {
		        if (fOut != null) {
		            try {
		                fOut.close();
		                tmp.delete();
		            } catch (Exception ex) {
		                return;
		            }
		        }
		    }	
		} // end writeFile
		
	
		/**
		 * Single-photo form of the loop body. Returns the cached path, or null when the photo could
		 * not be downloaded and decoded.
		 */
		private String getBitmap(int photo_id) {
			if (DEBUG) Log.d(TAG, "getBitmap: " + Integer.toString(photo_id));
			// get the hashed filename
			String filename = NetworkUtilities.getPhotoHash(photo_id, Constants.THUMBNAIL_WIDTH);
			File f = new File(rlApp.cacheDir, filename);
			// Starts empty so the catch log has a value if getPhotoURL itself throws.
			String url = "";
			
			Bitmap bmp = BitmapFactory.decodeFile(f.getPath());
			if (bmp != null) {
				if (DEBUG) Log.d(TAG, "cache hit!");
				return f.toString();
			} else {
				try {
		            // Download the file to our hashed filename
					if (DEBUG) Log.d(TAG, "downloading file");
					url = NetworkUtilities.getPhotoURL(photo_id, Constants.THUMBNAIL_WIDTH);
	                bmp = BitmapFactory.decodeStream(
	                	new URL(url).openConnection().getInputStream()
	                );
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
		} // end getBitmap
				
	} // end DownloadThumbnails	

} // end ThumbnailsService
