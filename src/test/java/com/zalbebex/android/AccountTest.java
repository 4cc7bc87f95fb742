/*
 * Tests the account flow and the recipe box against the fake web service held in the service
 * field, which records requests, tokens issued per user and each user's box. The tests act the
 * parts the system would play: the account manager binding the authenticator and finishing
 * addAccount, and the sync manager driving the sync adapter through its binder. Box contents are
 * checked directly in the recipe_box table and through the box screen, its search and the sync
 * results.
 */
package com.zalbebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalbebex.android.activity.LoginActivity;
import com.zalbebex.android.activity.RecipeActivity;
import com.zalbebex.android.activity.RecipeBoxActivity;
import com.zalbebex.android.activity.RecipeBoxRow;
import com.zalbebex.android.activity.TestActivity;
import com.zalbebex.android.provider.RecipeBoxProvider;
import com.zalbebex.android.service.RecipeBoxService;
import com.zalbebex.android.syncadapter.RecipeSyncService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 7, the account and its login screen; job 8, the recipe box: add and remove, list, search,
 * sync.
 */
public class AccountTest extends AppTestBase {
	private static final String BOX = Constants.RECIPE_BOX_AUTHORITY;

	/** What the authenticator answers the account manager, in order. */
	private final List<Bundle> replies = new ArrayList<>();
	/**
	 * Errors and continuations are ignored, so a failed request shows up only as a missing reply.
	 */
	private final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
		public void onResult(Bundle b) {
			replies.add(b);
		}

		public void onRequestContinued() {
		}

