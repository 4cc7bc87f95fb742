/*
 * Fetches one high-resolution photo into a disk cache on a background thread and reports the
 * outcome with a "Photo_HiReady" broadcast. onStartCommand reads the directory, photo id, uuid and
 * base URL from the intent extras and hands them to a DownloadPhoto runnable on a new thread. The
 * runnable derives a cache filename and broadcasts it at once if that file decodes. Otherwise it
 * asks NetworkUtilities for the photo's MD5, downloads the image named by it, saves it as PNG and
 * broadcasts the path. Each branch of run ends with stopSelf on the service.
 */
package com.zalbebex.android.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.zalbebex.android.NetworkUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;

public class RecipeHiResPhotoService extends Service {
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
		String uuid = extras.getString("uuid");
		String base_url = extras.getString("base_url");
		
		if (DEBUG) Log.d(TAG, "dir: " + dir);
		if (DEBUG) Log.d(TAG, "photo_id: " + photo_id);
		
		// onStartCommand runs on the main thread, so the network and disk work go to a new thread;
		// each start gets its own runnable and thread.
		Runnable r = new DownloadPhoto(base_url, dir, photo_id, this, uuid);
		Thread thread = new Thread(r);
		thread.start();

        // If the process is killed, the system does not restart the service to redeliver this
        // request.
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
		String filename;
		String uuid;
		String base_url;
		String url;
		Service service;
		
		public DownloadPhoto(String the_base_url, String dir, int the_photo_id, Service s, String the_uuid){
			this.cacheDir = new File(dir);
			this.photo_id = the_photo_id;
			this.uuid = the_uuid;
			this.base_url = the_base_url;
			service = s;
		}
		
		public void run(){
			if (DEBUG) Log.d(TAG, "run: downloadPhoto");
			
			String filename_for_hash = cacheDir.getPath() + "/" + photo_id;
			if (DEBUG) Log.d(TAG, "filename_for_hash: " + filename_for_hash);
			// The cache name is the int hashCode of dir + "/" + photo_id, placed back in dir; for
			// dir "/c" and id 7 the string "/c/7" is hashed and the file becomes "/c/<hash>". The
			// hash may be negative, giving a leading minus sign. getBitmap writes to
			// this.filename, so this must be set first.
			this.filename = cacheDir.getPath() + "/" + filename_for_hash.hashCode();
			if (DEBUG) Log.d(TAG, "filename: " + filename);
			
			// A full decode is the cache test: any file that decodes counts as a hit, and a
			// missing or undecodable file falls through to a download.
			Bitmap bmp = BitmapFactory.decodeFile(this.filename);
			if (bmp != null) {
				if (DEBUG) Log.d(TAG, "cache hit!");
				// The bitmap was only a probe, so its pixels are released before the path is
				// broadcast.
				bmp.recycle();
				System.gc();
                Intent intent = new Intent("Photo_HiReady");
        		intent.putExtra("success", true);
                intent.putExtra("filename", this.filename);
    			sendBroadcast(intent);
    			service.stopSelf();
			} else {
				// fetch the photo's MD5, which names the remote file
				String md5;
				try {
					md5 = NetworkUtilities.fetchPhotoMD5(photo_id, uuid);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					sendError(e.toString());
					service.stopSelf();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					sendError(e.toString());
					service.stopSelf();
					return;
				}
				if (DEBUG) Log.d(TAG, "MD5: " + md5);
				
				// The remote name comes from the MD5: base_url B and md5 M give B/xl_M.jpg.
				String url = base_url + "/xl_" + md5 + ".jpg";
				if (DEBUG) Log.d(TAG, "URL: " + url);
				// On success getBitmap returns this.filename, so a download and a cache hit
				// broadcast the same path.
				String result = getBitmap(url);
				if (result != null) {
					if (DEBUG) Log.d(TAG, "resulting filename: " + result);
	                Intent intent = new Intent("Photo_HiReady");
	        		intent.putExtra("success", true);
	                intent.putExtra("filename", result);
	    			sendBroadcast(intent);
				} else {
					// handle error (could not download image)
					String msg = "Could not download image";
					Log.e(TAG, msg);
					sendError(msg);
				}
    			service.stopSelf();
			}
		}
		
		/**
		 * Failures use the same action as success, with success=false and a msg extra, so one
		 * receiver handles both.
		 */
		private void sendError(String msg) {
            Intent intent = new Intent("Photo_HiReady");
    		intent.putExtra("success", false);
    		intent.putExtra("msg", msg);
			sendBroadcast(intent);
		}
		
		
		/**
		 * Returns the cache path, or null when nothing could be decoded; after an exception an
		 * error broadcast has already been sent.
		 */
		private String getBitmap(String url) {
			if (DEBUG) Log.d(TAG, "getFile: " + url);
			File f = new File(this.filename);

			try {
	            // Download the file to our hashed filename
				if (DEBUG) Log.d(TAG, "downloading file");
                // The image is decoded straight from the connection stream; only the decoded
                // bitmap is kept and re-encoded, not the downloaded bytes.
                Bitmap bmp = BitmapFactory.decodeStream(
                	new URL(url).openConnection().getInputStream()
                );
				// A null decode without an exception gets exactly one retry; a thrown exception
				// gets none.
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
				String msg = "Error downloading: " + url + "\nReason: " + ex.toString();
				Log.e(TAG, msg);
				sendError(msg);
				ex.printStackTrace();
				return null;
			}
			return f.toString();
		}

		
		/**
		 * Always saves as PNG; PNG is lossless, so the quality value 80 has no effect. Errors are
		 * only logged, and nothing is returned to the caller.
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
		        // The stream is closed on every path that opened it; an error while closing is
		        // ignored.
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

} // end RecipeHiResPhotoService
