/*
 * Holds pending ImageRef requests on a public stack; clean drops every entry whose ImageView is
 * the given view, compared by identity.
 */
package com.zalbebex.android;

import android.widget.ImageView;

import java.util.Stack;

public class ImageQueue{

	public Stack<ImageRef> imageRefs;
	
	public ImageQueue(){
		imageRefs = new Stack<ImageRef>();
	}
	
	public void clean(ImageView view) {
    	for (int i = 0;i<imageRefs.size();) {
    		if (imageRefs.get(i).imageView == view) {
    			imageRefs.remove(i);
    		}
    		else ++i;
        }
    }

}
