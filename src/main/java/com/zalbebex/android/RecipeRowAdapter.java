/*
 * Binds recipe rows from a database cursor to list views and fills each thumbnail from a disk
 * cache or a background download. bindView sets the texts and rating, then shows the cached bitmap
 * or calls queueImage, which pushes an ImageRef onto a shared queue and wakes one worker thread.
 * That thread pops refs, fetches or downloads bitmaps, writes new ones to the cache and posts them
 * back through the row's activity. The adapter, the worker and the UI thread share the queue and
 * synchLock, and the photo id stored as each thumbnail's tag decides whether a finished download
 * may still be shown.
 */
package com.zalbebex.android;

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

import com.zalbebex.android.activity.BaseActivity;
import com.zalbebex.android.service.RecipeCacheService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

public class RecipeRowAdapter extends SimpleCursorAdapter {

	final static private String TAG = "RL RecipeRowAdapter";
	final static private Boolean DEBUG = false;

	public BaseActivity context;
	private int layout;
	private ImageQueue imageQueue;
	/**
	 * Guards the queue's push and pop and carries the wait and notify signal between queueImage
	 * and the worker.
	 */
	final Object synchLock = new Object();

	// The activity that drops the adapter interrupts this thread.
	public Thread imageLoaderThread = new Thread(new ImageQueueManager());

