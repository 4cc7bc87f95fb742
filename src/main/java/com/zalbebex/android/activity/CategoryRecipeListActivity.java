/*
 * Shows the recipes of one category in a paged list. onCreate reads the category id and name from
 * the launching intent and opens the database. onResume either starts fetchCategoryResults, which
 * downloads the first page through NetworkUtilities and fills the search_results table, or reuses
 * the rows already stored there. setupAdapter then binds a cursor over search_results, ordered by
 * sort_order, to the list and attaches EndlessScrollListener. When scrolling nears the end, the
 * listener starts NextPageSearch, which downloads the next page as XML, inserts its recipes into
 * the same table and swaps in a fresh cursor; total_count, the shared loading flag and
 * RLApp.currentPage tie these steps together.
 */
package com.zalbebex.android.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbebex.android.DbHelper;
import com.zalbebex.android.NetworkUtilities;
import com.zalbebex.android.R;
import com.zalbebex.android.RLApplication;
import com.zalbebex.android.RecipeRowAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CategoryRecipeListActivity extends BaseActivity {
	private static final String TAG = "RL RecipeListActivity";

	/**
	 * Parallel arrays for the row adapter: the column at each index of FROM is shown in the view
	 * id at the same index of TO, so both must keep the same length and order.
	 */
	static final String[] FROM = { 
		"title", 
		"description", 
		"rating" };

	static final int[] TO = { 
		R.id.textTitle, 
		R.id.textDescription, 
		R.id.ratingRecipe };
	
	RLApplication RLApp;
	public DbHelper dbHelper;
	SQLiteDatabase db;
	Cursor cursor;
	ListView listResults;
	TextView textTitle;
	View loadingNextPage;
	/**
	 * Total number of recipes in the category as reported by the first-page fetch; zero means
	 * nothing has been fetched yet, and both onResume and the scroll listener depend on it.
	 */
	int total_count;
	ProgressBar progressBar;
	
	int category_id;
	String category_name;
	
    AsyncTask backgroundTask = null;
    AsyncTask nextPageTask = null;

	RecipeRowAdapter adapter = null; 
    /**
     * Shared by every EndlessScrollListener; it starts true so the first scroll callback after the
     * adapter is set only records the row count instead of requesting a page.
     */
    private boolean loading = true;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recipe_list);

        RLApp = (RLApplication) getApplication();
        
        Intent intent = getIntent();
        Bundle extra = intent.getExtras();

        // getInt gives 0 when the extra is absent; the keys match the ones CategoryRow's click
        // listener puts.
        category_id = extra.getInt("category_id");
        category_name = extra.getString("name");

        Log.d(TAG, "category_id: " + category_id);
        Log.d(TAG, "name: " + category_name);

        listResults = (ListView) findViewById(R.id.listResults);
        textTitle = (TextView) findViewById(R.id.titleActionBar);
        loadingNextPage = findViewById(R.id.loadingNextPage);
        progressBar = (ProgressBar) findViewById(R.id.progressRecipeList);
        
        // The loading indicators stay visible until fetchCategoryResults finishes, and
        // setupAdapter later replaces this title with the recipe count.
        loadingNextPage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(1);
        textTitle.setText(category_name + ": loading...");

        dbHelper = new DbHelper(this);
        db = dbHelper.getWritableDatabase();
    }
	
	public void setupAdapter() {
        // Holds every page fetched so far, kept in server order by sort_order.
        cursor = db.query("search_results", null, null, null, null, null, "sort_order");
        
        textTitle.setText(category_name + ": " + total_count +
        		" " + this.getString(R.string.recipes));
        
        startManagingCursor(cursor);

        // map cursor columns to the row views
        if (adapter != null) adapter.imageLoaderThread.interrupt();
        // The previous adapter's image loader thread is interrupted before this replacement, so
        // only one loader keeps running.
        adapter = new RecipeRowAdapter(this, R.layout.recipe_row, cursor, FROM, TO);

        listResults.setAdapter(adapter);
        // A new listener is attached on each call, so its own page counter and previousTotal start
        // again from zero.
        listResults.setOnScrollListener(new EndlessScrollListener());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        if (backgroundTask != null) {
        	// cancel(true) interrupts the task and keeps its onPostExecute from running against
        	// this destroyed activity and its closed database.
        	backgroundTask.cancel(true);
        }
        if (nextPageTask != null) {
        	nextPageTask.cancel(true);
        }
        if (adapter != null) {
        	adapter.imageLoaderThread.interrupt();
        }
        if (db != null) {
        	db.close();
        }
        Log.d(TAG, "onDestroy");
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG, "onDestroy");
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Reopens the handle if it was closed, before either branch below queries through it.
		if (!db.isOpen()) {
			db = dbHelper.getReadableDatabase();
		}
		// fetch the first page only once, afterwards reuse the stored results
		if (total_count == 0) {
			// If the fetch fails, total_count stays 0 and the next resume tries again.
			backgroundTask = new fetchCategoryResults().execute(category_id);
		} else {
			setupAdapter();
		}
	}
	
	/**
	 * Loads the first page of the category on a background thread. It passes itself to
	 * NetworkUtilities.fetchCategory, which can report progress through setProgress;
	 * onProgressUpdate then moves the bar and updates the title on the UI thread.
	 */
	public class fetchCategoryResults extends AsyncTask<Integer, Integer, Integer> {
		String msg = null;
		
		@Override
		protected Integer doInBackground(Integer... categoryId) {
			int request_count;
			Log.d(TAG, "doInBackground");
			// Page size comes from the numresults preference, 25 when unset; a non-numeric value
			// ends in the NumberFormatException branch and no request is made.
			String numresults = RLApp.getPrefs().getString("numresults", "25");
			try {
				request_count = Integer.parseInt(numresults);
				// total_count is written here on the background thread and read by setupAdapter
				// from onPostExecute; on any caught exception it keeps its previous value.
				total_count = NetworkUtilities.fetchCategory(
						categoryId[0], request_count, this, CategoryRecipeListActivity.this);
			} catch (NumberFormatException e) {
				Log.e(TAG, "Integer formatting error");
				e.printStackTrace();
			} catch (ParseException e) {
				Log.e(TAG, "Parse error");
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(TAG, "Network IO error");
				e.printStackTrace();
			}
			// The result is not used: onPostExecute always hides the indicators and rebinds, even
			// after a failure, showing whatever rows the table holds.
			return null;
		}
		
		protected void onPostExecute(Integer unused) { 
			Log.d(TAG, "onPostExecute");
			loadingNextPage.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			setupAdapter();
		}
		
		protected void onProgressUpdate(Integer... progress) {
			progressBar.setProgress(progress[0]);
			if (msg != null) {
				textTitle.setText(category_name + ": " + msg);
			}
		}
		
		public void setProgress(int progress, String message)
		{
			// msg is stored before publishProgress so onProgressUpdate shows this message together
			// with its progress value.
			msg = message;
			publishProgress(progress);
		}
	}

	/**
	 * Fetches the next page of the category and appends it to search_results. doInBackground
	 * returns the server's count as a digit string on success and a readable message otherwise,
	 * and onPostExecute tells the two apart with isDigitsOnly.
	 */
	class NextPageSearch extends AsyncTask<String, Integer, String> {
		
		@Override
		protected String doInBackground(String... search_string) {
			Log.d(TAG, "NextPageSearch:doInBackground");
			
			int last_search_count = 0;
			URL url;
			String fetch_url = null;
			String return_msg;
			// The request is built only from this preference, RLApp.currentPage and category_id;
			// with currentPage 1 and numresults 25, for example, it asks for limit 25, page 2.
			String results_per_page = RLApp.getPrefs().getString("numresults", "25");
			
			// build up our url for lookups.
			int next_page = RLApp.currentPage + 1;
			try {
				fetch_url = "http://android.cookbook.example/android/category_recipes" + 
					"?limit=" + results_per_page +
					"&page=" + Integer.toString(next_page) +
					"&id=" + category_id;
				url = new URL(fetch_url);
			} catch (MalformedURLException e2) {
				Log.d(TAG, "Malformed URL: " + fetch_url);
				return_msg = "Malformed URL, check your keywords";
				return return_msg;
			}

			try {	
				URLConnection connection = url.openConnection();
				HttpURLConnection httpConnection = (HttpURLConnection) connection;
				int responseCode = httpConnection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream in = httpConnection.getInputStream();

					// got our xml, lets throw into a dom and parse
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					dbf.setExpandEntityReferences(false);
					DocumentBuilder builder = dbf.newDocumentBuilder();
					Document dom = builder.parse(in);
					in.close();
					Element docEle = dom.getDocumentElement();

					// parse through the root xml response and grab our last_search_count
					NodeList nl = docEle.getElementsByTagName("count");
					// Exactly one count element is required; none or several give the error
					// message and nothing is inserted.
					if (nl != null && nl.getLength() == 1) {
						Element el = (Element)nl.item(0);
						last_search_count = Integer.parseInt(el.getTextContent());
						RLApp.last_search_count = last_search_count;
						
						// a connection of this task's own: closing it leaves the list's database open
						SQLiteDatabase db = new DbHelper(CategoryRecipeListActivity.this).getWritableDatabase();
						// Each recipe element is written by NetworkUtilities.insertRecipeResult;
						// an exception stops the loop, but rows already inserted stay and the page
						// still counts as a success.
						try {	
							nl = docEle.getElementsByTagName("recipe");
							if (nl != null && nl.getLength() > 0) {
								for (int i = 0 ; i < nl.getLength(); i++) {
									
									Element entry = (Element)nl.item(i);
									NetworkUtilities.insertRecipeResult(db, entry);
								}
							}
							
						} catch (Exception e) {
							Log.d(TAG, e.toString());
							e.printStackTrace();
						}
						
						db.close();
						// On success the returned text is the count, which onPostExecute
						// recognises as digits.
						return_msg = Integer.toString(RLApp.last_search_count);
						
					} else {
						return_msg = "No recipe count in return result";
						return return_msg;
					}			

				} else { 
					return_msg = "Error: " + Integer.toString(responseCode) + 
						" Sorry, network down?";
					return return_msg;
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
                e.printStackTrace();
				// Any failure here, including a non-numeric count, yields a message that is not
				// all digits.
				return_msg = "Network error: " + e.toString();
			}

			return return_msg;

		}

		protected void onProgressUpdate(Integer... progress)
		{
			Log.d(TAG, "NextPageSearch:onProgressUpdate");
			super.onProgressUpdate(progress);
		}

		protected void onPostExecute(String result) { 
			Log.d(TAG, "NextPageSearch:onPostExecute");
			// a failed request leaves the list as it is, and the same page is asked for next time
			if (!TextUtils.isDigitsOnly(result)) {
				Toast.makeText(CategoryRecipeListActivity.this, result, Toast.LENGTH_LONG).show();
				// onPostExecute already runs on the UI thread, so runOnUiThread runs the hide at
				// once.
				runOnUiThread(new HideLoadingNextPage(loadingNextPage));
				return;
			}
			// The page counter advances only after a successful fetch, so the next request asks
			// for the following page.
			RLApp.currentPage++;

			// open database
			db = dbHelper.getReadableDatabase();
			cursor = db.query("search_results", null, null, null, null, null, "sort_order");

		    // tell the adapter to change it's cursor; it closes the old one, so the activity
		    // manages the new one instead
		    stopManagingCursor(adapter.getCursor());
		    adapter.changeCursor(cursor);
		    startManagingCursor(cursor);

		    // turn off the loading indicator
            runOnUiThread(new HideLoadingNextPage(loadingNextPage));
		}

		public void setProgress(int progress) { Log.d(TAG, "update progress"); }

	}
	
	private class HideLoadingNextPage implements Runnable {
        View loadingNextPage;

        public HideLoadingNextPage(View v) {
            loadingNextPage = v;
        }

        public void run() {
            loadingNextPage.setVisibility(View.INVISIBLE);
        }
    }
	
	/**
	 * Requests the next page when the user scrolls near the end of the rows loaded so far. A
	 * request starts once the previous one has grown the list and no more than visibleThreshold
	 * rows remain below the visible window; with 25 rows, 10 visible and row 10 first visible, 25
	 * - 10 = 15 is not more than 10 + 5, so a page is requested.
	 */
	private class EndlessScrollListener implements AbsListView.OnScrollListener {
        // how many items to prefetch before paginating in more results
        private int visibleThreshold = 5;
        // How many pages
        private int currentPage = 0;
        private int previousTotal = 0;
        
        public EndlessScrollListener() {
        }
        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }
    
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {

        	// Once the list holds total_count rows, no more pages are requested; with total_count
        	// 60 and pages of 25, the third page brings the list to 60 and this check fails from
        	// then on.
        	if (totalItemCount < total_count) {
	        	// If it’s still loading, we check to see if the dataset count has changed
	            // if so we conclude it has finished loading and update the current page
	        	// number and total item count.
	            if (loading && (totalItemCount > previousTotal)) {
	                loading = false;
	                previousTotal = totalItemCount;
	                currentPage++;
	                Log.d(TAG, "TotalItemCount: " + Integer.toString(totalItemCount));
	            }
	            //If it isn’t currently loading, we check to see if we have breached
	            // the visibleThreshold and need to reload more data.
	            // If we do need to reload some more data, we execute the NextPageSearch call
	            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) && totalItemCount > 0) {
	            	Log.d(TAG, "firstVisibleItem: " + firstVisibleItem);
	            	Log.d(TAG, "visibleItemCount: " + visibleItemCount);
	            	Log.d(TAG, "totalItemCount: " + totalItemCount);
	                // load the next page of results in a background task
	                nextPageTask = new NextPageSearch().execute(RLApp.lastSearchQ);
	                // loading stays true until a later callback sees more rows than previousTotal,
	                // which keeps one request at a time.
	                loadingNextPage.setVisibility(View.VISIBLE);
	                loading = true;
	            }
        	}
        }
    
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }
}
