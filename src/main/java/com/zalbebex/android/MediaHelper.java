/*
 * Reserves a MediaStore row for a new image or video in a fixed folder, names it by the current
 * time, and returns the row's content Uri.
 */
package com.zalbebex.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.text.format.DateFormat;

import java.io.File;

public class MediaHelper {
	
	/**
	 * type selects images or video. Only the folder and the MediaStore row pointing at the file
	 * are created, not the file itself.
	 */
	public static Uri getNewMediaFilePath( int type, ContentResolver contentResolver ) {
	    ContentValues values = new ContentValues();
	    String folder = "/sdcard/some_folder/";
	    File temp = new File(folder);
	    // mkdir creates only the last directory, so it fails if the parent is missing.
	    if(!temp.exists()) temp.mkdir();

	    // The name is a two-digit year, month and day, then hour, minute and second, so two calls
	    // within the same second produce the same path.
	    String name = (String) DateFormat.format("yyMMdd_HHmmss", new java.sql.Date(System.currentTimeMillis()));
	    String file_path = folder + name;
	    
	    values.put(Images.Media.TITLE, name);
	    // DATE_ADDED is stored in seconds, hence the division of the millisecond clock.
	    values.put(Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);

	    Uri contentUri = null;

	    // Any other type leaves contentUri null and the path without an extension or MIME type.
	    switch(type) {
	    case Constants.MEDIA_IMAGE:
	        contentUri = Images.Media.EXTERNAL_CONTENT_URI;
	        file_path += ".jpg";
	        values.put(Images.Media.MIME_TYPE, "image/jpeg");
	        break;
	    case Constants.MEDIA_VIDEO:
	        contentUri = Video.Media.EXTERNAL_CONTENT_URI;
	        file_path += ".3gp";
	        values.put(Images.Media.MIME_TYPE, "video/3gpp");
	        break;
	    }

	    values.put(Images.Media.DATA, file_path);

	    return contentResolver.insert(contentUri, values);
	}
}
