/*
 * Wraps the HTTP calls to the recipe web service and stores what they return. Every request goes
 * through execute. List fetches then run through fetchXml, which parses the answer, and
 * storeResults, which clears the target table and inserts one row per recipe element. The
 * first-page fetches also reset the page counter and result count kept on the application object.
 * Account actions send the recipe id, device uuid and token as query parameters and report success
 * only on status 200. The task-driven fetches report progress at 10 before downloading, 50 before
 * saving and 100 when done.
 */
package com.zalbebex.android;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.zalbebex.android.activity.CategoryRecipeListActivity;
import com.zalbebex.android.activity.IngredientSearchActivity;
import com.zalbebex.android.activity.TopRecipesActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ProxySelector;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Calls to the recipe web service. XML answers are parsed with DOM; rows go into the tables of
 * DbHelper.
 */
public class NetworkUtilities {
	private static final String TAG = "RL NetworkUtilities";

	/**
	 * Runs a request with a client that honours the JVM's proxy settings.
	 */
	private static HttpResponse execute(HttpUriRequest request) throws IOException {
		Log.d(TAG, "request: " + request.getURI());
		// A new client is built for every call, so requests share no connection or cookie state;
		// the route planner asks ProxySelector.getDefault() for each URI, so the JVM's proxy
		// system properties take effect on the next request.
		DefaultHttpClient client = new DefaultHttpClient();
		client.setRoutePlanner(new ProxySelectorRoutePlanner(
				client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
		return client.execute(request);
	}

	private static String encode(String s) throws UnsupportedEncodingException {
		// A null value is sent as an empty parameter instead of failing, e.g. a null uuid gives
		// "uuid=" with nothing after it; otherwise "a b,c" becomes "a+b%2Cc".
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	/**
	 * Posts an action on a recipe with the device id and token; true when the service answered 200.
	 */
	private static boolean postAction(String url, int recipe_id, String uuid, String authToken) {
		try {
			// Joins with "&" when the url already has a query, as submitRating's does:
			// "X?rating=4.5" becomes "X?rating=4.5&id=7&uuid=…&token=…".
			HttpResponse resp = execute(new HttpPost(url + (url.contains("?") ? "&" : "?") + "id=" + recipe_id
					+ "&uuid=" + encode(uuid) + "&token=" + encode(authToken)));
			// The body is never read, only consumed, so the connection is released whatever the
			// status.
			EntityUtils.consume(resp.getEntity());
			return resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
		} catch (IOException e) {
			// Only I/O failures are caught; they end as false, exactly like a non-200 status, so
			// callers cannot tell the two apart.
			Log.e(TAG, e.toString());
			return false;
		}
	}

	/**
	 * Parses a 200 answer into its root element; any other status is an IOException.
	 */
	private static Element fetchXml(String url) throws IOException, ParseException {
		HttpResponse resp = execute(new HttpGet(url));
		int statusCode = resp.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			// Consumes the error body before throwing so the connection is released.
			EntityUtils.consume(resp.getEntity());
			throw new IOException("Server error: " + statusCode);
		}
		InputStream in = resp.getEntity().getContent();
		try {
			// Any parser failure is rethrown as HttpClient's ParseException, which is unchecked;
			// the stream is closed either way by the finally block.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new ParseException(e.toString());
		} finally {
			in.close();
		}
	}

	private static String text(Element entry, String tag) {
		// getElementsByTagName searches all descendants, so this takes the first match at any
		// depth; an absent tag gives null.
		Element e = (Element) entry.getElementsByTagName(tag).item(0);
		return e == null ? null : e.getTextContent();
	}

	/**
	 * Stores a result list in table (the rows of sync_id, when given), replacing what it held, and
	 * returns the total count.
	 */
	private static int storeResults(Context context, Element docEle, String table, Integer sync_id)
			throws ParseException {
		// The count is checked before anything is deleted, so an answer without one throws and
		// leaves the table's old rows in place.
		String count = text(docEle, "count");
		if (count == null) {
			throw new ParseException("No recipe count in return result");
		}
		DbHelper dbHelper = new DbHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// Without a sync_id the whole table is cleared. With one, only that list's rows are
			// cleared, so the four top lists can share top_recipes without wiping each other.
			if (sync_id == null) {
				db.delete(table, null, null);
			} else {
				db.delete(table, DbHelper.C_SYNC_ID + "=?", new String[] { sync_id.toString() });
			}
			NodeList nl = docEle.getElementsByTagName("recipe");
			// Rows go in document order. An insertOrThrow failure stops the loop after the delete
			// has run; the finally block still closes the database.
			for (int i = 0; i < nl.getLength(); i++) {
				ContentValues values = recipeValues((Element) nl.item(i));
				if (sync_id != null) {
					values.put(DbHelper.C_SYNC_ID, sync_id);
				}
				db.insertOrThrow(table, null, values);
			}
		} finally {
			db.close();
		}
		// Returns the service's total, not the number of recipe elements stored. A first page of
		// 10 out of 57 matches stores 10 rows and returns 57.
		return Integer.parseInt(count);
	}

	private static ContentValues recipeValues(Element entry) {
		ContentValues values = new ContentValues();
		values.put(DbHelper.C_RECIPE_ID, text(entry, "id"));
		values.put(DbHelper.C_TITLE, text(entry, "title"));
		values.put(DbHelper.C_RATING, text(entry, "rating"));
		values.put(DbHelper.C_DESCRIPTION, text(entry, "desc"));
		values.put(DbHelper.C_SORT_ORDER, text(entry, "sort_order"));
		// photo_id is put only when present, so the column keeps its default. The other fields are
		// put even when their tag is absent and are stored as NULL.
		if (text(entry, "photo_id") != null) {
			values.put(DbHelper.C_PHOTO_ID, text(entry, "photo_id"));
		}
		return values;
	}

	/**
	 * First page of a keyword, title or category search.
	 */
	public static HttpResponse runSearch(String url, int limit, String q, String uuid) throws IOException {
		// The page is fixed at 1. Nothing is stored here; the caller reads the response.
		return execute(new HttpGet(url + "?n=" + limit + "&page=1&q=" + encode(q) + "&uuid=" + encode(uuid)));
	}

	/**
	 * Adds one recipe element of a search answer to search_results.
	 */
	public static void insertRecipeResult(SQLiteDatabase db, Element entry) {
		// The caller owns db and closes it. No sync id is set, matching the untagged rows that
		// storeResults writes to this table.
		db.insertOrThrow(DbHelper.SEARCH_RESULTS_TABLE, null, recipeValues(entry));
	}

	public static HttpResponse fetchRecipe(int recipe_id, String uuid) throws IOException {
		return execute(new HttpGet(Constants.RL_RECIPE_URL_PREFIX + recipe_id + "?uuid=" + encode(uuid)));
	}

	public static String getPhotoURL(int photo_id, int width) {
		// E.g. width 100 and photo 5 give the prefix followed by "100/5.jpg".
		return Constants.RL_PHOTO_URL_PREFIX + width + "/" + photo_id + ".jpg";
	}

	/**
	 * Name of the cached file of a photo at a width: the hash of its URL.
	 */
	public static String getPhotoHash(int photo_id, int width) {
		// String.hashCode can be negative, so the name may start with "-".
		return String.valueOf(getPhotoURL(photo_id, width).hashCode());
	}

	/**
	 * The MD5 that names the extra large file of a photo.
	 */
	public static String fetchPhotoMD5(int photo_id, String uuid) throws ClientProtocolException, IOException {
		HttpResponse resp = execute(new HttpGet(Constants.PHOTO_TO_MD5_URL + "?id=" + photo_id + "&uuid=" + encode(uuid)));
		// The body is read before the status check so the entity is consumed on both paths; trim
		// drops any surrounding whitespace or newline.
		String body = EntityUtils.toString(resp.getEntity()).trim();
		if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new ClientProtocolException("Server error: " + resp.getStatusLine().getStatusCode());
		}
		return body;
	}