	/**
	 * The context must be a BaseActivity, or the cast throws ClassCastException; its
	 * RLApp.cacheDir and dbHelper are used later. The loader thread is only given a lower priority
	 * here and is started by the first queueImage call.
	 */
	public RecipeRowAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.context = (BaseActivity) context;
		this.layout = layout;
		imageLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
	}

	/**
	 * Built once per inflated row by newView and kept as the view's tag, so bindView skips view
	 * lookups and column-name searches.
	 */
	static class ViewHolder {
		TextView textName;
		TextView textDescription;
		RatingBar ratingBar;
		ImageView imageThumb;
		ProgressBar progressBar;
		int titleCol;
		int descriptionCol;
		int ratingCol;
		int photoIdCol;
		int recipeIdCol;
		int recipe_id;
	}

	public void bindView(View v, Context context, Cursor c) {
		ViewHolder holder = (ViewHolder) v.getTag();

		String title = c.getString(holder.titleCol);
		String description = c.getString(holder.descriptionCol);
		// The rating column is read as text and parsed, so it must hold a number string; null or
		// unparsable text throws here.
		Float rating = new Float(c.getString(holder.ratingCol));
		holder.recipe_id = c.getInt(holder.recipeIdCol);

		int photo_id = c.getInt(holder.photoIdCol);
		// The thumbnail view remembers the photo it is bound to, so a late download for a
		// recycled row is not shown.
		holder.imageThumb.setTag(photo_id);

		if (holder.textName != null) {
			holder.textName.setText(title);
		}

		if (holder.textDescription != null) {
			holder.textDescription.setText(description);
		}

		if (holder.ratingBar != null) {
			holder.ratingBar.setRating(rating.floatValue());
		}

		// thumbnails are cached under the hash of the photo id
		String filename = String.valueOf(Integer.toString(photo_id).hashCode());
		// The file name is the decimal hashCode of the id's string form; photo id 42 gives
		// "42".hashCode() = 52*31+50 = 1662, so the file is named 1662.
		File f = new File(this.context.RLApp.cacheDir,
				filename);
		Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());

		// Three cases: a cached file is shown at once; a positive id with no file gets the blank
		// image, a spinner and a queued download; an id of zero or below gets the default meal
		// image.
		if (bitmap != null) {
			holder.progressBar.setVisibility(View.GONE);
			holder.imageThumb.setImageBitmap(bitmap);
		} else if (photo_id > 0) {
			holder.imageThumb.setImageResource(R.drawable.thumb_blank);
			holder.progressBar.setVisibility(View.VISIBLE);
			queueImage(photo_id, holder.imageThumb,
					holder.progressBar);
		} else {
			holder.progressBar.setVisibility(View.GONE);
			holder.imageThumb.setImageResource(R.drawable.thumb_meal);
		}

		// The holder is read from the clicked view at click time, so a recycled row sends its
		// current recipe_id to RecipeCacheService.
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ViewHolder holder = (ViewHolder) v.getTag();
				holder.progressBar.setVisibility(View.VISIBLE);
				Intent intent = new Intent(v.getContext(),
						RecipeCacheService.class);
				intent.putExtra("recipe_id", holder.recipe_id);
				v.getContext().startService(intent);
			}
		});
	}

	/**
	 * Column indexes come from the adapter's cursor, not the cursor argument, and are looked up
	 * once per inflated view. The values set here are set again by bindView.
	 */
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		Cursor c = getCursor();

		final LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(layout, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.textName = (TextView) v.findViewById(R.id.textTitle);
		holder.textDescription = (TextView) v
				.findViewById(R.id.textDescription);
		holder.ratingBar = (RatingBar) v.findViewById(R.id.ratingRecipe);
		holder.imageThumb = (ImageView) v.findViewById(R.id.imageRecipeThumb);
		holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

		holder.titleCol = c.getColumnIndex("title");
		holder.descriptionCol = c
				.getColumnIndex("description");
		holder.ratingCol = c.getColumnIndex("rating");
		holder.photoIdCol = c.getColumnIndex("photo_id");
		holder.recipeIdCol = c
				.getColumnIndex("recipe_id");

		String title = c.getString(holder.titleCol);
		String description = c.getString(holder.descriptionCol);
		Float rating = new Float(c.getString(holder.ratingCol));
		holder.recipe_id = c.getInt(holder.recipeIdCol);

		v.setTag(holder);

		if (holder.textName != null) {
			holder.textName.setText(title);
		}

		if (holder.textDescription != null) {
			holder.textDescription.setText(description);
		}

		if (holder.ratingBar != null) {
			holder.ratingBar.setRating(rating.floatValue());
		}

		return v;
	}

	/**
	 * Only defers to SimpleCursorAdapter, which calls newView when no convertView is given and
	 * bindView in either case.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}

	private void queueImage(Integer photoId, ImageView imageView,
			ProgressBar progressBar) {

		if (imageQueue == null) {
			imageQueue = new ImageQueue();
		}

		// The queue is cleaned for this view before the new ref is pushed.
		imageQueue.clean(imageView);

		ImageRef p = new ImageRef(photoId, null, imageView, progressBar);

		synchronized (synchLock) {
			imageQueue.imageRefs.push(p);
			synchLock.notifyAll();
		}

		// The thread is started once, when its state is still NEW; later calls only push and
		// notify.
		if (imageLoaderThread.getState() == Thread.State.NEW) {
			imageLoaderThread.start();
		}
	}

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

		/**
		 * Runs on the UI thread through runOnUiThread; the equals check compares the boxed id with
		 * the tag that bindView set.
		 */
		public void run() {
			// A row bound to another photo since the download started keeps its own thumbnail.
			if (bitmap != null && photo_id.equals(imageView.getTag())) {
				progressBar.setVisibility(View.GONE);
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Body of imageLoaderThread: blocks while the queue is empty and handles one ref per loop pass
	 * until interrupted.
	 */
	private class ImageQueueManager implements Runnable {
		/**
		 * Checks the same cache file name that bindView uses, then downloads; on any exception it
		 * returns the bundled meal image, which is not written to the cache.
		 */
		private Bitmap getBitmap(int photo_id) {
			String url = "";

			if (RecipeRowAdapter.DEBUG) {
				Log.d(RecipeRowAdapter.TAG,
						"getFile: " + Integer.toString(photo_id));
			}

			String filename = String.valueOf(Integer.toString(photo_id)
					.hashCode());
			File f = new File(context.RLApp.cacheDir,
					filename);
			Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
			if (bitmap != null) {
				if (RecipeRowAdapter.DEBUG) {
					Log.d(RecipeRowAdapter.TAG, "cache hit!");
				}
				return bitmap;
			} else {
				try {

					if (RecipeRowAdapter.DEBUG) {
						Log.d(RecipeRowAdapter.TAG, "downloading file");
					}

					url = NetworkUtilities.getPhotoURL(photo_id, 100);
					bitmap = BitmapFactory.decodeStream(new URL(
							url).openConnection().getInputStream());
					if (bitmap != null) {
						writeFile(bitmap, f);
					} else {
						Log.e(RecipeRowAdapter.TAG,
								"Error after BitmapFactory.decodeStream...");
						Log.e(RecipeRowAdapter.TAG, url);
						Log.e(RecipeRowAdapter.TAG, "Retrying download");
						// A null decode from the first stream leads to exactly one more request to
						// the same URL before giving up with a null result.
						bitmap = BitmapFactory
								.decodeStream(new URL(url)
										.openConnection().getInputStream());

						if (bitmap != null) {
							Log.d(RecipeRowAdapter.TAG, "Success on retry!");
							writeFile(bitmap, f);
						} else {
							Log.w(RecipeRowAdapter.TAG, "Retry download failed again");
						}
					}
				} catch (Exception ex) {
					Log.e(RecipeRowAdapter.TAG, "Error downloading: " + url);
					bitmap = BitmapFactory.decodeResource(
							RecipeRowAdapter.this.context.getResources(),
							R.drawable.thumb_meal);
					Log.e(RecipeRowAdapter.TAG, "Reason: " + ex.toString());
				}
				return bitmap;
			}
		}

		private void writeFile(Bitmap bmp, File f) {

			FileOutputStream out = null;
			// Written beside the thumbnail and renamed onto it, so a row never decodes a
			// half-written file.
			File tmp = new File(f.getPath() + "." + Thread.currentThread().getId());

			try {
				out = new FileOutputStream(tmp);
				// Android ignores the quality value for PNG, so the file is written lossless.
				bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
				out.close();
				tmp.renameTo(f);

			} catch (Exception e) {
				Log.e(RecipeRowAdapter.TAG, "Error saving file: " + f.getPath());
				Log.e(RecipeRowAdapter.TAG, e.toString());
				e.printStackTrace();
			} finally {
				try {
					if (out != null)
						out.close();
					// After a successful rename the temp file no longer exists and delete does
					// nothing; after a failure it removes the leftover.
					tmp.delete();
				} catch (Exception ex) {
				}
			}
		}

		public void run() {
			try {

				while (true) {
					// Checked under the lock, so an image queued just before the wait is not missed.
					synchronized (synchLock) {
						if (imageQueue.imageRefs.size() == 0) {
							synchLock.wait();
						}
					}

					// After a wait returns, the queue may still be empty, so it is checked again
					// before popping.
					if (imageQueue.imageRefs.size() != 0) {
						ImageRef imageToLoad;
						synchronized (synchLock) {
							imageToLoad = imageQueue.imageRefs.pop();
						}

						Bitmap bmp = getBitmap(imageToLoad.photo_id);

						if (bmp != null) {
							BitmapDisplayer bmpDisplayer = new BitmapDisplayer(
									bmp, imageToLoad.imageView,
									imageToLoad.progressBar, imageToLoad.photo_id);

							// The image view's context must be an Activity for the displayer to be
							// posted to its UI thread.
							Activity a = (Activity) imageToLoad.imageView
									.getContext();
							a.runOnUiThread(bmpDisplayer);
						} else {
							Log.e(RecipeRowAdapter.TAG, "Null bmp: ");
						}
					}
					// Thread.interrupted clears the flag while checking it; an interrupt during
					// wait() ends the loop through the catch instead.
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
			}
		}

	}

	/**
	 * Waits ten seconds, asks dbHelper to fetch the recipe with the app's uuid, then either shows
	 * an error toast or opens the recipe view.
	 */
	private class fetchRecipe implements Runnable {
		int recipe_id;
		URL url;

		public fetchRecipe(int rid) {
			recipe_id = rid;
		}

		public void run() {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			SQLiteDatabase db = RecipeRowAdapter.this.context.dbHelper
					.getWritableDatabase();
			RLApplication RLApp = (RLApplication) context
					.getApplicationContext();
			String msg = RecipeRowAdapter.this.context.dbHelper
					.fetchRecipe(db, recipe_id, RLApp.getUuid());
			db.close();

			// A non-null message from fetchRecipe means failure; null means the recipe is stored
			// and can be viewed by id.
			if (msg != null) {
				Toast t = Toast.makeText(RecipeRowAdapter.this.context,
						R.string.errorFetchRecipe, Toast.LENGTH_LONG);
				t.show();
			} else {
				Intent intent = new Intent("com.zalbebex.android.VIEW_RECIPE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("recipe_id", recipe_id);
				RecipeRowAdapter.this.context.startActivity(intent);
			}
		}
	}

}
