/*
 * Shows one ranked list of recipes, chosen by the sync_id passed in the launching intent. onCreate
 * reads the id and fetch limit, sets the title and opens the database. onResume then either starts
 * the fetchTopResults task, which calls NetworkUtilities.fetchTop10 and reports progress to the
 * title and progress bar, or, once a positive count is known, goes straight to setupAdapter.
 * setupAdapter reads the rows for that sync_id from the top_recipes table and binds them through
 * RecipeRowAdapter. The task and the UI thread share total_count, limit, db and adapter; onDestroy
 * cancels the task, stops the image loader and closes the database.
 */
package com.zalbebex.android.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbebex.android.DbHelper;
import com.zalbebex.android.NetworkUtilities;
import com.zalbebex.android.R;
import com.zalbebex.android.RLApplication;
import com.zalbebex.android.RecipeRowAdapter;

import java.io.IOException;

import org.apache.http.ParseException;

/*
 * List the Top Recipes based on the code passed in.
 * 1 = most popular
 * 2 = most printed
 * 3 = most photos
 * 4 = newest recipes
 */
public class TopRecipesActivity extends BaseActivity {
	private static final String TAG = "RL TopRecipesActivity"; 
	int mSyncId;
    RLApplication RLApp;
    
	public String mTitle;
	/**
	 * The default of 10 is replaced by a positive limit extra in onCreate, and by 100 in the
	 * background task when the enable_top100 preference is set.
	 */
	int limit = 10; // limit for number of recipes to fetch
	
    TextView textTitle;
    ListView listResults;
    View loadingNextPage;
    RecipeRowAdapter adapter = null;
    ProgressBar progressBar;

    private AsyncTask backgroundTask;
    private PopupWindow contextMenu;
    
	/**
	 * Fields from the database (projection) needed on the list page.
	 */
    static final String FROM[] = new String[] {
		"title",
		"description",
		"rating"
    };
    /**
     * Each view id here pairs by position with the column at the same index in FROM, so both
     * arrays must keep the same order and length.
     */
    static final int TO[] = new int[] {
		R.id.textTitle,
		R.id.textDescription,
		R.id.ratingRecipe
    };
	SQLiteDatabase db;
    public DbHelper dbHelper;
	Cursor cursor;
	