	/**
	 * Stores a top list (sync_id 1 rated, 2 printed, 3 photos, 4 new) in top_recipes.
	 */
	public static int fetchTop10(int sync_id, int limit, TopRecipesActivity.fetchTopResults task, Context context)
			throws IOException, ParseException {
		// sync_id 1..4 indexes this array as sync_id - 1. Any other value throws
		// ArrayIndexOutOfBoundsException before any request is sent.
		String[] urls = { Constants.SYNC_TOP_10_RECIPES_URL, Constants.SYNC_TOP_10_PRINTED,
				Constants.SYNC_TOP_10_PHOTOS_URL, Constants.SYNC_TOP_10_NEW_URL };
		// These progress steps bracket the download and the database write.
		task.setProgress(10, "downloading");
		Element docEle = fetchXml(urls[sync_id - 1] + "?n=" + limit);
		task.setProgress(50, "saving");
		// Tagging rows with sync_id makes this list replace only its own rows in the shared table.
		int count = storeResults(context, docEle, DbHelper.TOP_RECIPES_TABLE, sync_id);
		task.setProgress(100, null);
		return count;
	}

	/**
	 * Stores the first page of a search in search_results; the next page the lists ask for is 2.
	 */
	private static int storeFirstPage(Activity activity, Element docEle) throws ParseException {
		// With sync_id null, search_results is cleared completely before this page is stored.
		int count = storeResults(activity, docEle, DbHelper.SEARCH_RESULTS_TABLE, null);
		RLApplication app = (RLApplication) activity.getApplication();
		// These are set only after storing succeeds, so a failed fetch leaves the previous
		// search's page and count.
		app.currentPage = 1;
		app.last_search_count = count;
		return count;
	}

