package com.zalbebex.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class RecipeBoxProvider extends ContentProvider {

	/**
	 * The provider's own URI: the recipebox path that the matcher below registers.
	 */
	public static final String myURI = "content://com.zalbebex.provider.android/recipebox";
	public static final Uri CONTENT_URI = Uri.parse(myURI);
	public static final String TAG = "RecipeBoxProvider";

	@Override
	public boolean onCreate() {
		Log.d(TAG, "onCreate");
		// Returning true reports the provider as loaded; nothing is opened here.
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		String contentType;

		// Use the Uri Matcher to see what kind of query we have
		switch (uriMatcher.match(uri)) {
		case ALLROWS:
			contentType = "vnd.zalbebex.cursor.dir/recipebox";
			break;
		case SINGLE_ROW:
			contentType = "vnd.zalbebex.cursor.item/recipe_id";
			break;
		default:
			// Any URI the matcher does not recognise throws rather than getting a null type.
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		return contentType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	private static final int ALLROWS = 1;
	private static final int SINGLE_ROW = 2;

	private static final UriMatcher uriMatcher;

	// Populate the UriMatcher object, where a URI ending in ‘recipebox’ will
	// correspond to a request for all items, and ‘recipebox/[rowID]’
	// represents a single row.
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.zalbebex.provider.android", "recipebox", ALLROWS);
		// The # wildcard matches only a numeric segment, so a non-numeric row id falls through to
		// NO_MATCH.
		uriMatcher.addURI("com.zalbebex.provider.android", "recipebox/#",
				SINGLE_ROW);
	}

}
