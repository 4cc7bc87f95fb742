/*
 * Lets the user browse, enlarge and delete photos kept in the application's user photo directory.
 * ImageAdapter lists that directory, decodes a downsampled thumbnail for every file up front and
 * tags each gallery view with its File. A gallery click reads that tag and decodes the full image
 * into the zoom view. The delete button removes the zoomed file and makes the adapter reload, with
 * bitmaps recycled as they are replaced because all thumbnails are held in memory together.
 */
package com.zalbebex.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbebex.android.R;
import com.zalbebex.android.RLApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MyPhotosActivity extends Activity
{
	TextView textTitle = null;
	ImageView imageZoom = null;
	/**
	 * The full-size bitmap and its file currently in the zoom view; fileZoom is what the delete
	 * button removes, and null means nothing is selected.
	 */
	Bitmap bitmapZoom = null;
	File fileZoom = null;
	ImageAdapter mAdapter = null;
	Button mDelete = null;
	
	private static final String TAG = "RL RecipeActivity";	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.my_photos);
				
		textTitle = (TextView) findViewById(R.id.titleActionBar);
		textTitle.setText(getString(R.string.titleMyPhotos));	
		
		imageZoom = (ImageView) findViewById(R.id.imageMyPhotoZoom);
		
		mDelete = (Button) findViewById(R.id.buttonMyPhotoDelete);
		
		Gallery g = (Gallery) findViewById(R.id.galleryMyPhotos);
	    mAdapter = new ImageAdapter(this);
	    g.setAdapter(mAdapter);
	    
	    g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView parent, View v, int position, long id) {
	        	// The old bitmap is recycled only after the new one is set on the view, so the
	        	// view never draws a recycled bitmap.
	        	Bitmap bitmapOld = null; 
	        	if (bitmapZoom != null) bitmapOld = bitmapZoom;
	        	fileZoom = (File) v.getTag();
        		bitmapZoom = BitmapFactory.decodeFile(fileZoom.getPath());        		
        		imageZoom.setImageBitmap(bitmapZoom);
        		if (bitmapOld != null) bitmapOld.recycle();
        		System.gc();
 	        }
	    });
	    
	    mDelete.setOnClickListener(mDeleteClick);
	}
	
	private View.OnClickListener mDeleteClick = new View.OnClickListener() 
	{
	    public void onClick(View v) {
	    	deleteCurrent();
	    }
	};	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}	
	
	private void deleteCurrent() 
	{
		if (fileZoom != null) 
		{
			Log.d(TAG, "Deleting: " + fileZoom.getPath());
			// The zoom view drops its bitmap before the file goes, and fileZoom is cleared so a
			// second press does nothing until another photo is picked.
			imageZoom.setImageBitmap(null);
			fileZoom.delete();
			fileZoom = null;
			mAdapter.refreshImages();
		}
	}
	
	public class ImageAdapter extends BaseAdapter
	{
	    int mGalleryItemBackground;
	    private Context mContext;
	    private File [] mImages = null;
	    /**
	     * Thumbnail for each entry of mImages at the same index; an entry is null when its file
	     * could not be decoded.
	     */
	    private Bitmap [] mImagesCache = null;
	    private File imageDir;
	    
	    public ImageAdapter(Context c) 
	    {
	        mContext = c;
		    // Background resource from the first attribute of the MyPhotos styleable, 0 when the
		    // theme leaves it unset.
		    TypedArray attrs = obtainStyledAttributes(R.styleable.MyPhotos);
		    mGalleryItemBackground = attrs.getResourceId(0, 0);
		    attrs.recycle();
		    
		    RLApplication rl_app = (RLApplication) getApplication();
		    imageDir = rl_app.cacheUserPhotoDir;
		    refreshImages();
	    }
	    
	    private void recycleOld() {
	    	Log.d(TAG, "recycling thumbnails");
	    	if (mImagesCache != null) {
		    	for (int i = 0; i < mImagesCache.length; i++) {
		    		if (mImagesCache[i] != null) mImagesCache[i].recycle();
		    	}
	    	}
	    	System.gc();
	    }
	    
	    /**
	     * Re-reads the directory, so a deleted file disappears; old thumbnails are recycled before
	     * the new array is filled, then notifyDataSetChanged makes the gallery call getView again.
	     */
	    public void refreshImages() {
	    	mImages = imageDir.listFiles();
	    	
	    	// cleanup old references
	    	recycleOld();
			mImagesCache = null;
	    	mImagesCache = new Bitmap[mImages.length];

	    	Log.d(TAG, "Loading " + mImages.length + " bitmaps into cache");
	    	for (int i = 0; i < mImages.length; i++) {
	    		mImagesCache[i] = decodeFile(mImages[i]);
	    	}
	    	Log.d(TAG, "Loading bitmaps finished");
	    	
	    	notifyDataSetChanged();
	    }
	    
	    public int getCount() {
	        return mImages.length;
	    }

	    /**
	     * Items are identified only by position; the file for a view is carried in its tag
	     * instead.
	     */
	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }
	    
	    /**
	     * Reuses a recycled ImageView when given one, otherwise makes a 200x150 view; the tag is
	     * reset every time so a reused view points at its new file.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	if (convertView == null) Log.d(TAG, "cv is null");
	        ImageView v = (ImageView) convertView;
	        
	        if (v == null) {
	        	Log.d(TAG, "creating new view");
	        	v = new ImageView(mContext);
	        	v.setLayoutParams(new Gallery.LayoutParams(200, 150));
		        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
		        v.setBackgroundResource(mGalleryItemBackground);
	        } else {
	        	Log.d(TAG, "using cached view");
	        }
	        
	        v.setImageBitmap(mImagesCache[position]);
	        v.setTag(mImages[position]);
	        return v;
	    }	    	    
	    
		 /**
		  * Reads the file twice: first only its bounds, then the pixels with the sample size
		  * chosen in between; returns null on an IOException.
		  */
		 private Bitmap decodeFile(File f){
		        Bitmap bitmap = null;
		        try {
		            //decode image size
		            BitmapFactory.Options o = new BitmapFactory.Options();
		            o.inJustDecodeBounds = true;
		            FileInputStream in = new FileInputStream(f);
		            BitmapFactory.decodeStream(in,null,o);
		            in.close();

		            //Find the correct scale value. It should be the power of 2.
		            final int REQUIRED_SIZE=200;
		            int width_tmp=o.outWidth, height_tmp=o.outHeight;
		            int scale=1;
		            // Halves while both halves stay at least 200: for 1600x1200 the loop passes
		            // 800x600 and 400x300, then stops because 300/2 = 150 is below 200, giving
		            // scale 4 and about a 400x300 thumbnail.
		            while(true){
		                if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
		                    break;
		                width_tmp/=2;
		                height_tmp/=2;
		                scale*=2;
		            }

		            //decode with inSampleSize
		            BitmapFactory.Options o2 = new BitmapFactory.Options();
		            o2.inSampleSize=scale;
		            in = new FileInputStream(f);
		            bitmap = BitmapFactory.decodeStream(in, null, o2);
		            in.close();
		        } catch (IOException e) {}
		        return bitmap;
		    }	    
	}
}
