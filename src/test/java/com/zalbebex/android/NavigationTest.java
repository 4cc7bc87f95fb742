/*
 * Drives the top lists, the preferences and the options menus and popups under Robolectric, and
 * checks which screen or request each tap leads to. choose fills a RoboMenu through the activity's
 * own menu callbacks, picks an item and returns the next recorded start. top resolves such an
 * intent, launches TopRecipesActivity and waits for its thumbnails; ids reads the recipe_id column
 * from the list adapter's cursor rows. The expected ids and request paths come from the data the
 * RecipeWebService serves, and the sync_id extra, 1 to 4 in menu order, selects the list.
 */
package com.zalbebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.zalbebex.android.activity.CategoryListActivity;
import com.zalbebex.android.activity.MyPhotosActivity;
import com.zalbebex.android.activity.RecipeActivity;
import com.zalbebex.android.activity.RecipeBoxActivity;
import com.zalbebex.android.activity.TopRecipesActivity;
import com.zalbebex.android.service.RecipeCacheService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 9, the top lists; job 11, the preferences; job 12, the options menus and popups.
 */
public class NavigationTest extends AppTestBase {

	/** Picks an item of the screen's own options menu; returns the intent it starts. */
	private Intent choose(Activity a, int itemId) {
		// The RoboMenu is filled by the activity's own onCreateOptionsMenu, so the items and their
		// handling are the app's, with no menu ever shown.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(itemId);
		// Fails on a missing item with a clear message instead of a NullPointerException in
		// onOptionsItemSelected.
		assertNotNull(item);
		a.onOptionsItemSelected(item);
		// Gives null when the item only opened a popup or finished the screen, as itemNavigation
		// and itemRefineSearch do below.
		return shadowOf(app).getNextStartedActivity();
	}

