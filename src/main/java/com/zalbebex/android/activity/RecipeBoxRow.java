package com.zalbebex.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbebex.android.ImageQueue;
import com.zalbebex.android.ImageRef;
import com.zalbebex.android.NetworkUtilities;
import com.zalbebex.android.R;
import com.zalbebex.android.RLApplication;
import com.zalbebex.android.service.RecipeCacheService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

/**
 * Binds recipe box rows and loads their thumbnails on a single background thread, using files in
 * the app cache directory named from the photo URL.
 */
public class RecipeBoxRow extends SimpleCursorAdapter  {

	private static final String TAG = "RL RecipeBoxRow";
	private static final Boolean DEBUG = false;

	private int layout;
	public RecipeBoxActivity context;
	private ImageQueue imageQueue;	
	final Object synchLock = new Object();	
	/**
	 * The thread is created with the adapter but only started when the first image is queued.
	 * RecipeBoxActivity interrupts it when it drops the adapter.
	 */
	public Thread imageLoaderThread = new Thread(new ImageQueueManager());
		
	public RecipeBoxRow(Context context, int layout, Cursor c, 
		String[] from, int[] to) { 
		super(context, layout, c, from, to);
		if (DEBUG) Log.d(TAG, "constructor");
		this.context = (RecipeBoxActivity) context;
		this.layout = layout;	
		// One step below normal priority, so image loading gives way to the UI thread.
		imageLoaderThread.setPriority(Thread.NORM_PRIORITY-1);	
	}
	