	/**
	 * First page of a category's recipes into search_results.
	 */
	public static int fetchCategory(int category_id, int limit, CategoryRecipeListActivity.fetchCategoryResults task,
			CategoryRecipeListActivity activity) throws IOException, ParseException {
		task.setProgress(10, "downloading");
		// E.g. limit 20 and category 5 give "?limit=20&page=1&id=5".
		Element docEle = fetchXml(Constants.FETCH_CATEGORY_RECIPES_URL + "?limit=" + limit + "&page=1&id=" + category_id);
		task.setProgress(50, "saving");
		int count = storeFirstPage(activity, docEle);
		task.setProgress(100, null);
		return count;
	}

	/**
	 * First page of recipes holding all the ingredients into search_results.
	 */
	public static int fetchIngredientSearch(String[] ingredients, int limit,
			IngredientSearchActivity.fetchIngredientResults task, IngredientSearchActivity activity)
			throws IOException, ParseException {
		task.setProgress(10, "downloading");
		// No further encoding is done here: buildIngredientQ already URL-encodes the whole list.
		Element docEle = fetchXml(Constants.SEARCH_INGREDIENTS_URL + "?limit=" + limit + "&page=1&q="
				+ buildIngredientQ(ingredients));
		task.setProgress(50, "saving");
		int count = storeFirstPage(activity, docEle);
		task.setProgress(100, null);
		return count;
	}