	private static List<Integer> ids(Activity list) {
		ListView lv = (ListView) list.findViewById(R.id.listResults);
		List<Integer> ids = new ArrayList<>();
		// The adapter is null until the list has loaded, which gives an empty result; each item is
		// the cursor moved to that row.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			Cursor c = (Cursor) lv.getAdapter().getItem(i);
			ids.add(c.getInt(c.getColumnIndex("recipe_id")));
		}
		return ids;
	}

	private TopRecipesActivity top(Intent intent) throws Exception {
		// Checked before launch, so a wrong target fails here rather than as a ClassCastException.
		assertEquals(TopRecipesActivity.class, resolve(intent));
		TopRecipesActivity top = launch(intent);
		waitForThumbnails((ListView) top.findViewById(R.id.listResults));
		return top;
	}

	@Test
	public void theTopListsFromThePopupsAndMenusAndATappedRowOpens() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The logo opens a navigation popup whose Top row opens a second popup; popup() reads only
		// the latest one, so the clicks must come in this order.
		main.findViewById(R.id.buttonLogo).performClick();
		popup(R.id.popNavTop).performClick();
		popup(R.id.popTopRecipes).performClick();
		TopRecipesActivity rated = top(shadowOf(app).getNextStartedActivity());
		assertEquals("Top rated", text(rated, R.id.titleActionBar));
		assertEquals(List.of(110, 104, 107, 101, 105, 111, 103, 108, 106, 102), ids(rated));
		assertTrue(service.requests.contains("/android/top_10_rated?n=10"));

		// The main screen's own menu also offers the top lists; only the first three rows are
		// compared.
		assertEquals(List.of(110, 104, 107), ids(top(choose(main, R.id.itemTopPrinted))).subList(0, 3));
		// The settings image on a top list opens its actions popup, which offers the latest-photos
		// list.
		rated.findViewById(R.id.imageSettings).performClick();
		popup(R.id.popButtonLatestPhotos).performClick();
		TopRecipesActivity photos = top(shadowOf(app).getNextStartedActivity());
		assertEquals("Latest photos", text(photos, R.id.titleActionBar));
		assertEquals(List.of(111, 110, 108, 107, 105, 104, 102, 101), ids(photos));
		assertEquals(List.of(112, 111, 109), ids(top(choose(main, R.id.itemLatestRecipes))).subList(0, 3));

		((ListView) rated.findViewById(R.id.listResults)).getChildAt(0).performClick();
		nextService(RecipeCacheService.class);
		// peek waits without consuming the start, so the get on the next line can check it.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(RecipeActivity.class, resolve(shadowOf(app).getNextStartedActivity()));
	}

	@Test
	public void load100AndThePreferenceAskForAHundred() throws Exception {
		// sync_id 1 is the top-rated list, which asks for n=10.
		ActivityController<TopRecipesActivity> controller = Robolectric.buildActivity(TopRecipesActivity.class,
				new Intent(app, TopRecipesActivity.class).putExtra("sync_id", 1)).setup();
		TopRecipesActivity rated = controller.get();
		waitForThumbnails((ListView) rated.findViewById(R.id.listResults));
		controller.pause().resume(); // shows the stored list again, without asking for it
		// Exactly one /android/ request shows that the resume reused the stored list; other paths,
		// such as images, are filtered out.
		assertEquals(10, ids(rated).size());
		assertEquals(List.of("/android/top_10_rated?n=10"),
				service.requests.stream().filter(r -> r.startsWith("/android/")).toList());
		// Load 100 starts a new list screen and finishes the old one; the 12 rows are every entry
		// the server holds, though 100 were asked for.
		TopRecipesActivity hundred = top(choose(rated, R.id.itemLoad100));
		assertTrue(rated.isFinishing());
		assertEquals(12, ids(hundred).size());
		assertTrue(service.requests.contains("/android/top_10_rated?n=100"));

		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		((CheckBoxPreference) prefs.findPreference("enable_top100")).setChecked(true);
		// sync_id 4, the latest-recipes list, now asks for 100 rows.
		top(new Intent(app, TopRecipesActivity.class).putExtra("sync_id", 4));
		assertTrue(service.requests.contains("/android/most_recent?n=100"));
	}

	@Test
	public void aServerErrorOrAnEmptyTopListFinishesWithAToast() throws Exception {
		// Every request gets a 500 with an empty body.
		HttpServer broken = answerAll(500, "");
		// launch is used, not top, because the failing screen finishes before any thumbnail shows.
		TopRecipesActivity failed = launch(new Intent(app, TopRecipesActivity.class).putExtra("sync_id", 2));
		waitFor(failed::isFinishing);
		assertEquals(app.getString(R.string.errorServer), ShadowToast.getTextOfLatestToast());
		// stop(0) closes at once; the proxy port still points at this stopped server until the
		// next answerAll moves it.
		broken.stop(0);

		// A well-formed answer with count 0 takes the no-matches path rather than the server-error
		// path.
		broken = answerAll(200, "<recipes><count>0</count></recipes>");
		TopRecipesActivity empty = launch(new Intent(app, TopRecipesActivity.class).putExtra("sync_id", 3));
		waitFor(empty::isFinishing);
		assertEquals(app.getString(R.string.infoSorryNoMatches), ShadowToast.getTextOfLatestToast());
		broken.stop(0);
	}

	@Test
	public void theOptionsMenusGoWhereTheyAreMeantTo() throws Exception {
		signIn("cook");
		Activity base = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
		assertEquals(MainActivity.class, resolve(choose(base, R.id.itemSearchPage)));
		assertEquals(RecipeListActivity.class, resolve(choose(base, R.id.itemSearchResults)));
		assertEquals(RecipeBoxActivity.class, resolve(choose(base, R.id.itemRecipeBox)));
		assertEquals(MyPhotosActivity.class, resolve(choose(base, R.id.itemMyPhotos)));
		assertEquals(PrefsActivity.class, resolve(choose(base, R.id.itemPrefs)));
		// The four top-list items must start screens with sync_id 1 to 4 in this order; 0 would
		// mean the extra is missing.
		int[] tops = { R.id.itemTopRated, R.id.itemTopPrinted, R.id.itemLatestPhotos, R.id.itemLatestRecipes };
		for (int i = 0; i < tops.length; i++) {
			assertEquals(i + 1, choose(base, tops[i]).getIntExtra("sync_id", 0));
		}

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(PrefsActivity.class, resolve(choose(main, R.id.itemPrefs)));
		assertEquals(RecipeBoxActivity.class, resolve(choose(main, R.id.itemRecipeBox)));

		RecipeActivity recipe = openRecipe("soup").get();
		assertEquals(MainActivity.class, resolve(choose(recipe, R.id.itemSearchPage)));
		assertEquals(PrefsActivity.class, resolve(choose(recipe, R.id.itemPrefs)));
		// itemNavigation opens a popup instead of starting a screen; from a recipe, the popup
		// shows the last-search row.
		choose(recipe, R.id.itemNavigation);
		assertEquals(View.VISIBLE, popup(R.id.layoutNavLastSearch).getVisibility());
		choose(recipe, R.id.itemActions);
		assertNotNull(popup(R.id.layoutPopButtonShare));

		RecipeListActivity list = Robolectric.buildActivity(RecipeListActivity.class).setup().get();
		choose(list, R.id.itemNavigation);
		// On the results list, the same popup hides its last-search row.
		assertEquals(View.GONE, popup(R.id.layoutNavLastSearch).getVisibility());
		// Refine search finishes the results list instead of starting the search screen.
		choose(list, R.id.itemRefineSearch);
		assertTrue(list.isFinishing());
		// A new list is built because the first one has already finished.
		RecipeListActivity refined = Robolectric.buildActivity(RecipeListActivity.class).setup().get();
		refined.findViewById(R.id.imageSettings).performClick();
		popup(R.id.popRefineSearch).performClick();
		assertTrue(refined.isFinishing());

		RecipeBoxActivity box = Robolectric.buildActivity(RecipeBoxActivity.class).setup().get();
		choose(box, R.id.itemNavigation);
		// The recipe box hides its own row in the navigation popup.
		assertEquals(View.GONE, popup(R.id.layoutNavRecipeBox).getVisibility());
		choose(box, R.id.itemActions);
		assertNotNull(popup(R.id.layoutSyncRecipeBox));
	}

	@Test
	public void theNavPopupRowsGoWhereTheyAreMeantTo() throws Exception {
		signIn("cook");
		RecipeListActivity list = Robolectric.buildActivity(RecipeListActivity.class).setup().get();
		// The logo is tapped again before each row, so popup() reads a newly opened popup.
		list.findViewById(R.id.actionLogo).performClick();
		popup(R.id.popNavHome).performClick();
		assertEquals(MainActivity.class, resolve(shadowOf(app).getNextStartedActivity()));
		list.findViewById(R.id.actionLogo).performClick();
		popup(R.id.layoutNavRecipeBox).performClick();
		assertEquals(RecipeBoxActivity.class, resolve(shadowOf(app).getNextStartedActivity()));
		list.findViewById(R.id.actionLogo).performClick();
		// The back row finishes the list without starting another screen.
		popup(R.id.popButtonNavBack).performClick();
		assertTrue(list.isFinishing());

		RecipeBoxActivity box = Robolectric.buildActivity(RecipeBoxActivity.class).setup().get();
		box.findViewById(R.id.actionLogo).performClick();
		popup(R.id.popNavLastSearch).performClick();
		assertEquals(RecipeListActivity.class, resolve(shadowOf(app).getNextStartedActivity()));
		box.findViewById(R.id.actionLogo).performClick();
		// The top-recipes row opens a sub-popup, and its just-added row starts the list with
		// sync_id 4.
		popup(R.id.layoutNavTopRecipes).performClick();
		popup(R.id.popJustAdded).performClick();
		assertEquals(4, shadowOf(app).getNextStartedActivity().getIntExtra("sync_id", 0));
	}
}
