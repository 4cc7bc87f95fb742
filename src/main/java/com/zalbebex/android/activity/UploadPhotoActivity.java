/*
 * Previews a photo file passed in the intent and lets the user rotate it in 90-degree steps,
 * delete the file, or upload it. The file is decoded once into a downsampled bitmap held in bmp,
 * and each rotation replaces bmp with a rotated copy and recycles the old one. Uploading runs
 * PrepareUpload, which writes the current bmp as a JPEG into the app's temporary cache and starts
 * UploadPhotoService on that copy, so the upload carries any rotations rather than the untouched
 * original. Both delete and upload end by finishing the activity, and onDestroy cancels the task
 * and frees the bitmap.
 */
package com.zalbebex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbebex.android.R;
import com.zalbebex.android.RLApplication;
import com.zalbebex.android.service.UploadPhotoService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UploadPhotoActivity extends Activity {
	private final static String TAG = "RL UploadPhotoActivity";

    private TextView textTitle = null;
    private ImageView imagePhoto = null;
    private Button buttonUpload = null;
    private Button buttonDelete = null;
    private ImageButton buttonRotateCW = null;
    private ImageButton buttonRotateCCW = null;


    public ProgressBar progressUpload=null;

	private String mTitle = null;
	/**
	 * Path of the photo as given by the caller; it is read for decoding, logging and deletion but
	 * never reassigned.
	 */
	private String filepath = null;
	private AsyncTask backgroundTask = null;
	private int recipe_id;
	/**
	 * The only bitmap reference the activity keeps; it is null when decoding failed, which makes
	 * the rotate buttons do nothing and makes an upload end in the error toast.
	 */
	public Bitmap bmp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.upload_photo);
		textTitle = (TextView) findViewById(R.id.titleActionBar);
		imagePhoto = (ImageView) findViewById(R.id.imagePhoto);
		buttonDelete = (Button) findViewById(R.id.buttonDeletePhoto);
		buttonUpload = (Button) findViewById(R.id.buttonUploadPhoto);
		buttonRotateCCW = (ImageButton) findViewById(R.id.buttonRotatePhotoCCW);
		buttonRotateCW = (ImageButton) findViewById(R.id.buttonRotatePhotoCW);
		progressUpload = (ProgressBar) findViewById(R.id.progressUpload);
		
		buttonRotateCCW.setAlpha(100);// 0-255
		buttonRotateCW.setAlpha(100);// 0-255

		// grab data from parent
		Bundle extras = getIntent().getExtras();
		// The launching intent must supply extras with recipe_id, title and filepath; a missing
		// recipe_id reads as 0.
		recipe_id = extras.getInt("recipe_id");
		mTitle = extras.getString("title");
		filepath = extras.getString("filepath");
		textTitle.setText(mTitle);

		// An unreadable or undecodable file yields null, leaving the ImageView empty.
		bmp = decodeFile(new File(filepath));
		imagePhoto.setImageBitmap(bmp);

		// hide delete button unless deleting is allowed
		if (extras.getBoolean("allow_delete")) {
			buttonDelete.setOnClickListener(mDeleteListener);
		} else {
			// allow_delete reads as false when absent, so the button is removed from the layout
			// unless the caller asks for it.
			buttonDelete.setVisibility(View.GONE);
		}

		buttonUpload.setOnClickListener(mUploadPhoto);
		buttonRotateCW.setOnClickListener(mRotateCWListener);
		buttonRotateCCW.setOnClickListener(mRotateCCWListener);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (backgroundTask != null)
			backgroundTask.cancel(true);
		// recycle releases the pixel data at once, so bmp must not be drawn after this point.
		if (bmp != null)
			bmp.recycle();
		System.gc();
	}
	
	// decodes image and scales it to reduce memory consumption
	private Bitmap decodeFile(File f){
	    Bitmap b = null;

	        //Decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        // This first pass only fills outWidth and outHeight without allocating pixels, so the
	        // scale can be chosen before any large allocation.
	        o.inJustDecodeBounds = true;

	        FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				
		        BitmapFactory.decodeStream(fis, null, o);
		        fis.close();
				
			} catch (IOException e) {
				// An unreadable file returns null before any decoding is attempted.
				return b;

			}

	        //Find the correct scale value. It should be the power of 2.
	        final int REQUIRED_SIZE=1024;
	        // If the bounds pass could not read the image, outWidth and outHeight are -1, so the
	        // loop stops at once and scale stays 1.
	        int width_tmp=o.outWidth, height_tmp=o.outHeight;
	        int scale=1;
	        // Halves both sides while both halves stay at least 1024, doubling scale each time.
	        // For example, 4000x3000 halves once to 2000x1500 with scale 2, then stops because
	        // 1000 < 1024. Any image with a side under 2048 keeps scale 1.
	        while(true){
	            if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
	                break;
	            width_tmp/=2;
	            height_tmp/=2;
	            scale*=2;
	        }

	        //Decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        // inSampleSize keeps every scale-th pixel in each dimension, so scale 2 decodes about
	        // a quarter of the pixels.
	        o2.inSampleSize=scale;
	        try {
				fis = new FileInputStream(f);
		        // decodeStream returns null for data it cannot decode, which also leaves bmp null.
		        b = BitmapFactory.decodeStream(fis, null, o2);
		        fis.close();
				
			} catch (IOException e) {
				return b;

			}

	    
	    return b;
	}

	private View.OnClickListener mRotateCWListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "Rotating photo CW: " + filepath);
			// nothing to rotate when the photo could not be decoded
			if (bmp == null) return;
			// Native heap figures are logged before and after the rotation to compare memory use.
			printDiag();
			Matrix matrix = new Matrix();
			Bitmap oldBmp = bmp;
			int width = oldBmp.getWidth();
			int height = oldBmp.getHeight();
			// createBitmap returns a new bitmap with width and height swapped, filtered because
			// the last argument is true.
			matrix.postRotate(90);// rotating bitmap
			Bitmap newBmp = Bitmap.createBitmap(oldBmp, 0, 0, width, height,
					matrix, true);
			// The view is pointed at the new bitmap before the old one is recycled, so it never
			// draws a recycled bitmap.
			imagePhoto.setImageBitmap(newBmp);
			bmp = newBmp;
			oldBmp.recycle();// to avoid memory leakage
			System.gc();
			printDiag();
		}
	};

	private View.OnClickListener mRotateCCWListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "Rotating photo CCW: " + filepath);
			// nothing to rotate when the photo could not be decoded
			if (bmp == null) return;
			printDiag();
			Matrix matrix = new Matrix();
			Bitmap oldBmp = bmp;
			int width = oldBmp.getWidth();
			int height = oldBmp.getHeight();
			// 270 degrees clockwise equals 90 counterclockwise; otherwise this mirrors the
			// clockwise handler.
			matrix.postRotate(270);// rotating bitmap
			Bitmap newBmp = Bitmap.createBitmap(oldBmp, 0, 0, width, height,
					matrix, true);
			imagePhoto.setImageBitmap(newBmp);
			bmp = newBmp;
			oldBmp.recycle();// to avoid memory leakage
			System.gc();
			printDiag();
		}
	};

	private View.OnClickListener mDeleteListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "Deleting the photo: " + filepath);
			File f = new File(filepath);
			/* Delete the file and print results */
			if (f.delete()) {
				Log.i(TAG, "Deleted photo: " + filepath);
				Toast toast = Toast.makeText(UploadPhotoActivity.this, getString(R.string.photoDeleted), Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Log.e(TAG, "Failed to delete photo: " + filepath);
			}

			finish();
		}
	};

	private View.OnClickListener mUploadPhoto = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "Uploading the photo: " + filepath);

			RLApplication app = (RLApplication) getApplication();
			// The same fixed name is used for every upload, so each one overwrites the previous
			// temporary copy.
			String tmpFilename = app.cacheTmp + "/user_photo.jpg";
			progressUpload.setVisibility(View.VISIBLE);
			// Keeping the task reference lets onDestroy cancel it.
			backgroundTask = new PrepareUpload().execute(tmpFilename);

		}
	};

	private class PrepareUpload extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... filename) {

			Log.d(TAG, "doInBackground");

			Boolean success = true;

			try {

				FileOutputStream out = new FileOutputStream(filename[0]);
				Log.d(TAG, "filename: " + filename[0]);
				// The in-memory bmp is compressed at JPEG quality 90, so rotations made on screen
				// are what gets uploaded; the stream is closed before the service is told about
				// the file.
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();

				Intent intent = new Intent(UploadPhotoActivity.this,
						UploadPhotoService.class);
				intent.putExtra("recipe_id", recipe_id);
				// The service receives the temporary copy's path, not filepath.
				intent.putExtra("filepath", filename[0]);

				Log.d(TAG, "Starting upload service");
				UploadPhotoActivity.this.startService(intent);

			} catch (Exception e) {
				// Any failure in this block returns false, which shows the error toast.
				e.printStackTrace();
				success = false;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (result) {
				Toast toast = Toast.makeText(UploadPhotoActivity.this, getString(R.string.uploadingPhoto), Toast.LENGTH_LONG);
				toast.show();
			} else {
				Toast toast = Toast.makeText(UploadPhotoActivity.this, getString(R.string.errorSavingFile), Toast.LENGTH_LONG);
				toast.show();
			}

			progressUpload.setVisibility(View.INVISIBLE);

			// The activity finishes after either outcome; the upload service started above runs
			// separately from it.
			finish();

			return;
		}
	}

	// Used to look at how much heap is being used by the bitmaps
	private void printDiag() {
		// Print some diagnostic information on heap sizes
		Log.i(TAG, "nativeHeapSize: " + Debug.getNativeHeapSize());
		Log.i(TAG, "nativeHeapAllocatedSize: "
				+ Debug.getNativeHeapAllocatedSize());
		Log.i(TAG, "nativeHeapFreeSize: " + Debug.getNativeHeapFreeSize());
	}

}