		public void onError(int code, String message) {
		}
	};

	/** The account manager's part: binds the authenticator, in this test's process. */
	private IAccountAuthenticator authenticator() throws Exception {
		// Each call builds and binds a new authenticator, so getAuthToken and addAccount go
		// through the same path the account manager uses.
		shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		Field cached = AccountAuthenticatorService.class.getDeclaredField("sAccountAuthenticator");
		cached.setAccessible(true);
		cached.set(null, null); // an earlier test's, bound to its application
		AccountAuthenticatorService service = Robolectric.buildService(AccountAuthenticatorService.class).create().get();
		// The binder is wrapped as the AIDL interface so calls go through its stub as they would
		// across processes.
		return IAccountAuthenticator.Stub.asInterface(service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
	}

	/** The account manager's part: asks the authenticator to add an account; returns its login intent. */
	private Intent authenticatorLoginIntent() throws Exception {
		authenticator().addAccount(response, Constants.ACCOUNT_TYPE, Constants.AUTHTOKEN_TYPE, null, new Bundle());
		// The authenticator's first reply carries the login intent under KEY_INTENT.
		return replies.get(0).getParcelable(AccountManager.KEY_INTENT);
	}

	/** The account manager's part: hands the result to the app's pending addAccount callback. */
	private void finishPendingAddAccount() throws Exception {
		// Reads the shadow's private pending addAccount future and runs it through its private
		// start method, which fires the app's callback.
		Field pending = ShadowAccountManager.class.getDeclaredField("pendingAddFuture");
		pending.setAccessible(true);
		Object future = pending.get(null);
		// start is declared for the future's base type, so it is looked up by the superclass.
		Method start = ShadowAccountManager.class.getDeclaredMethod("start", future.getClass().getSuperclass());
		start.setAccessible(true);
		start.invoke(shadowOf(AccountManager.get(app)), future);
		// Cleared so that a later test does not find this one's future.
		pending.set(null, null);
	}

	private LoginActivity login(Intent intent, String user, String password) throws Exception {
		LoginActivity login = launch(intent);
		type(login, R.id.username_edit, user);
		type(login, R.id.password_edit, password);
		login.findViewById(R.id.ok_button).performClick();
		return login;
	}

	@Test
	public void theRecipeBoxMenuItemSignsInThroughTheLoginScreenAndTurnsSyncOn() throws Exception {
		AccountManager am = AccountManager.get(app);
		shadowOf(am).addAuthenticator(Constants.ACCOUNT_TYPE);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.itemRecipeBox);

		// Finishing the login sends the second reply, the authenticator result that carries the
		// token.
		LoginActivity login = login(authenticatorLoginIntent(), "cook", "pie");
		waitFor(login::isFinishing);
		Account account = am.getAccountsByType(Constants.ACCOUNT_TYPE)[0];
		assertEquals("cook", account.name);
		String token = am.peekAuthToken(account, Constants.AUTHTOKEN_TYPE);
		assertEquals("cook", service.tokens.get(token));
		// The reply's token is the one stored on the account, which the fake service maps back to
		// the user.
		assertEquals(token, replies.get(1).getString(AccountManager.KEY_AUTHTOKEN));

		// Only after the app's callback runs is sync turned on.
		finishPendingAddAccount();
		waitFor(() -> ContentResolver.getSyncAutomatically(account, BOX));
		// The app's callback turns on automatic sync, registers one periodic sync and requests one
		// manual sync.
		assertEquals(14400, ContentResolver.getPeriodicSyncs(account, BOX).get(0).period);
		assertEquals(1, ShadowContentResolver.getStatus(account, BOX).syncRequests);
		assertTrue(ShadowContentResolver.getStatus(account, BOX).syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
	}

	@Test
	public void emptyOrRefusedCredentialsAddNoAccount() throws Exception {
		Intent intent = authenticatorLoginIntent();
		LoginActivity login = login(intent, "", "pie");
		// The empty name is caught first; the password field is also empty on this launch.
		assertEquals(app.getString(R.string.login_activity_loginfail_text_both), text(login, R.id.message));
		login = login(intent, "cook", "");
		assertEquals(app.getString(R.string.login_activity_loginfail_text_pwmissing), text(login, R.id.message));
		// The local checks sent nothing to the service.
		assertTrue(service.requests.isEmpty());

		System.setProperty("http.proxyPort", "1"); // the service cannot be reached
		LoginActivity refused = login(intent, "cook", "pie");
		waitFor(() -> text(refused, R.id.message).equals(app.getString(R.string.login_activity_loginfail_text_both)));
		// The network failure leaves the screen open and adds no account.
		assertFalse(refused.isFinishing());
		assertEquals(0, AccountManager.get(app).getAccountsByType(Constants.ACCOUNT_TYPE).length);
	}

	@Test
	public void theAuthenticatorSignsInAgainOrAsksForTheNewPassword() throws Exception {
		Account account = signIn("cook");
		AccountManager am = AccountManager.get(app);
		// With the cached token gone, getAuthToken must sign in again with the stored password.
		am.invalidateAuthToken(Constants.ACCOUNT_TYPE, am.peekAuthToken(account, Constants.AUTHTOKEN_TYPE));
		authenticator().getAuthToken(response, account, Constants.AUTHTOKEN_TYPE, new Bundle());
		// Reply 0 holds a fresh token issued to the same user.
		assertEquals("cook", service.tokens.get(replies.get(0).getString(AccountManager.KEY_AUTHTOKEN)));

		am.setPassword(account, ""); // the service refuses it
		authenticator().getAuthToken(response, account, Constants.AUTHTOKEN_TYPE, new Bundle());
		// Reply 1 carries a login intent that prefills the account name.
		LoginActivity login = launch(replies.get(1).getParcelable(AccountManager.KEY_INTENT));
		assertEquals("cook", text(login, R.id.username_edit));
		type(login, R.id.password_edit, "pie");
		login.findViewById(R.id.ok_button).performClick();
		waitFor(login::isFinishing);
		// Signing in again updates the password of the existing account rather than adding a
		// second one.
		assertEquals(1, am.getAccountsByType(Constants.ACCOUNT_TYPE).length);
		assertEquals("pie", am.getPassword(account));
		String token = am.peekAuthToken(account, Constants.AUTHTOKEN_TYPE);
		assertEquals("cook", service.tokens.get(token));
		assertEquals(token, replies.get(2).getString(AccountManager.KEY_AUTHTOKEN));
	}

	private int boxRows(String title) {
		SQLiteDatabase db = new DbHelper(app).getReadableDatabase();
		// Counts box rows with exactly this title through a separate connection, which it closes.
		int n = db.query("recipe_box", null, "title=?", new String[] { title }, null, null, null).getCount();
		db.close();
		return n;
	}

	@Test
	public void addAndRemoveFromTheBoxOfARecipe() throws Exception {
		Account account = signIn("cook");
		RecipeActivity recipe = openRecipe("oats").get();
		recipe.findViewById(R.id.imageSettings).performClick();
		popup(R.id.popAddToBox).performClick();
		// The in-box marker changes as soon as the popup item is clicked, before the box service
		// has run.
		assertEquals(View.VISIBLE, recipe.findViewById(R.id.imageInBox).getVisibility());
		nextService(RecipeBoxService.class);
		waitFor(() -> app.getString(R.string.addedToBox).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, boxRows("Overnight Oats"));
		assertEquals(Set.of(103), service.boxes.get("cook"));
		// Adding to the box also requests one sync for the account.
		assertEquals(1, ShadowContentResolver.getStatus(account, BOX).syncRequests);

		recipe.findViewById(R.id.imageSettings).performClick();
		popup(R.id.popRemoveFromBox).performClick();
		assertEquals(View.GONE, recipe.findViewById(R.id.imageInBox).getVisibility());
		nextService(RecipeBoxService.class);
		waitFor(() -> app.getString(R.string.removedFromBox).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, boxRows("Overnight Oats"));
		assertTrue(service.boxes.get("cook").isEmpty());
	}

	@Test
	public void aRefusedTokenToastsTheBoxFailure() throws Exception {
		Account account = signIn("cook");
		AccountManager.get(app).setAuthToken(account, Constants.AUTHTOKEN_TYPE, "stale");
		RecipeActivity recipe = openRecipe("oats").get();
		shadowOf(recipe).clickMenuItem(R.id.itemAddRecipe);
		nextService(RecipeBoxService.class);
		waitFor(() -> app.getString(R.string.ErrorAddedToBox).equals(ShadowToast.getTextOfLatestToast()));
		// A stale token gives the failure toast and leaves the service's box unset.
		assertNull(service.boxes.get("cook"));
	}

	@Test
	public void withoutAnAccountAddingToTheBoxAsksToSignIn() throws Exception {
		RecipeActivity recipe = openRecipe("oats").get();
		shadowOf(recipe).clickMenuItem(R.id.itemAddRecipe);
		// Without an account nothing is stored and the marker stays hidden.
		assertEquals(app.getString(R.string.needAccount), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, recipe.findViewById(R.id.imageInBox).getVisibility());
		assertEquals(0, boxRows("Overnight Oats"));
	}

	private void putInBox(int recipe_id, String title) {
		SQLiteDatabase db = new DbHelper(app).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("recipe_id", recipe_id);
		values.put("title", title);
		values.put("description", "d");
		// Ratings follow recipe_id % 5: 104 gives 4, 106 gives 1, 110 gives 0 and 111 gives 1.
		values.put("rating", recipe_id % 5);
		values.put("photo_id", recipe_id + 4901); // a thumbnail of its own
		db.insert("recipe_box", null, values);
		db.close();
	}

	private static List<String> shownTitles(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.listResults);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			titles.add(((TextView) lv.getChildAt(i).findViewById(R.id.textTitle)).getText().toString());
		}
		return titles;
	}

	@Test
	public void theBoxListsSearchesAndAsksForASync() throws Exception {
		Account account = signIn("cook");
		putInBox(104, "Banana Bread");
		putInBox(106, "Simple White Bread");
		putInBox(110, "Chocolate Cake");
		// A row with a null title is listed first, as "Pending sync".
		putInBox(111, null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.itemRecipeBox);
		ActivityController<RecipeBoxActivity> controller = Robolectric.buildActivity(RecipeBoxActivity.class,
				nextStarted()).setup();
		RecipeBoxActivity box = controller.get();
		waitFor(() -> shownTitles(box).size() == 4);
		waitForThumbnails((ListView) box.findViewById(R.id.listResults));
		assertEquals("Found 4 recipes", text(box, R.id.titleActionBar));
		// The other titles appear in alphabetical order.
		assertEquals(List.of("Pending sync", "Banana Bread", "Chocolate Cake", "Simple White Bread"), shownTitles(box));
		ListView lv = (ListView) box.findViewById(R.id.listResults);
		// Position 1 (Banana Bread, rating 4) is built fresh, then its view is reused for position
		// 2 (Chocolate Cake, rating 0).
		View row = lv.getAdapter().getView(2, lv.getAdapter().getView(1, null, lv), lv); // recycled
		// Zero proves the recycled row's old rating of 4 was overwritten.
		assertEquals(0, ((RatingBar) row.findViewById(R.id.ratingRecipe)).getRating(), 0.01);

		box.findViewById(R.id.imageSettings).performClick();
		popup(R.id.popSyncRecipebox).performClick();
		assertEquals(1, ShadowContentResolver.getStatus(account, BOX).syncRequests);
		// The popup's sync request carries a "force" extra.
		assertTrue(ShadowContentResolver.getStatus(account, BOX).syncExtras.getBoolean("force"));
		// Kept so the test can check that pausing and resuming ends the old image loader thread.
		Thread replaced = ((RecipeBoxRow) lv.getAdapter()).imageLoaderThread;
		controller.pause().resume();
		waitFor(() -> replaced.getState() == Thread.State.TERMINATED);
		AccountManager.get(app).removeAccountExplicitly(account); // the sync then asks to sign in
		box.findViewById(R.id.imageSettings).performClick();
		popup(R.id.popSyncRecipebox).performClick();
		assertEquals(app.getString(R.string.needAccount), ShadowToast.getTextOfLatestToast());
		// The provider answers a MIME type for its content URI.
		assertNotNull(app.getContentResolver().getType(RecipeBoxProvider.CONTENT_URI));

		// A search intent filters the box by title: "bread" matches two titles and leaves out
		// Chocolate Cake.
		Intent search = new Intent(app, RecipeBoxActivity.class).setAction(Intent.ACTION_SEARCH)
				.putExtra(SearchManager.QUERY, "bread");
		RecipeBoxActivity found = launch(search);
		waitFor(() -> shownTitles(found).size() == 2);
		assertEquals(List.of("Banana Bread", "Simple White Bread"), shownTitles(found));
	}

	/** The sync framework's part: runs a sync through the service's binder and waits for it. */
	private SyncResult sync(Account account) throws Exception {
		RecipeSyncService syncService = Robolectric.buildService(RecipeSyncService.class).create().get();
		// The binder is wrapped as ISyncAdapter, as the sync manager would see it.
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(syncService.onBind(new Intent("android.content.SyncAdapter")));
		// A one-element array lets the callback hand back the result, since startSync returns
		// before the sync ends.
		SyncResult[] result = new SyncResult[1];
		ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the sync manager calls from the system
		adapter.startSync(new ISyncContext.Stub() {
			public void sendHeartbeat() {
			}

			public void onFinished(SyncResult r) {
				result[0] = r;
			}
		}, BOX, account, new Bundle());
		waitFor(() -> result[0] != null);
		return result[0];
	}

	@Test
	public void aSyncReplacesTheLocalBoxWithTheServices() throws Exception {
		Account account = signIn("cook");
		putInBox(104, "Banana Bread");
		// The service's box holds 107 and 102, while the local box holds only 104.
		service.boxes.put("cook", new java.util.LinkedHashSet<>(List.of(107, 102)));
		SyncResult result = sync(account);
		assertFalse(result.hasError());
		// The local row not in the service's box is gone, and both service recipes are stored by
		// title.
		assertEquals(0, boxRows("Banana Bread"));
		assertEquals(1, boxRows("Roast Chicken"));
		assertEquals(1, boxRows("Cheese Omelette"));
		// Each recipe is fetched by id, sent with nothing after "uuid=".
		assertTrue(service.requests.contains("/android/recipe/107?uuid="));
	}

	@Test
	public void aRefusedSyncTokenPostsTheCredentialsNotification() throws Exception {
		Account account = signIn("cook");
		AccountManager.get(app).setAuthToken(account, Constants.AUTHTOKEN_TYPE, "stale");
		putInBox(104, "Banana Bread");
		SyncResult result = sync(account);
		// The refused token is counted as one auth exception in the sync stats.
		assertEquals(1, result.stats.numAuthExceptions);
		NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
		assertEquals("ZalbeBex, check your credentials", shadowOf(nm).getNotification(1).tickerText);
		// A failed sync leaves the local box unchanged.
		assertEquals(1, boxRows("Banana Bread"));
	}

	@Test
	public void testScreenListsTheAccountShowsAndInvalidatesItsToken() throws Exception {
		Account account = signIn("cook");
		AccountManager am = AccountManager.get(app);
		String token = am.peekAuthToken(account, Constants.AUTHTOKEN_TYPE);
		TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
		test.findViewById(R.id.buttonTestAccounts).performClick();
		waitFor(() -> text(test, R.id.textTest).equals("Account: cook\nToken: " + token + "\n"));
		test.findViewById(R.id.buttonTestInvalidate).performClick();
		// The test screen's invalidate button clears the cached token.
		assertNull(am.peekAuthToken(account, Constants.AUTHTOKEN_TYPE));
	}
}