	private boolean loading = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recipe_list);
		
		RLApp = (RLApplication) getApplication();
		
		Intent i = getIntent();
		Bundle extra = i.getExtras();
		// The launching intent must carry extras; a missing sync_id or limit reads as 0.
		mSyncId = extra.getInt("sync_id");
		// Only a positive limit overrides the default, so an absent limit extra, read as 0, keeps
		// 10.
		if (extra.getInt("limit")>0) {
			limit = extra.getInt("limit");
			Log.d(TAG, "Setting limit: " +limit);
		}
		
		Log.d(TAG, "sync id: " +mSyncId);
		
		listResults = (ListView) findViewById(R.id.listResults);
		textTitle = (TextView) findViewById(R.id.titleActionBar);
		loadingNextPage = findViewById(R.id.loadingNextPage);
		progressBar = (ProgressBar) findViewById(R.id.progressRecipeList);
		loadingNextPage.setVisibility(View.VISIBLE);
		actionLogo = (ImageView) findViewById(R.id.actionLogo);
		actionBar = findViewById(R.id.layoutRecipeListActionBar);
		ImageButton buttonActionMenu = (ImageButton) findViewById(R.id.imageSettings);
		buttonActionMenu.setOnClickListener(mActionMenuListener);

		if (actionLogo != null) {
			actionLogo.setOnClickListener(mNavListener);
		}
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(1);
		
		// Fallback kept when the id matches none of the cases below: for an id N the title reads
		// "Loading, unknown: N".
		mTitle = "Loading, unknown: " +mSyncId;
		switch(mSyncId) {
		case DbHelper.SYNC_TOP_10_RECIPES:
			mTitle = getString(R.string.titleTop10Recipes);
			break;
		case DbHelper.SYNC_TOP_10_PRINTED: 
			mTitle = getString(R.string.titleTop10Printed);
			break;
		case DbHelper.SYNC_TOP_10_PHOTOS:
			mTitle = getString(R.string.titleTop10Photos);
			break;
		case DbHelper.SYNC_TOP_10_NEW: 
			mTitle = getString(R.string.titleTop10New);
			break;
		}
		
		Log.d(TAG,"mTitle: "+mTitle);
		// The ": loading..." suffix stays until a progress message replaces it or setupAdapter
		// writes the bare title.
		textTitle.setText(mTitle + ": loading...");
		
		dbHelper = new DbHelper(this);
        // The writable handle is kept open for the activity's lifetime; onPostExecute checks that
        // it is still open before using it, and onDestroy closes it.
        db = dbHelper.getWritableDatabase();

	}
	
	/**
	 * Query the stored top recipes and bind them to the list
	 */
	public void setupAdapter() {
		
		// The selection is built by concatenating the integer id, for example "sync_id=2", and the
		// rows come back ordered by sort_order so the list keeps its ranking.
		cursor = db.query("top_recipes", null, "sync_id="+mSyncId, null, null,null, "sort_order");
		
		textTitle.setText(mTitle);
		// The activity manages the cursor, so it follows the activity lifecycle instead of being
		// closed here.
		startManagingCursor(cursor);

		// The replaced adapter's image loader thread is signalled to stop before the new adapter
		// takes over the list.
		if (adapter != null) adapter.imageLoaderThread.interrupt();
		adapter = new RecipeRowAdapter(this, R.layout.recipe_row, cursor, FROM, TO);
		listResults.setAdapter(adapter);
		
		return;
	}

	
	/**
	 * Clean up when user navigates away
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) also interrupts doInBackground if it is running, and a cancelled task skips
		// onPostExecute.
		if (backgroundTask != null) backgroundTask.cancel(true);
		if (adapter != null) adapter.imageLoaderThread.interrupt();
		if (db != null) db.close();
		Log.d(TAG, "onDestroy");

	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// total_count stays 0 until a fetch completes, so the first resume starts the download;
		// later resumes with a positive count only requery the stored rows.
		if (total_count == 0) {
			backgroundTask = new fetchTopResults().execute(mSyncId);
		} else {
			setupAdapter();
		}
	}



	/** 
	 * Fetches the top recipes in the background so the
	 * UI can be responsive
	 */
	int total_count;
	/**
	 * The result reaches the UI thread through the total_count field, not through the return
	 * value, which is always null; -1 marks a failed fetch.
	 */
	public class fetchTopResults extends AsyncTask<Integer, Integer, Integer> {
		int synd_id;
		String msg = null;
		String errorMsg = null;
		
		protected Integer doInBackground(Integer... sync) {
			Log.d(TAG, "doInBackground");
			
			// This runs after onCreate, so the preference overrides any limit extra and sets 100
			// unconditionally.
			if (RLApp.getPrefs().getBoolean("enable_top100", false)) {
				limit = 100;
				Log.d(TAG, "overriding limit: prefs");
			}

			int sync_id = sync[0];
			// The task itself is passed to fetchTop10 so the network code can report progress
			// through setProgress.
			try {
				// do the work to fetch new recipes - runs in background to keep the UI live
				total_count = NetworkUtilities.fetchTop10(sync_id, limit, this, TopRecipesActivity.this);

			} catch (ParseException e) {
				Log.e(TAG, "Parse error");
				errorMsg = getString(R.string.errorServer);
				// Both failure kinds collapse to -1 so that onPostExecute takes the error path.
				total_count = -1;
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(TAG, "Network IO error: "+e.toString());
				errorMsg = getString(R.string.errorServer);
				total_count = -1;
	
				e.printStackTrace();
			}

			return null;
		}

		// Show results and close the dialog
		protected void onPostExecute(Integer result) {
			Log.d(TAG, "onPostExecute");

			loadingNextPage.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);

			// Make sure we still have an open database
			if (db == null || !db.isOpen()) {
				return;
			}

			// An error or an empty result closes the screen and leaves only a toast; only a
			// positive count reaches setupAdapter.
			if (total_count < 0) {
				// finished work, but there was an error - probably network or server error
				finish();
				// The application context is used because the activity is already finishing when
				// the toast is shown.
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.errorServer), Toast.LENGTH_LONG);
				toast.show();
				return;
			} else if (total_count == 0) {
				finish();
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.infoSorryNoMatches), Toast.LENGTH_LONG);
				toast.show();
				return;
			}
			
			setupAdapter();

		}

		// Show status for longer tasks
		protected void onProgressUpdate(Integer... progress) {
			progressBar.setProgress(progress[0]);
			
			if (msg != null) textTitle.setText(mTitle + ": " +msg);
		}
		
		/**
		 * Called from the background thread; msg is stored before publishProgress so that
		 * onProgressUpdate, which runs later on the UI thread, sees the text that goes with value
		 * i.
		 */
		public void setProgress(int i, String s)
		{
			msg = s;
			publishProgress(i);
		}

	}
	
	/**
	 * Create the options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.top_context, menu);
	    return true;
	}
	
	/**
	 * Handle option selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "base onOptionsItemSelected");
	    switch (item.getItemId()) {
	        case R.id.itemNavigation:
	    		initiateNavPop(true, true, false, false, false);
	        	break;
	        case R.id.itemActions:
	    		initiateTopPop();
	    		break;
	        case R.id.itemLoad100:
	        	// Reloading starts a fresh instance carrying limit 100, so its onCreate takes the
	        	// positive-limit branch; finishing this one first leaves only the new screen on
	        	// the back stack.
	        	Intent ilp = new Intent(this, TopRecipesActivity.class);
	        	ilp.putExtra("sync_id", mSyncId);
	        	ilp.putExtra("limit", 100);
	        	finish();
	        	startActivity(ilp);
	        	break;
	    }
	    return true;
	}


	
	// Open the action menu when user clicks on the menu button
	private View.OnClickListener mActionMenuListener = new View.OnClickListener() {
		public void onClick(View v) {
			initiateTopPop();
		}
	};
}
