/*
 * Opens recipes through openRecipe and checks the recipe screen, the services that fetch its
 * photos and thumbnails, the hi-res photo in landscape, sharing, rating and email, and
 * DbHelper.fetchRecipe against bad answers. The services the screen starts are run with
 * nextService in the order the screen starts them. Their results come back as broadcasts, which
 * sent filters by action. answerAll swaps in a failing server for error cases. The
 * RecipeWebService records request paths, ratings and emails, so the tests can check what reached
 * it.
 */
package com.zalbebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalbebex.android.activity.RecipeActivity;
import com.zalbebex.android.service.EmailService;
import com.zalbebex.android.service.RatingService;
import com.zalbebex.android.service.RecipeCacheService;
import com.zalbebex.android.service.RecipeHiResPhotoService;
import com.zalbebex.android.service.RecipePhotoService;
import com.zalbebex.android.service.ThumbnailsService;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 5, opening a recipe and its screen; job 6, rating it and emailing it.
 */
public class RecipeTest extends AppTestBase {

	/**
	 * Callers read this only after a photo has been set on the view.
	 */
	private Bitmap mainPhoto(RecipeActivity recipe) {
		return ((BitmapDrawable) ((ImageView) recipe.findViewById(R.id.imageMainPhoto)).getDrawable()).getBitmap();
	}

	private String photoFile(int photo_id) {
		// Photos are cached under getPhotoHash of the id at size 470, so this is the file the main
		// photo should be decoded from.
		return new File(app.cachePhotoDir, NetworkUtilities.getPhotoHash(photo_id, 470)).getPath();
	}

	@Test
	public void aTappedRowOpensTheRecipeWithItsPhotosAndGallery() throws Exception {
		RecipeActivity recipe = openRecipe("pancakes").get();
		assertEquals("Fluffy Pancakes", text(recipe, R.id.textTitle));
		assertEquals("Fluffy Pancakes", text(recipe, R.id.titleActionBar));
		// A tolerance of 0.01 is used because the rating bar holds a float.
		assertEquals(4.5f, ((RatingBar) recipe.findViewById(R.id.ratingBar)).getRating(), 0.01);
		assertEquals("Thick breakfast pancakes with a golden crust.", text(recipe, R.id.textDescription));
		assertTrue(text(recipe, R.id.textDirections).startsWith("Whisk the dry ingredients."));
		ViewGroup lines = (ViewGroup) recipe.findViewById(R.id.layoutIngredients);
		// Each ingredient is one child row of layoutIngredients, and line joins the shown parts of
		// a row.
		assertEquals(4, lines.getChildCount());
		assertEquals("2 cups flour sifted", line(lines.getChildAt(0)));
		assertEquals("2 tbsp butter melted", line(lines.getChildAt(3)));

		// RecipePhotoService must be run before waiting, or no photo would arrive; the first
		// photo, 5001, becomes the main one.
		nextService(RecipePhotoService.class);
		waitFor(() -> ((ImageView) recipe.findViewById(R.id.imageMainPhoto)).getDrawable() != null);
		assertEquals(photoFile(5001), shadowOf(mainPhoto(recipe)).getCreatedFromPath());

		nextService(ThumbnailsService.class);
		Gallery gallery = (Gallery) recipe.findViewById(R.id.galleryPhotos);
		waitFor(() -> gallery.getAdapter() != null);
		assertEquals(3, gallery.getAdapter().getCount());
		// Tapping gallery item 1 starts RecipePhotoService again for photo 5002, which replaces
		// the main photo.
		gallery.performItemClick(gallery.getAdapter().getView(1, null, gallery), 1, 1);
		nextService(RecipePhotoService.class);
		waitFor(() -> photoFile(5002).equals(shadowOf(mainPhoto(recipe)).getCreatedFromPath()));
	}

