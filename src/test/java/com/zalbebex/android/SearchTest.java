/*
 * Drives the search screen through search(), follows the activity it starts, and checks three
 * things: the header text, the row titles read from the list adapter's cursor, and the paths and
 * queries in the service's request log. In that log, page size and page number show up as n or
 * limit and page. Page size comes from the numresults preference, and a list asks for its next
 * page once its last row is shown, by scrolling or, with one row per page, straight away.
 * Thumbnails are checked through their files in app.cacheDir and the adapter's loader thread, and
 * failed pages through toasts and app.currentPage.
 */
package com.zalbebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.sun.net.httpserver.HttpServer;
import com.zalbebex.android.activity.CategoryListActivity;
import com.zalbebex.android.activity.CategoryRecipeListActivity;
import com.zalbebex.android.activity.IngredientSearchActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 2, the four searches from the search screen; job 3, next pages; job 4, row thumbnails.
 */
public class SearchTest extends AppTestBase {

	/**
	 * Returns the title column of every row, reading each adapter item as a cursor; while no
	 * adapter is set it returns an empty list, so waitFor conditions can poll it before results
	 * arrive.
	 */
	private static List<String> titles(Activity list) {
		ListView lv = (ListView) list.findViewById(R.id.listResults);
		List<String> titles = new ArrayList<>();
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			android.database.Cursor c = (android.database.Cursor) lv.getAdapter().getItem(i);
			titles.add(c.getString(c.getColumnIndex("title")));
		}
		return titles;
	}

	/** The cached file of a row thumbnail: the hash of its photo id. */
	private File thumbnail(int photo_id) {
		// The name is the decimal id's String.hashCode: photo 5001 gives "5001".hashCode() =
		// 1626588, so the file is cacheDir/1626588.
		return new File(app.cacheDir, String.valueOf(Integer.toString(photo_id).hashCode()));
	}

	/** The web service calls made, photos left out. */
	private List<String> calls() {
		// Works on a copy so the service's own log is left as it is; photo requests come from
		// thumbnail loading at times the test does not control, so dropping them keeps positions
		// such as calls().get(1) fixed to the search requests.
		List<String> calls = new ArrayList<>(service.requests);
		calls.removeIf(r -> r.startsWith("/images/"));
		return calls;
	}

	private void setPageSize(String n) {
		// Stored as a string, as the preference screen's list stores it; commit() writes before
		// returning, so the value is in place when the next search reads it.
		app.getPrefs().edit().putString("numresults", n).commit();
	}

	/** Scrolls to the last row and waits until the list has grown to size rows. */
	private void scrollToEnd(Activity list, int size) {
		ListView lv = (ListView) list.findViewById(R.id.listResults);
		waitForThumbnails(lv);
		// Showing the last row is what makes the list ask for the next page; size is the row count
		// expected once that page is appended.
		lv.setSelection(lv.getAdapter().getCount() - 1);
		waitFor(() -> lv.getAdapter().getCount() == size);
		waitForThumbnails(lv);
	}

	@Test
	public void keywordSearchIsTheDefaultAndListsMatches() throws Exception {
		// No page size is set here, so the request carries n=25 and page 1, and both matching rows
		// arrive in that first page.
		search(R.id.radioRecipes, "chocolate");
		Activity list = nextActivity();
		assertEquals(RecipeListActivity.class, list.getClass());
		assertEquals("Found 2 recipes", text(list, R.id.titleActionBar));
		assertEquals(List.of("Chocolate Chip Cookies", "Chocolate Cake"), titles(list));
		assertTrue(calls().get(0).startsWith("/android/search_recipes?n=25&page=1&q=chocolate"));
	}

	@Test
	public void thePageSizeSetInThePreferencesIsAskedForAndScrollingAppendsTheNextPage() throws Exception {
		// The page size goes through the preference screen's list rather than the preferences
		// directly, so this also checks the value that screen stores.
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		((ListPreference) prefs.findPreference("numresults")).setValue("10");
		search(R.id.radioRecipes, "e");
		Activity list = nextActivity();
		assertEquals("Found 12 recipes", text(list, R.id.titleActionBar));
		// The header already shows the full count of 12 while only the first 10 rows have come,
		// from a single request.
		waitFor(() -> titles(list).size() == 10);
		assertTrue(calls().get(0).startsWith("/android/search_recipes?n=10&page=1&q=e"));
		assertEquals(1, calls().size());

		// 10 + 2: reaching the end fetches page 2 with the last two rows, after which the list
		// holds all 12 in the order the pages gave them.
		scrollToEnd(list, 12);
		assertTrue(calls().get(1).startsWith("/android/search_recipes?n=10&page=2&q=e"));
		assertEquals(List.of("Fluffy Pancakes", "Cheese Omelette", "Overnight Oats", "Banana Bread",
				"Chocolate Chip Cookies", "Simple White Bread", "Roast Chicken", "Tomato Pasta", "Vegetable Soup",
				"Chocolate Cake", "Apple Pie", "Lemon Sorbet"), titles(list));
	}

	@Test
	public void titleSearchFetchesNextPagesOfTitles() throws Exception {
		// With one row per page the last row is on screen from the start, so page 2 is fetched
		// without scrolling, and the second call is that page.
		setPageSize("1");
		search(R.id.radioTitle, "bread");
		Activity list = nextActivity();
		assertEquals("Found 2 recipes", text(list, R.id.titleActionBar));
		waitFor(() -> titles(list).size() == 2);
		assertEquals(List.of("Banana Bread", "Simple White Bread"), titles(list));
		assertTrue(calls().get(1).startsWith("/android/search_titles?n=1&page=2&q=bread"));
	}

	@Test
	public void categorySearchThenATappedCategoryWithItsNextPage() throws Exception {
		setPageSize("2");
		search(R.id.radioCategory, "dessert");
		Activity categories = nextActivity();
		assertEquals(CategoryListActivity.class, categories.getClass());
		assertEquals("1 collections", text(categories, R.id.textTitleCategoryList));
		ListView lv = (ListView) categories.findViewById(R.id.listCategory);
		waitFor(() -> lv.getChildCount() == 1);
		assertEquals("3 recipes", text(categories, R.id.textCategoryCount));

		lv.getChildAt(0).performClick();
		Activity recipes = nextActivity();
		assertEquals(CategoryRecipeListActivity.class, recipes.getClass());
		// The header and the rows load separately, so both are awaited together.
		waitFor(() -> text(recipes, R.id.titleActionBar).equals("Dessert: 3 recipes") && titles(recipes).size() == 3);
		assertEquals(List.of("Chocolate Cake", "Apple Pie", "Lemon Sorbet"), titles(recipes));
		// The calls are the category search, then page 1 and page 2 of the tapped category, so
		// index 2 is page 2; this endpoint takes the page size as limit and the category as id.
		assertTrue(calls().get(2).startsWith("/android/category_recipes?limit=2&page=2&id=4"));
	}

	@Test
	public void ingredientSearchWithItsNextPage() throws Exception {
		setPageSize("2");
		search(R.id.radioIngredients, "egg, flour");
		Activity list = nextActivity();
		assertEquals(IngredientSearchActivity.class, list.getClass());
		waitFor(() -> text(list, R.id.titleActionBar).equals("egg, flour: 4 recipes") && titles(list).size() == 4);
		assertEquals(List.of("Fluffy Pancakes", "Banana Bread", "Chocolate Chip Cookies", "Chocolate Cake"), titles(list));
		// The query reaches the service as egg%2Cflour, the comma-separated list without the
		// space.
		assertTrue(calls().get(1).startsWith("/android/search_ingredients?limit=2&page=2&q=egg%2Cflour"));
	}

	/**
	 * The next page fails: the list keeps its first page and says why; once resumed, it asks the
	 * same page again.
	 */
	private void aFailedNextPageIsAskedAgain(Class<? extends Activity> cls, Intent intent, int first, int size)
			throws Exception {
		// From here page 2 fails, so the list shows the 500 error toast and keeps only its first
		// page.
		HttpServer proxy = failing("page=2");
		ActivityController<? extends Activity> list = Robolectric.buildActivity(cls, intent).setup();
		ListView lv = (ListView) list.get().findViewById(R.id.listResults);
		waitFor(() -> "Error: 500 Sorry, network down?".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(first, titles(list.get()).size());
		// currentPage stays at 1 after the failure, which is why resuming asks for page 2 again.
		assertEquals(1, app.currentPage);
		waitForThumbnails(lv);
		proxy.stop(0);
		// Stopping the failing server and pointing http.proxyPort at the service's port sends the
		// retried request to the service.
		System.setProperty("http.proxyPort", Integer.toString(service.port()));
		list.pause().resume();
		waitFor(() -> titles(list.get()).size() == size);
		waitForThumbnails(lv);
		// Clears the toast so the next run's wait for the same error text cannot be met by this
		// run's toast.
		ShadowToast.reset();
	}

	@Test
	public void aFailedNextPageKeepsEachListAndIsAskedAgain() throws Exception {
		// Each run gets a first page and one retried page: titles at one per page give 1 then 2,
		// ingredients at two per page give 2 then 4, and category 2 at two per page gives 2 then
		// 3.
		setPageSize("1");
		search(R.id.radioTitle, "bread");
		aFailedNextPageIsAskedAgain(RecipeListActivity.class, nextStarted(), 1, 2);
		setPageSize("2");
		aFailedNextPageIsAskedAgain(IngredientSearchActivity.class, new Intent(app, IngredientSearchActivity.class)
				.putExtra("ingredients", "egg, flour"), 2, 4);
		aFailedNextPageIsAskedAgain(CategoryRecipeListActivity.class, new Intent(app, CategoryRecipeListActivity.class)
				.putExtra("category_id", 2).putExtra("name", "Baking"), 2, 3);
	}

	@Test
	public void emptyKeywordsToastAndNoRequest() {
		// An empty keyword stops before any request: only the error toast, no new activity and no
		// call in the log.
		search(R.id.radioRecipes, "");
		assertEquals(app.getString(R.string.error_empty_keywords), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(calls().isEmpty());
	}

	@Test
	public void rowThumbnailsAreDownloadedAndCached() throws Exception {
		search(R.id.radioTitle, "pancakes");
		Activity list = nextActivity();
		ListView lv = (ListView) list.findViewById(R.id.listResults);
		File cached = thumbnail(5001);
		waitFor(() -> cached.exists() && lv.getChildCount() == 1
				&& lv.getChildAt(0).findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertNotNull(((BitmapDrawable) ((ImageView) lv.getChildAt(0).findViewById(R.id.imageRecipeThumb))
				.getDrawable()).getBitmap());
		// Reads service.requests rather than calls(), since calls() drops photo paths; the service
		// reads the 100 in the path as the width asked for.
		assertTrue(service.requests.contains("/images/r/100/5001.jpg"));
		assertTrue(cached.length() > 0);
	}

	@Test
	public void aRecycledRowShowsItsOwnRatingAndThumbnail() throws Exception {
		search(R.id.radioTitle, "chocolate");
		ListView lv = (ListView) nextActivity().findViewById(R.id.listResults);
		waitForThumbnails(lv);
		// With the cookies' cached file gone, getView(0) has to download that thumbnail again.
		thumbnail(5007).delete();
		View row = lv.getAdapter().getView(0, null, lv); // downloads the cookies' thumbnail again
		shadowOf(Looper.getMainLooper()).idle();
		// Running the main queue, then waiting until something is queued again, leaves the
		// cookies' download result pending when the row is reused.
		waitFor(() -> !shadowOf(Looper.getMainLooper()).isIdle(), false); // the download is posted
		lv.getAdapter().getView(1, row, lv); // the row now shows the cake
		shadowOf(Looper.getMainLooper()).idle();
		// The reused row must show the cake's rating and a bitmap made from the cake's cached file
		// 5011, not the cookies' image whose download finished after the row changed.
		assertEquals(4.9f, ((RatingBar) row.findViewById(R.id.ratingRecipe)).getRating(), 0.01);
		Bitmap thumb = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageRecipeThumb)).getDrawable()).getBitmap();
		assertEquals(thumbnail(5011).getPath(), shadowOf(thumb).getCreatedFromPath());
	}

	@Test
	public void aListsThumbnailLoaderEndsWithItsAdapter() throws Exception {
		search(R.id.radioTitle, "pancakes");
		ActivityController<RecipeListActivity> list = Robolectric.buildActivity(RecipeListActivity.class, nextStarted()).setup();
		ListView lv = (ListView) list.get().findViewById(R.id.listResults);
		waitForThumbnails(lv);
		Thread replaced = ((RecipeRowAdapter) lv.getAdapter()).imageLoaderThread;
		// Deleting the cached file makes the resumed list download the thumbnail again, so its
		// loader has work before the wait.
		thumbnail(5001).delete();
		list.pause().resume();
		waitForThumbnails(lv);
		Thread loader = ((RecipeRowAdapter) lv.getAdapter()).imageLoaderThread;
		list.pause().stop().destroy();
		// The loader read before pause and resume, and the one read after, must both have ended
		// once the activity is destroyed.
		waitFor(() -> replaced.getState() == Thread.State.TERMINATED && loader.getState() == Thread.State.TERMINATED);
	}
}
