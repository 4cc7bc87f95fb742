/*
 * Lists the recipes stored locally in the recipe_box table and lets the user search them or ask
 * for a sync. onCreate reads any search query from the launching intent and opens the database
 * once. Every onResume then runs the query again, swaps in a fresh cursor and a fresh RecipeBoxRow
 * adapter, and stops the old adapter's thumbnail thread. onDestroy stops the last loader thread
 * and closes the database. The action popup and the options menu lead to search, or to a sync
 * request for the first account of the app's type.
 */
package com.zalbebex.android.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbebex.android.DbHelper;
import com.zalbebex.android.R;
import com.zalbebex.android.RLApplication;

public class RecipeBoxActivity extends BaseActivity {
	
	private static final String TAG = "RL RecipeBoxActivity";
	
	// RL DB
	public DbHelper dbHelper;
	SQLiteDatabase db;
	/**
	 * Kept between resumes so the next onResume can stop managing it and close it before replacing
	 * it.
	 */
	Cursor cursor;  // instance var
	
	// Views
	ListView listResults; // The recipe list
	View loadingNextPage;
	TextView textTitle;   // The bar at the top	
	
	// Popup menu for the actions menu
	private PopupWindow contextMenu;
	
	/**
	 * Null means no filter. It is set only in onCreate from a search intent and stays for the life
	 * of the activity.
	 */
	String query = null;	
	/**
	 * Replaced on every resume. Its imageLoaderThread is interrupted before each replacement and
	 * in onDestroy.
	 */
	RecipeBoxRow adapter;
		
	RLApplication RLApp;
	