    @Override
    public void bindView(View v, Context context, Cursor c) {
		if (DEBUG) Log.d(TAG, "bindView");
		// The holder and its column indices are set up once in newView, so each bind skips the
		// column lookups.
		ViewHolder holder = (ViewHolder) v.getTag();
		String title = c.getString(holder.titleCol);
		String description = c.getString(holder.descriptionCol);
		Float rating = null;
		// Rating is stored as text; it stays null when the column is null.
		if (c.getString(holder.ratingCol) != null) {
			rating = new Float(c.getString(holder.ratingCol));
		}
		holder.recipe_id = c.getInt(holder.recipeIdCol);
		if (DEBUG) Log.d(TAG, "Setting holder.recipe_id="+holder.recipe_id);	
		int photo_id = c.getInt(holder.photoIdCol);
		// The thumbnail view remembers the photo it is bound to, so a late download for a
		// recycled row is not shown.
		holder.imageThumb.setTag(photo_id);
		if (DEBUG) Log.d(TAG, title);
		if (holder.ratingBar != null) {
			holder.ratingBar.setRating(rating != null ? rating : 0);
		}
		if (holder.textDescription != null) {
			holder.textDescription.setText(description);
		}

		// Row record is created before sync, indicate it has a pending sync
		if (title ==null || title.length()<1) {
			title = context.getString(R.string.titlePendingSync);
			holder.textDescription.setText(context.getString(R.string.hintPendingSync));
		}
		if (holder.textName != null) {
			holder.textName.setText(title);
		}
			
		// The size 100 and the hashCode file name must match getBitmap, or a cached thumbnail
		// would never be found here. A negative hash gives a name starting with "-".
		String url = NetworkUtilities.getPhotoURL(photo_id, 100);			
		String filename = String.valueOf(url.hashCode());
		File file = new File(this.context.RLApp.cacheDir, filename);
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap != null ) {
			if (DEBUG) Log.d(TAG, "bindView: cache hit!");
			holder.progressBar.setVisibility(View.GONE);			
			holder.imageThumb.setImageBitmap(bitmap);
		}
		else if (photo_id > 0) {
			// queue it
			if (DEBUG) Log.d(TAG, "Queue thumbnail");
			holder.imageThumb.setImageResource(R.drawable.thumb_blank);
			holder.progressBar.setVisibility(View.VISIBLE);
			queueImage(photo_id, holder.imageThumb, holder.progressBar);				
		}
		else {	
			holder.progressBar.setVisibility(View.GONE);
			holder.imageThumb.setImageResource(R.drawable.thumb_meal);
			if (DEBUG) Log.d(TAG, "No photo available");
		}
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The holder is read from the tag at click time, so a recycled row starts the
				// service for the recipe it currently shows.
				ViewHolder holder = (ViewHolder) v.getTag();
				if (DEBUG) Log.d(TAG, "Clicked on: "+holder.recipe_id+" Starting thread to fetch the recipe");
				holder.progressBar.setVisibility(View.VISIBLE);
				Intent service = new Intent(v.getContext(), RecipeCacheService.class);
				service.putExtra("recipe_id", holder.recipe_id);		
				if (DEBUG) Log.d(TAG, "Starting service to fetch and display the recipe");
				v.getContext().startService(service);
				
			}
		});
    } 
    
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {					
		if (DEBUG) Log.d(TAG, "newView");	
		// The adapter's cursor is already at the row being created, so its values are shown right
		// away.
		Cursor c = getCursor();
		final LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(layout, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.textName = (TextView) v.findViewById(R.id.textTitle);
		holder.textDescription = (TextView) v.findViewById(R.id.textDescription);		
		holder.ratingBar = (RatingBar) v.findViewById(R.id.ratingRecipe);		
		holder.imageThumb = (ImageView) v.findViewById(R.id.imageRecipeThumb);
		holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		// getColumnIndex returns -1 for a missing column.
		holder.titleCol = c.getColumnIndex("title");
		holder.descriptionCol = c.getColumnIndex("description");
		holder.ratingCol = c.getColumnIndex("rating");
		holder.photoIdCol = c.getColumnIndex("photo_id");
		holder.recipeIdCol = c.getColumnIndex("recipe_id");
		
		String title = c.getString(holder.titleCol);
		String description = c.getString(holder.descriptionCol);
		Float rating = null;
		if (c.getString(holder.ratingCol) != null) {
			rating = new Float(c.getString(holder.ratingCol));
		}
		holder.recipe_id = c.getInt(holder.recipeIdCol);
		if (DEBUG) Log.d(TAG, "Setting holder.recipe_id="+holder.recipe_id);	
		v.setTag(holder);		
		if (holder.textName != null) {
			holder.textName.setText(title);
		}
		if (holder.textDescription != null) {
			holder.textDescription.setText(description);
		}
		if (holder.ratingBar != null && rating != null) {
			holder.ratingBar.setRating(rating);
		}
		return v;		
	}
	
	/*
	 * Holds pointers to the Views in the user interface
	 */
	static class ViewHolder {
		int recipe_id;
		TextView textName;
		TextView textDescription;
		int position;
		RatingBar ratingBar;
		int titleCol;
		int descriptionCol;
		int ratingCol;
		int photoIdCol;
		int recipeIdCol;
		ImageView imageThumb;
		ProgressBar progressBar;
	}

	/*
	 * Gets the view associated with the data at the position requested.
	 * @see android.widget.CursorAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 * @param position The position of the item in the list.
	 * @param convertView The recycled view
	 * @param parent The parent ViewGroup
	 * @return the view that is associated with the position of the item.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (DEBUG) Log.d(TAG, "getView - position: "+Integer.toString(position));
		return super.getView(position, convertView, parent);
	}	

	// Queues images to be loaded - see the ImageQueueManager class below
	private void queueImage(Integer photoId, ImageView v, ProgressBar progress) {
		
		// Initialize imageQueue
		if (imageQueue == null) 
			imageQueue = new ImageQueue();
			
		imageQueue.clean(v);
		
		ImageRef item = new ImageRef(photoId, 100, v, progress);
		// The push and notifyAll happen under the lock the loader waits on, so a waiting loader
		// thread wakes up for the new request.
		synchronized (synchLock) {
			imageQueue.imageRefs.push(item);
			synchLock.notifyAll();
		}

		// A Thread can be started only once, so it is started only while still NEW; after that it
		// keeps serving the queue.
		if (imageLoaderThread.getState() == Thread.State.NEW) {
			if (DEBUG) Log.d(TAG, "Starting imageLoaderThread");
			imageLoaderThread.start();
		}				
	}	
	
	//  Get a thumbnail image asyncronously
	private class ImageQueueManager implements Runnable {

		
		private Bitmap getBitmap(String url) 
		{
			if (DEBUG) Log.d(TAG,"getFile: "+url);

            String filename= String.valueOf(url.hashCode());

            File file = new File(context.RLApp.cacheDir, filename);

            // The cache is checked first; only a file that fails to decode leads to a download.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null) {
            	if (DEBUG) Log.d(TAG,"cache hit!");
            	return bitmap;
            }
            //Otherwise cachedFile is a new file, and we must download
            //it from the server.
            try {      
		        if (DEBUG) Log.d(TAG,"downloading file");
		        bitmap = BitmapFactory.decodeStream(new URL(url).openConnection().getInputStream());
		        // A failed download is retried exactly once. Only a decoded bitmap is written to
		        // the cache, and any exception makes the result null.
		        if (bitmap != null) 
		        	writeFile(bitmap, file);
		        else {
			        Log.w(TAG, "Error after BitmapFactory.decodeStream...");
			        Log.w(TAG, url);
			        Log.w(TAG, "Retrying download");
			        // Retry - just once.
			        bitmap = BitmapFactory.decodeStream(new URL(url).openConnection().getInputStream());
			        if (bitmap != null) {
			        	Log.d(TAG, "Success on retry!");
		        		writeFile(bitmap, file);
			        } else {
			        	Log.w(TAG, "Retry download failed again");			        	
			        }
		        }
     		}
    		catch (Exception ex) { 
    			Log.e(TAG, "Error downloading: "+url);
    			Log.e(TAG, "Reason: "+ex.toString());
    			ex.printStackTrace();
    			bitmap = null;
    		}
    		
    		return bitmap;
		}
		
        private void writeFile(Bitmap bmp, File file) {
        	if (DEBUG) Log.d(TAG, "writeFile: "+ file.getPath());
        	FileOutputStream out = null;
        	// Written beside the thumbnail and renamed onto it, so a row never decodes a
        	// half-written file.
        	File tmp = new File(file.getPath() + "." + Thread.currentThread().getId());
        	try {
        		out = new FileOutputStream(tmp);
        		// PNG is lossless, so the quality value 80 is ignored.
        		bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
        		out.close();
        		tmp.renameTo(file);
        	} catch (Exception e) {
        		Log.e(TAG, "Error saving file: "+ file.getPath());
        		Log.e(TAG, e.toString());
        		e.printStackTrace();
        	} finally {
        		try {
        			// The stream is closed in every case, and a failure while closing is ignored.
        			if ( out != null ) out.close();
        			tmp.delete();
        		} catch ( Exception ex) {}
        	}
        }		
		
		public void run() {
			try {
				while (true) {
					// Empty queue check, under the lock so an image queued just before the wait is
					// not missed
					synchronized (synchLock) {
						if (imageQueue.imageRefs.size() == 0) {
							synchLock.wait();
						}
					}
					// Loop through the queue
					if (imageQueue.imageRefs.size() != 0) {
						// Pop the front request
						ImageRef imageToLoad;
						synchronized (synchLock) {
							imageToLoad = imageQueue.imageRefs.pop();
						}
						if (DEBUG) Log.d(TAG, imageQueue.imageRefs.size()+" images to process in the queue");
						
						// Get the bitmap - from cache or server

						String photo_url = NetworkUtilities.getPhotoURL(imageToLoad.photo_id, 100);
						Bitmap bmp = getBitmap(photo_url);
						
						if (bmp != null) {
							// Display the bitmap
							BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp,
								imageToLoad.imageView, imageToLoad.progressBar, imageToLoad.photo_id);
							// Views may be changed only on the UI thread, so the bitmap is posted
							// through the activity that owns the ImageView.
							Activity a = (Activity)imageToLoad.imageView.getContext();
							a.runOnUiThread(bmpDisplayer);
						} else {
							Log.e(TAG,"Null bmp: "+photo_url);
						}
					}

					// Check for thread interruption
					if (Thread.interrupted()) {break;}
				}
			} catch (InterruptedException e) {
				// Interrupted while waiting, stop loading
			}
		}
	}	

	/*
	 *  See ImageQueueManager. Displays an image in the ImageView.
	 */
	private class BitmapDisplayer implements Runnable {
		Bitmap bitmap;		
		ImageView imageView;
		ProgressBar progressBar;		
		Integer photo_id;
		public BitmapDisplayer(Bitmap b, ImageView i, ProgressBar p, Integer id) {
			bitmap = b;
			imageView = i;
			progressBar = p;
			photo_id = id;
		}
		public void run() {
		 // When the bitmap is present, the spinner is hidden and the thumbnail shown together,
		 // unless the row has since been bound to another photo.
		 if (bitmap != null && photo_id.equals(imageView.getTag())) {
			if (DEBUG) Log.d(TAG, "Make the bitmap visible");
			progressBar.setVisibility(View.GONE);
			imageView.setImageBitmap(bitmap);		 
		 }
		}
	}	
	
	private class fetchRecipe implements Runnable {
		URL url;
		int recipe_id;
		
		public fetchRecipe(int rid) {
			recipe_id = rid;		
		}
		public void run() {

			SQLiteDatabase db = 
				context.dbHelper.getWritableDatabase();			
			if (DEBUG) Log.d(TAG, "run fetchRecipe");
			RLApplication app = (RLApplication) 
				context.getApplicationContext();	
			String result = 
				context.dbHelper.fetchRecipe(db, recipe_id, app.getUuid());
			if (DEBUG) Log.d(TAG, "finish fetchRecipe");
			// The writable database is closed before the result is handled.
			db.close();
			// A non-null result from fetchRecipe is an error message; null means the recipe was
			// stored and can be opened.
			if (result != null ) {
				Log.e(TAG,result);
				Toast.makeText(context, R.string.errorFetchRecipe, 
						Toast.LENGTH_LONG).show();					
			} else { 
				Intent intent = new Intent("com.zalbebex.android.VIEW_RECIPE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("recipe_id", recipe_id);
				context.startActivity(intent);	
			}			
			Log.d(TAG,"Finished fetchRecipe URL: "+url);
		}
	}	
}