	/**
	 * The ingredients as one URL-encoded, comma-separated query value.
	 */
	public static String buildIngredientQ(String[] ingredients) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (String ingredient : ingredients) {
			// Empty entries are skipped and commas go only between kept entries: {"egg", "",
			// "milk"} gives "egg,milk", sent as "egg%2Cmilk".
			if (ingredient.length() > 0) {
				sb.append(sb.length() > 0 ? "," : "").append(ingredient);
			}
		}
		return encode(sb.toString());
	}

	public static boolean submitRating(int recipe_id, float rating, String uuid, String authToken) {
		// The rating uses Float's text form, e.g. 4.5f gives "?rating=4.5"; postAction then adds
		// "&id=…" after it.
		return postAction(Constants.SUBMIT_RATING_URL + "?rating=" + rating, recipe_id, uuid, authToken);
	}

	public static boolean sendEmail(int recipe_id, String uuid, String authToken) {
		return postAction(Constants.EMAIL_TO_MYSELF_URL, recipe_id, uuid, authToken);
	}

	public static boolean addToRecipeBox(int recipe_id, String uuid, String authToken) {
		return postAction(Constants.ADD_TO_BOX_URL, recipe_id, uuid, authToken);
	}

	public static boolean removeFromRecipeBox(int recipe_id, String uuid, String authToken) {
		return postAction(Constants.REMOVE_FROM_BOX_URL, recipe_id, uuid, authToken);
	}

	/**
	 * Sends a JPEG as a photo of the recipe. The Bundle holds success, the service's response
	 * text and the status code.
	 */
	public static Bundle uploadPhoto(byte[] data, int recipe_id, String authToken) {
		Bundle result = new Bundle();
		try {
			// The token goes in the query and the raw JPEG bytes form the body; no uuid is sent
			// with uploads.
			HttpPost post = new HttpPost(Constants.UPLOAD_PHOTO_URL + "?id=" + recipe_id + "&token=" + encode(authToken));
			ByteArrayEntity entity = new ByteArrayEntity(data);
			entity.setContentType("image/jpeg");
			post.setEntity(entity);
			HttpResponse resp = execute(post);
			int code = resp.getStatusLine().getStatusCode();
			result.putInt("code", code);
			result.putString("response", EntityUtils.toString(resp.getEntity()));
			result.putBoolean("success", code == HttpStatus.SC_OK);
		} catch (IOException e) {
			// No "code" entry is put on this path, so Bundle.getInt("code") returns its default 0.
			Log.e(TAG, e.toString());
			result.putBoolean("success", false);
			result.putString("response", e.toString());
		}
		return result;
	}

	/**
	 * Signs in; returns the auth token, or null when the service refuses the credentials.
	 */
	public static String authenticate(String username, String password) throws IOException {
		HttpResponse resp = execute(new HttpPost(Constants.AUTH_URL + "?username=" + encode(username)
				+ "&password=" + encode(password)));
		// The body is read whatever the status. On 200 the trimmed body is the token; any other
		// status gives null, which LoginActivity shows as refused credentials.
		String body = EntityUtils.toString(resp.getEntity()).trim();
		return resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? body : null;
	}

	/**
	 * The recipe ids in the account's recipe box, read from a JSON array.
	 */
	public static int[] fetchRecipeBox(Account account, String authtoken, Context context)
			throws JSONException, ParseException, IOException, AuthenticationException {
		HttpResponse resp = execute(new HttpGet(Constants.FETCH_RECIPE_BOX_URL + "?token=" + encode(authtoken)));
		int statusCode = resp.getStatusLine().getStatusCode();
		String body = EntityUtils.toString(resp.getEntity());
		// 401 and 403 become AuthenticationException with the account name, kept apart from other
		// non-200 statuses, which are IOException; the body was already read, so the entity is
		// consumed either way.
		if (statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_FORBIDDEN) {
			throw new AuthenticationException("Token refused for " + account.name);
		} else if (statusCode != HttpStatus.SC_OK) {
			throw new IOException("Server error: " + statusCode);
		}
		// The body must be a JSON array of integers. "[107,102]" gives {107, 102}, and a
		// non-numeric element throws JSONException.
		JSONArray ids = new JSONArray(body);
		int[] recipes = new int[ids.length()];
		for (int i = 0; i < recipes.length; i++) {
			recipes[i] = ids.getInt(i);
		}
		return recipes;
	}
}
