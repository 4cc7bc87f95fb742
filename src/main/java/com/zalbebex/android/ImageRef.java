/*
 * Bundles a photo id and width with the ImageView to fill and the ProgressBar shown meanwhile, all
 * as public mutable fields.
 */
package com.zalbebex.android;

import android.widget.ImageView;
import android.widget.ProgressBar;

public class ImageRef{
	public Integer photo_id;
	public Integer width;
	public ImageView imageView;
	public ProgressBar progressBar;
	
	public ImageRef(Integer id, Integer w, ImageView i, ProgressBar p){
		photo_id = id;
		width = w;
		imageView = i;
		progressBar = p;
	}
}