	private static String line(View row) {
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] { R.id.textAmount, R.id.textMeasure, R.id.textName, R.id.textPrep }) {
			TextView t = (TextView) row.findViewById(id);
			// Hidden or empty parts are skipped, so a row with amount 1, an empty measure and the
			// name egg gives "1 egg".
			if (t.getVisibility() == View.VISIBLE && t.length() > 0) {
				sb.append(sb.length() > 0 ? " " : "").append(t.getText());
			}
		}
		return sb.toString();
	}

	@Test
	public void aCachedRecipeOpensWithoutARequest() throws Exception {
		openRecipe("omelette");
		// The first open fetches and stores the recipe; the count is taken here so the check below
		// can show the second open added no fetch.
		int fetches = countRecipeFetches();
		RecipeActivity again = openRecipe("omelette").get();
		assertEquals("Cheese Omelette", text(again, R.id.textTitle));
		assertEquals(1, fetches);
		assertEquals(1, countRecipeFetches());
	}

	private int countRecipeFetches() {
		return (int) service.requests.stream().filter(r -> r.startsWith("/android/recipe/")).count();
	}

	private static void rotate(ActivityController<RecipeActivity> controller, int orientation) {
		// Copies the current configuration and changes only the orientation; configurationChange
		// then recreates the activity or notifies it, as its manifest entry declares.
		Configuration config = new Configuration(controller.get().getResources().getConfiguration());
		config.orientation = orientation;
		controller.configurationChange(config);
	}

	/** The broadcasts sent with the action, in order. */
	private List<Intent> sent(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Keeps only broadcasts with this action, in the order they were sent.
		sent.removeIf(i -> !action.equals(i.getAction()));
		return sent;
	}

	/** The hi-res photo service's latest report. */
	private Intent hiResReport() {
		List<Intent> sent = sent(RecipeActivity.PHOTO_HI_RES_READY);
		// Reports add up across rotations, so the last one belongs to the most recent service run.
		return sent.get(sent.size() - 1);
	}

	@Test
	public void landscapeShowsTheHiResPhoto() throws Exception {
		ActivityController<RecipeActivity> controller = openRecipe("chicken");
		// The photo service runs first, so the portrait photo is in place before the rotation.
		nextService(RecipePhotoService.class);
		// Every request now gets a 200 whose body is not an image, so the hi-res photo cannot be
		// decoded.
		HttpServer broken = answerAll(200, "notaphoto");
		rotate(controller, Configuration.ORIENTATION_LANDSCAPE);
		Service failed = nextService(RecipeHiResPhotoService.class);
		waitFor(() -> shadowOf(failed).isStoppedBySelf());
		// The default is true, so a report without the extra would also fail this check.
		assertFalse(hiResReport().getBooleanExtra("success", true));
		broken.stop(0);
		// Stopping the broken server does not move the proxy, so the port is pointed back at the
		// RecipeWebService here.
		System.setProperty("http.proxyPort", Integer.toString(service.port()));

		rotate(controller, Configuration.ORIENTATION_PORTRAIT);
		// Going back to portrait and then to landscape again starts a fresh hi-res fetch.
		rotate(controller, Configuration.ORIENTATION_LANDSCAPE);
		Service hiRes = nextService(RecipeHiResPhotoService.class);
		waitFor(() -> shadowOf(hiRes).isStoppedBySelf());
		// The default is false here, so only an explicit true passes.
		assertTrue(hiResReport().getBooleanExtra("success", false));
		// Waits until the main photo has been replaced by the 1024-wide hi-res bitmap.
		waitFor(() -> mainPhoto(controller.get()).getWidth() == 1024);
		// The uuid parameter is sent empty in this setup.
		assertTrue(service.requests.contains("/android/get_xl?id=5008&uuid="));
		assertTrue(service.requests.stream().anyMatch(r -> r.startsWith("/images/recipes/xl_")));
	}

	@Test
	public void eachThumbnailBatchReportsItsOwnPhotosAndARestartWithoutIntentStops() throws Exception {
		String all = "5001,5002,5003,5004,5005,5006,5007,5008,5009,5010,5011,5012,5013";
		ThumbnailsService thumbnails = Robolectric.buildService(ThumbnailsService.class).create().get();
		// A batch of 13 ids and a batch of one run on the same instance; each report must carry
		// its own batch's ids.
		thumbnails.onStartCommand(new Intent(app, ThumbnailsService.class).putExtra("photo_ids", all), 0, 1);
		thumbnails.onStartCommand(new Intent(app, ThumbnailsService.class).putExtra("photo_ids", "5004"), 0, 2);
		// The two reports may arrive in either order, so they are compared as a set.
		waitFor(() -> sent(RecipeActivity.THUMBNAILS_READY).size() == 2);
		Set<String> reported = new HashSet<>();
		sent(RecipeActivity.THUMBNAILS_READY).forEach(i -> reported.add(i.getStringExtra("photo_ids")));
		assertEquals(Set.of(all, "5004"), reported);

		ThumbnailsService restarted = Robolectric.buildService(ThumbnailsService.class).create().get();
		restarted.onStartCommand(null, Service.START_FLAG_RETRY, 1); // the system restarts it without an intent
		assertTrue(shadowOf(restarted).isStoppedBySelf());
	}

	@Test
	public void viewOnWebAndShare() throws Exception {
		RecipeActivity recipe = openRecipe("banana").get();
		recipe.findViewById(R.id.buttonURL).performClick();
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://cookbook.example/recipe/104", web.getDataString());

		shadowOf(recipe).clickMenuItem(R.id.itemShareRecipe);
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Banana Bread: http://cookbook.example/recipe/104", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void ratingSendsTheChosenStars() throws Exception {
		RecipeActivity recipe = openRecipe("sorbet").get();
		recipe.findViewById(R.id.buttonRate).performClick();
		((RatingBar) popup(R.id.ratingRecipe)).setRating(5);
		popup(R.id.submitRating).performClick();
		nextService(RatingService.class);
		waitFor(() -> app.getString(R.string.submitRatingSuccess).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("4.13/3", service.rating(112)); // (3.7 * 2 + 5) / 3
	}

	@Test
	public void aRatingTheServiceRefusesToastsFailure() throws Exception {
		RecipeActivity recipe = openRecipe("sorbet").get();
		recipe.findViewById(R.id.buttonRate).performClick();
		popup(R.id.submitRating).performClick(); // no stars chosen
		nextService(RatingService.class);
		waitFor(() -> app.getString(R.string.submitRatingFail).equals(ShadowToast.getTextOfLatestToast()));
		// The average and the vote count are unchanged, because the zero-star rating was refused.
		assertEquals("3.70/2", service.rating(112));
	}

	@Test
	public void emailMeFromTheActionsPopup() throws Exception {
		signIn("cook");
		RecipeActivity recipe = openRecipe("pasta").get();
		recipe.findViewById(R.id.imageSettings).performClick();
		popup(R.id.popEmailMe).performClick();
		nextService(EmailService.class);
		waitFor(() -> app.getString(R.string.emailSuccess).equals(ShadowToast.getTextOfLatestToast()));
		// The RecipeWebService records each email as user:recipe_id.
		assertEquals("cook:108", service.emails.get(0));
	}

	@Test
	public void aRefusedEmailToastsFailureAndInvalidatesTheToken() throws Exception {
		Account account = signIn("cook");
		AccountManager am = AccountManager.get(app);
		// A token the server refuses, so the email request fails.
		am.setAuthToken(account, Constants.AUTHTOKEN_TYPE, "stale");
		RecipeActivity recipe = openRecipe("pasta").get();
		shadowOf(recipe).clickMenuItem(R.id.itemActions);
		popup(R.id.layoutPopButtonEmailMe).performClick();
		nextService(EmailService.class);
		// The reauthenticating toast comes last, so the earlier failure toast is checked with
		// showedToast.
		waitFor(() -> app.getString(R.string.reauthenticating).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.emailFail)));
		assertNull(am.peekAuthToken(account, Constants.AUTHTOKEN_TYPE));
		assertTrue(service.emails.isEmpty());
	}

	@Test
	public void anUnknownRecipeOpensNothing() throws Exception {
		// Recipe 999 is not in the served data.
		Service cache = startCache(999);
		waitFor(() -> shadowOf(cache).isStoppedBySelf());
		// Runs any work the service posted before stopping, so a late screen start would show up
		// in the check below.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private Service startCache(int recipe_id) throws Exception {
		// startService only records the intent; nextService then runs the service.
		app.startService(new Intent(app, RecipeCacheService.class).putExtra("recipe_id", recipe_id));
		return nextService(RecipeCacheService.class);
	}

	/** fetchRecipe against a server that answers every request with status and body. */
	private String fetchFrom(int status, String body) throws Exception {
		HttpServer broken = answerAll(status, body);
		try {
			DbHelper dbHelper = new DbHelper(app);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Fetches recipe 7 into the app's database; the checks below show it returns null on
			// success and an error text otherwise.
			String error = dbHelper.fetchRecipe(db, 7, null);
			// A non-200 answer must never leave recipe 7 in the cache.
			assertFalse(dbHelper.recipeInCache(db, 7) && status != 200);
			db.close();
			return error;
		} finally {
			// finally stops the server even when an assertion fails; http.proxyPort is only reset
			// by the next test's setup.
			broken.stop(0);
		}
	}

	@Test
	public void fetchRecipeReportsServerErrorsAndMissingElements() throws Exception {
		// A 500 is an error whatever the body.
		assertNotNull(fetchFrom(500, "<recipes/>"));
		// One complete ingredient line, with an empty measure and preparation.
		String lines = "<ingredient_line><amount>1</amount><measure/><ingredient_id>3</ingredient_id><name>egg</name>"
				+ "<preparation/><sort_order>1</sort_order></ingredient_line>";
		// All fields present, so the fetch succeeds.
		assertNull(fetchFrom(200, "<recipes><recipe><id>7</id><title>T</title><rating>3</rating><url>u</url><desc>d</desc>"
				+ "<ingredients>egg</ingredients><directions>x</directions>" + lines + "</recipe></recipes>"));
		// The same recipe without a title is an error.
		assertNotNull(fetchFrom(200, "<recipes><recipe><id>7</id><rating>3</rating><url>u</url><desc>d</desc>"
				+ "<ingredients>egg</ingredients><directions>x</directions></recipe></recipes>"));
		// An ingredient line without a name is an error.
		assertNotNull(fetchFrom(200, "<recipes><recipe><id>7</id><title>T</title><rating>3</rating><url>u</url>"
				+ "<desc>d</desc><ingredients>egg</ingredients><directions>x</directions>"
				+ lines.replace("<name>egg</name>", "") + "</recipe></recipes>"));
	}
}
