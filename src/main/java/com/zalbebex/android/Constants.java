/*
 * Gathers the app's fixed configuration: server and image URLs, endpoint paths, content provider
 * names, account and sync identifiers, and numeric codes for sizes, search types and media types.
 * Every endpoint URL is built by appending a path to BASE_URL when the class loads, so changing
 * BASE_URL moves all of them together. LIVE_BASE_URL, RL_URL and the photo and recipe prefixes are
 * independent and must be changed separately.
 */
package com.zalbebex.android;

import android.net.Uri;

public class Constants {

    // RL urls
    public static final String BASE_URL = "http://android.cookbook.example";
    public static final String LIVE_BASE_URL = "http://android.cookbook.example";
    public static final String RL_URL = "http://android.cookbook.example";

    public static final int PHOTO_MEDIUM_WIDTH = 470;
    /**
     * Prefixes end in "?id=" or "/", so an id or path segment is appended directly with no
     * separator.
     */
    public static final String RL_PHOTO_LOOKUP_URL_PREFIX = "http://cookbook.example/android/photo_id_lookup?id=";
    public static final String RL_RECIPE_URL_PREFIX = "http://android.cookbook.example/android/recipe/";
    public static final String RL_PHOTO_URL_PREFIX = "http://as.pixhost.example/images/r/";
    public static final String RL_PHOTO_BASE_URL = "http://as.pixhost.example/images/recipes";

    // api related urls
    public static final String FETCH_CATEGORY_RECIPES_URL = BASE_URL + "/android/category_recipes";
    public static final String FETCH_RECIPE_BOX_URL = BASE_URL + "/android/recipe_box";
    public static final String EMAIL_TO_MYSELF_URL = BASE_URL + "/android/email_to_myself";
    public static final String AUTH_FACEBOOK_URL = BASE_URL + "/android/auth_facebook";
    public static final String AUTH_URL = BASE_URL + "/android/auth";
    public static final String PHOTO_TO_MD5_URL = BASE_URL + "/android/get_xl";
    public static final String SUBMIT_RATING_URL = BASE_URL + "/android/submit_rating";
    public static final String UPLOAD_PHOTO_URL = BASE_URL + "/android/upload_photo";
    public static final String ADD_TO_BOX_URL = BASE_URL + "/android/add_to_box";
    public static final String REMOVE_FROM_BOX_URL = BASE_URL + "/android/remove_from_box";
    public static final String SEARCH_RECIPES_URL = BASE_URL + "/android/search_recipes";
    public static final String SEARCH_CATEGORY_URL = BASE_URL + "/android/search_category";
    public static final String SEARCH_INGREDIENTS_URL = BASE_URL + "/android/search_ingredients";
    public static final String SEARCH_TITLES_URL = BASE_URL + "/android/search_titles";
    public static final String PRIVACY_URL = BASE_URL + "/home/privacy_policy";
    public static final String TERMS_URL = BASE_URL + "/home/terms_of_service";
    public static final String LEGAL_URL = BASE_URL + "/home/legal_information";
    public static final String ABOUT_URL = BASE_URL + "/about";

    // sync related urls
    public static final String SYNC_TOP_10_RECIPES_URL = BASE_URL + "/android/top_10_rated";
    public static final String SYNC_TOP_10_NEW_URL = BASE_URL + "/android/most_recent";
    public static final String SYNC_TOP_10_PRINTED = BASE_URL + "/android/top_10_printed";
    public static final String SYNC_TOP_10_PHOTOS_URL = BASE_URL + "/android/latest_photos";

    // content providers
    public static final Uri CONTENT_URI_BASE = Uri.parse("content://com.zalbebex");
    /**
     * CONTENT_URI_BASE above is parsed once at class load; these plain strings hold the scheme and
     * the recipe box authority on their own.
     */
    public static final String CONTENT_SCHEME = "content";
    public static final String RECIPE_BOX_AUTHORITY = "com.zalbebex.recipebox";

    // facebook
    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

    // Account/sync authenticator related constants
    public static final String ACCOUNT_TYPE = "com.zalbebex";
    /**
     * Strings handed to the account manager to pick out this app's accounts and its kind of token.
     */
    public static final String AUTHTOKEN_TYPE = "com.zalbebex.token";
    /**
     * The qualified forward reference compiles because FOUR_HOURS is a compile-time constant, so
     * this also equals 14400.
     */
    public static final int SYNC_DEFAULT_RECIPE_BOX = Constants.FOUR_HOURS;

    // Incoming intent keys
    public static final String INCOMING_PHOTO_URI = "com.zalbebex.recipe.photo";

    public static final int BUFFER_SMALL = 512;

    // Thumbnail sizes
    public static final int THUMBNAIL_WIDTH = 150;

    // Search types
    public static final int SEARCH_TYPE_TITLE = 1;
    /**
     * Codes 1 to 4 are distinct, so a single int selects exactly one search type.
     */
    public static final int SEARCH_TYPE_CATEGORY = 2;
    public static final int SEARCH_TYPE_RECIPES = 3;
    public static final int SEARCH_TYPE_INGREDIENT = 4;

    // Media types
    public static final int MEDIA_IMAGE = 1001;
    /**
     * Media codes start at 1001, so they never coincide with the search codes above.
     */
    public static final int MEDIA_VIDEO = 1002;

    /**
     * 60 * 60 * 4 = 14400, four hours counted in seconds.
     */
    public static final int FOUR_HOURS = 60*60*4;
}
