/*
 * Shared base for the app's screens: it removes the window title, keeps the application object,
 * and supplies the options menu, two popup menus and the account handling that subclasses reuse.
 * Menu items, popup rows and popup buttons all lead into the same small set of navigation helpers,
 * and four of those open TopRecipesActivity with different "sync_id" extras. Recipe Box access
 * depends on an account of type "com.zalbebex": without one, the add-account flow starts instead,
 * and once it succeeds, sync for the recipe box authority is turned on and started. The nav popup
 * can open the top popup, so popTop and navMenu hold whichever window was built last.
 */
package com.zalbebex.android.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbebex.android.Constants;
import com.zalbebex.android.DbHelper;
import com.zalbebex.android.MainActivity;
import com.zalbebex.android.PrefsActivity;
import com.zalbebex.android.R;
import com.zalbebex.android.RLApplication;
import com.zalbebex.android.RecipeListActivity;

import java.io.IOException;

public class BaseActivity extends Activity {

	private static final String TAG = "RL BaseActivity";

	/**
	 * Replaced on each initiateTopPop call. Its row listeners dismiss it without a null check;
	 * this works because those listeners are only attached inside initiateTopPop, after the window
	 * is assigned.
	 */
	public PopupWindow popTop;
	/**
	 * Replaced on each initiateNavPop call; the nav listeners check it for null before dismissing.
	 */
	public PopupWindow navMenu;

	public ImageView actionLogo;
	/**
	 * Anchor for the nav popup when it drops down instead of centring, so it must refer to an
	 * attached view before initiateNavPop runs with center false.
	 */
	public View actionBar;
	public DbHelper dbHelper;

	/**
	 * Assigned in onCreate, so getUuid only works after that.
	 */
	public RLApplication RLApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must run before any content view is set, which is why it comes straight after
		// super.onCreate and before subclasses call setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		RLApp = (RLApplication) BaseActivity.this.getApplication();