	// Cursor columns mapped to the row views
	static final String[] FROM = {"title", 
		"description", "rating" };
	/**
	 * Matched to FROM by index: title goes to R.id.textTitle, description to R.id.textDescription
	 * and rating to R.id.ratingRecipe.
	 */
	static final int[] TO = { R.id.textTitle, R.id.textDescription, 
		R.id.ratingRecipe };

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recipe_list);
		RLApp = (RLApplication) this.getApplication();
		listResults = (ListView)this.findViewById(R.id.listResults);

		textTitle = (TextView)this.findViewById(R.id.titleActionBar);
		loadingNextPage = this.findViewById(R.id.loadingNextPage);
		// actionLogo and actionBar are not declared here, so they come from BaseActivity.
		// actionBar is the anchor for the drop-down popup.
		actionLogo = (ImageView) findViewById(R.id.actionLogo);
		actionBar =   this.findViewById(R.id.layoutRecipeListActionBar);
		
		dbHelper = new DbHelper(this);

		ImageButton buttonActionMenu = (ImageButton) findViewById(R.id.imageSettings);
		buttonActionMenu.setOnClickListener(mActionMenuListener);
		
		// Did the user click the search button?
	    Intent intent = getIntent();
	    // Only a search launch sets query. Any other launch leaves it null, so onResume lists
	    // every recipe.
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) { 
	    	query = intent.getStringExtra(SearchManager.QUERY);  
	    	Log.d(TAG, "searching: "+query);
	    }		
	    	    
	    // Opened once and shared by every onResume query, then closed in onDestroy.
	    db = dbHelper.getReadableDatabase();
		if (actionLogo != null) {
			actionLogo.setOnClickListener(myNavListener);
		}		
			
	}
	
	public View.OnClickListener myNavListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The same call as the itemNavigation menu item, except the first argument is false.
			initiateNavPop(false, true, false, false, false);
		}
	};		
	
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// Lets the loader's run loop leave its wait or its loop once the activity is gone.
		if (adapter != null) adapter.imageLoaderThread.interrupt();
		if (db != null && db.isOpen()) db.close();
	}		
	
	protected void onPause () {
		Log.d(TAG, "onPause");
		super.onPause();

	}
	
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		if (textTitle == null) {
			Log.e(TAG, "textTitle is null!");			
		}
		try {			
    		String where =null;
    		String[] whereArgs = null;
    		// For the query "pie" the argument becomes "%pie%", which matches "Apple Pie" because
    		// SQLite's LIKE ignores ASCII case. The value is bound as an argument rather than
    		// built into the SQL text, but any % or _ the user types still acts as a wildcard.
    		if (query != null) {
    			where = "title like ?";
    			whereArgs = new String[1];
    			whereArgs[0] = "%"+query+"%";
    		}
    		Log.d(TAG, "about to query");
			// The previous resume's cursor is replaced, so it is released here.
			if (cursor != null) {
				stopManagingCursor(cursor);
				cursor.close();
			}
			// Passing null for the columns returns all of them. RecipeBoxRow also reads photo_id
			// and recipe_id, so both must be in the table. Rows come back sorted by title.
			cursor = db.query("recipe_box", null, where,
				whereArgs, null, null, "title");
			// If textTitle is null, the check above only logs it, so this line throws and the
			// catch below handles it.
			textTitle.setText("Found "+cursor.getCount()+" recipes");
			startManagingCursor(cursor);
		}
		catch (Exception e) {
			// A failure is shown as a toast. The adapter below is still rebuilt with whatever
			// cursor the field holds.
			Log.d(TAG, e.toString());
			Toast.makeText(this, "DB error: "+e.toString(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}  
		// The adapter is rebuilt on every resume so the list shows the cursor from the newest
		// query; the old one's thumbnail loader is stopped.
		if (adapter != null) adapter.imageLoaderThread.interrupt();
		// The activity is passed as the context because RecipeBoxRow casts it to RecipeBoxActivity
		// to reach RLApp and dbHelper.
		adapter = new RecipeBoxRow(this, R.layout.recipe_row, cursor, FROM, TO);
		listResults.setAdapter(adapter);	
	}
	
	/*
	 * Make a popup menu.
	 */
	private void initiateContextPop(boolean center) {
			
		// The popup is inflated again on every call, and contextMenu always points to the latest
		// one, which the item listeners dismiss.
		try {
		    final LayoutInflater inflater = (LayoutInflater) this
		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.context_recipebox, null, false);

			// References to buttons and views
			ImageButton popImageSearch = (ImageButton) layout
			.findViewById(R.id.popButtonSearchRecipeBox);
			TextView textSearch = (TextView) layout
			.findViewById(R.id.popSearchRecipeBox);
			LinearLayout viewSearch = (LinearLayout) layout
			.findViewById(R.id.layoutSearchRecipeBox);
			
			ImageButton popImageSync = (ImageButton) layout
			.findViewById(R.id.popButtonSyncRecipeBox);
			TextView textSync = (TextView) layout
			.findViewById(R.id.popSyncRecipebox);
			LinearLayout viewSync = (LinearLayout) layout
			.findViewById(R.id.layoutSyncRecipeBox);

			// Focusable, so it takes touches and key events. The fixed 400 by 250 size is replaced
			// by the wrap-content layout mode two lines below.
			contextMenu = new PopupWindow(layout, 400, 250, true);
			// PopupWindow needs a background drawable before a touch outside it, or the back key,
			// will dismiss it.
			contextMenu.setBackgroundDrawable(new BitmapDrawable());
			contextMenu.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			contextMenu.setAnimationStyle(android.R.style.Animation_Translucent);
			// The options menu passes true, which centres the popup. The action-bar button passes
			// false, which drops it below actionBar.
			if (center) {
				contextMenu.showAtLocation(layout, Gravity.CENTER, 0, 0);
			} else {
				contextMenu.showAsDropDown(actionBar);
			}
			// The row, its icon and its label share one listener, so tapping anywhere on the row
			// works.
			textSearch.setOnClickListener(mSearchListener);
			popImageSearch.setOnClickListener(mSearchListener);
			viewSearch.setOnClickListener(mSearchListener);
			
			textSync.setOnClickListener(mSyncListener);
			popImageSync.setOnClickListener(mSyncListener);
			viewSync.setOnClickListener(mSyncListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/* 
	 * See initiateContextPop. Click listener for the pop-up menu's search.
	 */
	private View.OnClickListener mSearchListener = new View.OnClickListener() {
		public void onClick(View v) {
			contextMenu.dismiss();
			onSearchRequested();	
		}
	};
	
	/*
	 * See initiateContextPop. Click listener for the pop-up menu's sync button.
	 */
	private View.OnClickListener mSyncListener = new View.OnClickListener() {
		public void onClick(View v) {
			contextMenu.dismiss();
			clickSync();
		}
	};
	
	private View.OnClickListener mActionMenuListener = new View.OnClickListener() {
		public void onClick(View v) {
			initiateContextPop(false);
		}
	};			
	
	/*
	 * Click listener that offers the actions in a dialog.
	 */
	private View.OnClickListener mActionMenu = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "onClick Action Menu");
			AlertDialog.Builder builder = new AlertDialog.Builder(RecipeBoxActivity.this);
			builder.setTitle(getString(R.string.actions));
			CharSequence[] items = {"Search My Recipe Box", "Sync now"};
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						onSearchRequested();
						break;
					case 1: {
						// Same flow as clickSync, but the extras bundle is empty, with no force
						// flag.
						if (!hasAccount()) {
							needAccount();
							break;
						}
						Account[] accounts = AccountManager.get(RecipeBoxActivity.this)
							.getAccountsByType("com.zalbebex");
						// Only the first account of the type is used. hasAccount decides
						// beforehand whether the list may be read.
						Account account = accounts[0];
						ContentResolver.requestSync(account, "com.zalbebex.recipebox", new Bundle());
						Toast.makeText(getApplicationContext(), 
							getString(R.string.syncingRecipeBox), 
							Toast.LENGTH_SHORT).show();
						break;
					}
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};
	
	/*
	 * Click listener for Cache/Sync button in the popup actions menu
	 */
	private void clickSync() {
		
		// Sync always goes to the first account of this type; without one, the user is asked to
		// sign in.
		if (!hasAccount()) {
			needAccount();
			return;
		}
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.zalbebex");
		Account account = accounts[0];
		Bundle bundle = new Bundle();
		// The force flag goes into the sync extras. This is the only sync request here that sets
		// it.
		bundle.putBoolean("force", true);
		ContentResolver.requestSync(account, "com.zalbebex.recipebox", bundle);
		Log.d(TAG, "sync requested");		
		Toast.makeText(getApplicationContext(), 
			getString(R.string.syncingRecipeBox), 
			Toast.LENGTH_SHORT).show();
	}
	
	/*
	 * Creates option menu when the "Menu" button is pressed.
	 */	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.recipe_box, menu);
		return true;
	}
	
	/*
	 * Respond to menu selection
	 */	
	public boolean onOptionsItemSelected(MenuItem item)  {
		Log.d(TAG, "base onOptionsItemSelected");
		// There is no default case, and the method returns true whatever item was chosen.
		switch (item.getItemId()) {
		case R.id.itemNavigation:
			initiateNavPop(true, true, false, false, false);			
	    	break;
		case R.id.itemActions:
			initiateContextPop(true);	
	    	break;
		case R.id.itemSearchBox:
			Log.d(TAG,"itemSearchBox");
			onSearchRequested();
	    	break;			
		}
		return true;
	}		
}