		Log.d(TAG, "BaseActivity onCreate");
	}

	/**
	 * Every subclass gets the same menu resource; returning true lets the menu be shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		return true;

	}

	/**
	 * Each recognised item either starts a screen or runs a helper. The method returns true for
	 * any id, so items outside the switch are also reported as handled and never reach the
	 * superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		Log.d(TAG, "base onOptionsItemSelected");

		// Handle item selection

		switch (item.getItemId()) {

			case R.id.itemSearchPage: {

				Log.d(TAG, "itemSearchPage");

				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				break;

			}

			case R.id.itemSearchResults: {

				Log.d(TAG, "itemSearchResults");

				Intent intent = new Intent(this, RecipeListActivity.class);
				startActivity(intent);
				break;

			}

			// Goes through the account check instead of opening the box directly.
			case R.id.itemRecipeBox: {
				
				Log.d(TAG, "itemRecipeBox");
				
				clickRecipeBox();
				
				break;

			}

			case R.id.itemLatestPhotos: {

				clickLatestPhotos();

				break;

			}

			case R.id.itemLatestRecipes: {

				clickJustAdded();

				break;

			}

			case R.id.itemTopRated: {

				clickTopRecipes();

				break;

			}

			case R.id.itemTopPrinted: {

				clickTopPrinted();

				break;

			}

			case R.id.itemMyPhotos: {

				Log.d(TAG, "itemMyPhotos");

				final Intent intent = new Intent(BaseActivity.this,
						MyPhotosActivity.class);

				startActivity(intent);

				break;

			}

			case R.id.itemPrefs: {

				Log.d(TAG, "itemPrefs");

				final Intent intent = new Intent(this, PrefsActivity.class);

				startActivity(intent);

				break;

			}

			// Opens the platform search UI for this activity.
			case R.id.itemSearchBox: {

				Log.d(TAG, "itemSearchBox");
				
				this.onSearchRequested();

				break;
				
			}

		}
		return true;
	}
	
	/**
	 * Starts the add-account flow for type "com.zalbebex". On success the first account of that
	 * type gets automatic sync, a periodic sync and an immediate sync.
	 */
	public void createAccount() {
		
		// Create account if none
		
		AccountManager mgr = AccountManager
				.get(getApplicationContext());

		// Created on the calling thread, so the callback below runs on that thread's looper; call
		// this from a thread that has one, such as the UI thread.
		Handler handler = new Handler();

		AccountManagerCallback<Bundle> callbackAccount = new AccountManagerCallback<Bundle>() {

			public void run(AccountManagerFuture<Bundle> future) {

				try {

					// The callback runs once the request has finished. getResult throws the
					// checked exceptions handled below if the flow was cancelled or failed.
					Bundle bundle = future.getResult();

					Log.d("AddAccountActivity", "Account: "
							+ bundle.getString(AccountManager.KEY_ACCOUNT_NAME)
							+ " has been created.");

					// The account list is read again instead of being taken from the result
					// bundle, and the first account of the type is the one configured.
					Account[] accts = AccountManager
							.get(getApplicationContext())
							.getAccountsByType("com.zalbebex");

					if (accts[0] != null) {

						// new account so force sync, add periodic sync

						Log.d(TAG, "Setting sync: setSyncautomatically");
						
						// Lets the system sync the "com.zalbebex.recipebox" authority on its own
						// for this account.
						ContentResolver.setSyncAutomatically(accts[0],
								"com.zalbebex.recipebox", true);

						Log.d(TAG, "setting sync frequency");

						// The same bundle is used twice. The periodic sync is added while it is
						// still empty, so only the one-off request below carries the manual flag.
						Bundle empty = new Bundle();

						// every 4 hours
						ContentResolver.addPeriodicSync(accts[0],
								"com.zalbebex.recipebox", empty, Constants.SYNC_DEFAULT_RECIPE_BOX);

						empty.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL,
								true);

						ContentResolver.requestSync(accts[0],
								"com.zalbebex.recipebox", empty);

					}

				} catch (OperationCanceledException e) {

					// Each failure kind shows its own short toast and is logged; no sync settings
					// are changed in these branches.
					Toast msg = Toast.makeText(getApplicationContext(),
							getString(R.string.errorOperationCancelled),
							Toast.LENGTH_SHORT);
					msg.show();

					Log.e("", "addAccount was canceled");

				} catch (IOException e) {

					Toast msg = Toast.makeText(getApplicationContext(),
							getString(R.string.errorNetwork),
							Toast.LENGTH_SHORT);
					msg.show();

					Log.e("", "addAccount failed: " + e);

				} catch (AuthenticatorException e) {

					Toast msg = Toast.makeText(getApplicationContext(),
							getString(R.string.errorAuthentication),
							Toast.LENGTH_SHORT);
					msg.show();
					Log.e("", "addAccount failed: " + e);

				}
			}
		};

		// add an account
		mgr.addAccount("com.zalbebex", "com.zalbebex.token", null, null,
				BaseActivity.this, callbackAccount, handler);
		
	}
	
	/**
	 * Opens RecipeBoxActivity when an account of the type exists; otherwise it starts the
	 * add-account flow. Nothing here reopens the box after the account is created, so the user has
	 * to choose it again.
	 */
	public void clickRecipeBox() {
		
		Account[] accts = AccountManager.get(getApplicationContext())
				.getAccountsByType("com.zalbebex");
		
		if (accts.length > 0) {

			// has account, go to Recipe Box
			
			Intent intent = new Intent(BaseActivity.this,
					RecipeBoxActivity.class);
			
			startActivity(intent);
			
		} else {
			
			createAccount();
			
		}		
	
	}

	/**
	 * True when at least one account of type "com.zalbebex" exists.
	 */
	public boolean hasAccount() {
		
		// are we logged in?
		
		Account[] accts = AccountManager.get(this).getAccountsByType(
				"com.zalbebex");

		Log.d(TAG, "# of accts: " + accts.length);

		if (accts.length > 0) {
			
			return true;
			
		} else {
			
			return false;
			
		}
		
	}

	/**
	 * Returns the first account of type "com.zalbebex". When there is none, indexing the empty
	 * array throws ArrayIndexOutOfBoundsException, so check hasAccount first.
	 */
	public Account getAccount() {
		
		// get account
		
		return AccountManager.get(this).getAccountsByType(
				"com.zalbebex")[0];
		
	}	
	
	/**
	 * Delegates to the application object captured in onCreate.
	 */
	public String getUuid() {
		
		return RLApp.getUuid();
		
	}

	/**
	 * Shows a long toast asking for an account, then starts the same add-account flow as
	 * createAccount.
	 */
	public void needAccount() {
		
		// create an account
		
		Toast msg = Toast.makeText(this, getString(R.string.needAccount),
				Toast.LENGTH_LONG);
		msg.show();
		createAccount();
		
	}
	
	// pop menus

	public void initiateTopPop() {

		// Builds and shows a new centred popup of four list shortcuts on each call. Any exception
		// during inflation or setup is printed and swallowed.
		try {

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(
					R.layout.pop_top,
					null, false);

			// Each shortcut has an image button and a text label; further down, both are wired to
			// the same listener.
			ImageButton popJustAdded = (ImageButton) layout
					.findViewById(R.id.popButtonJustAdded);

			ImageButton popTopPrinted = (ImageButton) layout
					.findViewById(R.id.popButtonTopPrinted);
			ImageButton popTopRecipes = (ImageButton) layout
					.findViewById(R.id.popButtonTopRecipes);

			ImageButton popLatestPhotos = (ImageButton) layout
					.findViewById(R.id.popButtonLatestPhotos);

			TextView textJustAdded = (TextView) layout
					.findViewById(R.id.popJustAdded);
			TextView textTopPrinted = (TextView) layout
					.findViewById(R.id.popTopPrinted);
			TextView textTopRecipes = (TextView) layout
					.findViewById(R.id.popTopRecipes);
			TextView textLatestPhotos = (TextView) layout
					.findViewById(R.id.popLatestPhotos);

			// Focusable, so it takes key and touch input while open. The 350 by 350 size is
			// overridden by the wrap-content layout mode set below.
			popTop = new PopupWindow(layout, 350, 350, true);

			// fill the background
			popTop.setBackgroundDrawable(new BitmapDrawable());
			popTop.setWindowLayoutMode(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			popTop.setAnimationStyle(android.R.style.Animation_Dialog);
			popTop.showAtLocation(layout, Gravity.CENTER, 0, 0);

			textJustAdded.setOnClickListener(mJustAddedListener);
			textLatestPhotos.setOnClickListener(mLatestPhotosListener);
			textTopPrinted.setOnClickListener(mTopPrintedListener);
			textTopRecipes.setOnClickListener(mTopRecipesListener);
			popJustAdded.setOnClickListener(mJustAddedListener);
			popLatestPhotos.setOnClickListener(mLatestPhotosListener);
			popTopPrinted.setOnClickListener(mTopPrintedListener);
			popTopRecipes.setOnClickListener(mTopRecipesListener);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Each popup listener first dismisses popTop, then runs the same helper the options menu uses,
	 * so both paths open the same screen.
	 */
	private OnClickListener mJustAddedListener = new OnClickListener() {
		public void onClick(View v) {

			popTop.dismiss();
			clickJustAdded();

		}
	};

	private OnClickListener mLatestPhotosListener = new OnClickListener() {
		public void onClick(View v) {

			popTop.dismiss();
			clickLatestPhotos();

		}
	};

	private OnClickListener mTopPrintedListener = new OnClickListener() {
		public void onClick(View v) {

			popTop.dismiss();
			clickTopPrinted();

		}
	};

	private OnClickListener mTopRecipesListener = new OnClickListener() {
		public void onClick(View v) {

			popTop.dismiss();
			clickTopRecipes();

		}
	};

	/**
	 * This helper and the three below differ only in the "sync_id" extra, which passes one of the
	 * DbHelper SYNC_TOP_10 constants to TopRecipesActivity.
	 */
	private void clickJustAdded() {

		Log.d(TAG, "itemLatestRecipes");

		Intent ilr = new Intent(BaseActivity.this, TopRecipesActivity.class);

		// just added recipes
		ilr.putExtra("sync_id", DbHelper.SYNC_TOP_10_NEW);

		startActivity(ilr);

	}

	private void clickLatestPhotos() {

		Log.d(TAG, "itemLatestPhotos");

		Intent ilp = new Intent(BaseActivity.this, TopRecipesActivity.class);

		// latest photos
		ilp.putExtra("sync_id", DbHelper.SYNC_TOP_10_PHOTOS);

		startActivity(ilp);

	}

	private void clickTopPrinted() {

		Intent itp = new Intent(BaseActivity.this, TopRecipesActivity.class);

		// top printed recipes
		itp.putExtra("sync_id", DbHelper.SYNC_TOP_10_PRINTED);

		startActivity(itp);
	}

	private void clickTopRecipes() {

		Intent itr = new Intent(BaseActivity.this, TopRecipesActivity.class);

		// top recipes
		itr.putExtra("sync_id", DbHelper.SYNC_TOP_10_RECIPES);

		startActivity(itr);

	}

	// nav menu for go to recipe, etc

	public void initiateNavPop(boolean center, boolean hideBox,
			boolean hideLastSearch, boolean hideHome, boolean hideBack) {

		// Builds and shows the navigation popup. Each hide flag sets one row to GONE, so the
		// remaining rows close up; the top-recipes row has no flag and is always shown. For
		// example, initiateNavPop(true, true, false, false, true) shows a centred menu with only
		// the last-search, top-recipes and home rows. Exceptions are printed and swallowed.
		try {

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.nav_recipe, null, false);

			ImageButton popBack = (ImageButton) layout
					.findViewById(R.id.popButtonNavBack);

			ImageButton popRecipeBox = (ImageButton) layout
					.findViewById(R.id.popButtonNavRecipeBox);

			ImageButton popLastSearch = (ImageButton) layout
					.findViewById(R.id.popButtonNavLastSearch);

			// This local ImageButton hides the popTop field for the rest of the method; the field
			// still holds the top-recipes window that its listeners dismiss.
			ImageButton popTop = (ImageButton) layout
					.findViewById(R.id.popButtonNavTopRecipes);

			ImageButton popHome = (ImageButton) layout
					.findViewById(R.id.popButtonNavHome);

			TextView textBack = (TextView) layout.findViewById(R.id.popNavBack);

			TextView textRecipeBox = (TextView) layout
					.findViewById(R.id.popNavRecipeBox);

			TextView textLastSearch = (TextView) layout
					.findViewById(R.id.popNavLastSearch);

			TextView textTop = (TextView) layout.findViewById(R.id.popNavTop);

			TextView textHome = (TextView) layout.findViewById(R.id.popNavHome);

			LinearLayout viewBack = (LinearLayout) layout
					.findViewById(R.id.layoutNavBack);

			LinearLayout viewRecipeBox = (LinearLayout) layout
					.findViewById(R.id.layoutNavRecipeBox);

			LinearLayout viewLastSearch = (LinearLayout) layout
					.findViewById(R.id.layoutNavLastSearch);

			LinearLayout viewTop = (LinearLayout) layout
					.findViewById(R.id.layoutNavTopRecipes);

			LinearLayout viewHome = (LinearLayout) layout
					.findViewById(R.id.layoutNavHome);

			if (hideHome) {

				viewHome.setVisibility(View.GONE);

			}

			if (hideLastSearch) {

				viewLastSearch.setVisibility(View.GONE);

			}

			if (hideBox) {

				viewRecipeBox.setVisibility(View.GONE);

			}

			if (hideBack) {

				viewBack.setVisibility(View.GONE);

			}

			// A new window replaces navMenu on each call. As with the top popup, the wrap-content
			// mode below overrides the 400 by 400 size.
			navMenu = new PopupWindow(layout, 400, 400, true);

			// fill the background
			navMenu.setBackgroundDrawable(new BitmapDrawable());
			navMenu.setWindowLayoutMode(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			navMenu.setAnimationStyle(android.R.style.Animation_Translucent);

			// Centred over the window, or dropped down under actionBar when center is false, which
			// is the mode mNavListener uses.
			if (center) {

				navMenu.showAtLocation(layout, Gravity.CENTER, 0, 0);

			} else {

				// show from action bar
				navMenu.showAsDropDown(actionBar);

			}

			// text listeners
			textBack.setOnClickListener(mBackListener);
			textHome.setOnClickListener(mHomeListener);
			textLastSearch.setOnClickListener(mLastSearchListener);
			textRecipeBox.setOnClickListener(mRecipeBoxListener);
			textTop.setOnClickListener(mTopListener);

			// button listeners
			popBack.setOnClickListener(mBackListener);
			popHome.setOnClickListener(mHomeListener);
			popLastSearch.setOnClickListener(mLastSearchListener);
			popRecipeBox.setOnClickListener(mRecipeBoxListener);

			// Whole rows are clickable too, so a tap anywhere on a row acts like its button or
			// label. Hidden rows keep their listeners but cannot be tapped while GONE.
			viewBack.setOnClickListener(mBackListener);
			viewHome.setOnClickListener(mHomeListener);
			viewLastSearch.setOnClickListener(mLastSearchListener);
			viewRecipeBox.setOnClickListener(mRecipeBoxListener);
			viewTop.setOnClickListener(mTopListener);

			popTop.setOnClickListener(mTopListener);
			textTop.setOnClickListener(mTopListener);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Closes the popup and finishes this activity, returning to whatever is below it on the back
	 * stack.
	 */
	private OnClickListener mBackListener = new OnClickListener() {
		public void onClick(View v) {

			if (navMenu != null) {
				navMenu.dismiss();
			}

			finish();

		}
	};

	/**
	 * Replaces the nav popup with the top popup instead of opening a screen.
	 */
	private OnClickListener mTopListener = new OnClickListener() {
		public void onClick(View v) {

			if (navMenu != null) {
				navMenu.dismiss();
			}

			initiateTopPop();

		}
	};

	private OnClickListener mHomeListener = new OnClickListener() {
		public void onClick(View v) {

			if (navMenu != null) {
				navMenu.dismiss();
			}

			Intent intent = new Intent(BaseActivity.this, MainActivity.class);

			startActivity(intent);

		}
	};

	/**
	 * Uses the same account check as the Recipe Box menu item.
	 */
	private OnClickListener mRecipeBoxListener = new OnClickListener() {
		public void onClick(View v) {

			if (navMenu != null) {
				navMenu.dismiss();
			}

			clickRecipeBox();

		}
	};

	private OnClickListener mLastSearchListener = new OnClickListener() {
		public void onClick(View v) {

			if (navMenu != null) {
				navMenu.dismiss();
			}

			Intent intent = new Intent(BaseActivity.this,
					RecipeListActivity.class);
			startActivity(intent);

		}
	};

	// nav pop listener
	public OnClickListener mNavListener = new OnClickListener() {
		// Public so subclasses can attach it to a view. Opens the nav popup with every row shown,
		// dropped down from actionBar.
		public void onClick(View v) {

			initiateNavPop(false, false, false, false, false);

		}
	};

}
