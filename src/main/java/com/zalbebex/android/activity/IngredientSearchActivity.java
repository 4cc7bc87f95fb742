/*
 * Shows recipe search results for a list of ingredients. The results are first fetched over the
 * network into the local "search_results" table, then read back through a cursor into a list.
 * onCreate splits the "ingredients" extra and opens the database, and onResume starts
 * fetchIngredientResults while total_count is still 0. That task's onPostExecute either finishes
 * the activity or calls setupAdapter, which attaches EndlessScrollListener. Near the end of the
 * list the listener launches NextPageSearch, which inserts the next page into the table and swaps
 * a fresh cursor into the adapter; the shared loading flag keeps a second page request from
 * starting while one is pending.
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

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.ParseException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IngredientSearchActivity extends BaseActivity 
{
	public DbHelper dbHelper;
	SQLiteDatabase db;
	
	ListView listResults;
	ProgressBar progressBar;
	View loadingNextPage;
	/**
	 * Trimmed search terms, shared by the title text and both network tasks.
	 */
	String [] ingredients;
	
	AsyncTask fetchTask = null;
	AsyncTask nextPageTask = null;
	RecipeRowAdapter adapter = null;
	/**
	 * Starts true, so the listener's first callback with rows only records the item count and arms
	 * paging; it is set back to true each time a page request is fired.
	 */
	private boolean loading = true;
	int category_id;
	/**
	 * Total number of matches reported by the server: 0 means not fetched yet (onResume then
	 * starts a fetch), -1 marks a failed fetch, and the scroll listener stops paging once the list
	 * holds this many rows.
	 */
	int total_count;
	Cursor cursor;
	TextView textTitle;

	RLApplication RLApp;
	
	static final String[] FROM = { "title", "description", "rating" };
	static final int[] TO = { R.id.textTitle, R.id.textDescription, R.id.ratingRecipe };
	private static final String TAG = "RL IngredientSeachActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);				
		setContentView(R.layout.recipe_list);
		RLApp = (RLApplication) this.getApplication();		
		
		Intent intent = getIntent();
		String q = intent.getExtras().getString("ingredients");
		
        // parse ingredients
        if(q.contains(",")){
        	ingredients = q.split(",");
        }else{
        	ingredients = q.split(" ");
        }
        for(int i=0; i < ingredients.length; i++){
        	ingredients[i] = ingredients[i].trim();
        }
        for(int i=0; i < ingredients.length; i++){
        	Log.d(TAG, "ingredient" + i + ": " + ingredients[i]);
        }    
		
		// UI elements
		listResults = (ListView) findViewById(R.id.listResults);
		textTitle = (TextView) findViewById(R.id.titleActionBar);
		loadingNextPage = findViewById(R.id.loadingNextPage);
		progressBar = (ProgressBar) findViewById(R.id.progressRecipeList);
		
		loadingNextPage.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(1);
		textTitle.setText(ingredientString() + ": loading...");

		dbHelper = new DbHelper(this);
		db = dbHelper.getWritableDatabase();
	}	
	
		/**
		 * Joins the terms with ", " for the title bar, putting the separator before every term but
		 * the first.
		 */
		private String ingredientString(){
			StringBuilder sb = new StringBuilder();
			String s = "";
			
			for(int i=0; i < ingredients.length; i++){
				sb.append(s);
				sb.append(ingredients[i]);
				s = ", ";
			}
			
			return sb.toString();
		}
	
		/**
		 * Rebuilds the list from scratch: the adapter reads the whole "search_results" table in
		 * sort_order, so it shows every page already stored, and a new scroll listener starts its
		 * page counters at zero.
		 */
		public void setupAdapter()
		{			
			// the previous cursor is on the database closed below, so the activity stops managing it
			if (cursor != null) {
				stopManagingCursor(cursor);
				cursor.close();
			}
			if (db != null) {
				db.close();
				db = dbHelper.getReadableDatabase();
		    }else{
		    	db = dbHelper.getReadableDatabase();
		    }
		    cursor = db.query("search_results", null, null, null, null, null, "sort_order");
		    textTitle.setText(ingredientString() + ": " + total_count + " " + getString(R.string.recipes));
			
			startManagingCursor(cursor);
			// Interrupts the outgoing adapter's image loader before a new adapter, with its own
			// loader, takes over the list.
			if (adapter != null)
				adapter.imageLoaderThread.interrupt();
			adapter = new RecipeRowAdapter(this, R.layout.recipe_row, cursor, FROM, TO);
			listResults.setAdapter(adapter);
			listResults.setOnScrollListener(new EndlessScrollListener() );
		}			
	
		@Override
		protected void onDestroy() {
			Log.d(TAG, "onDestroy");		
			if (fetchTask != null)
				fetchTask.cancel(true);
			if (nextPageTask != null)
				nextPageTask.cancel(true);
			if (adapter != null)
				adapter.imageLoaderThread.interrupt();
			
			if (db != null) {
				db.close();
		    }
			super.onDestroy();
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
					
			if (!db.isOpen()) {
				db = dbHelper.getReadableDatabase();
			}
			
			// A count from an earlier fetch means the rows are already stored, so returning to the
			// activity re-reads them instead of searching again.
			if (this.total_count == 0) {
				fetchTask = new fetchIngredientResults().execute(ingredients);
			}else{
				setupAdapter();
			}
		}
		
		private class EndlessScrollListener implements AbsListView.OnScrollListener {
			private int visibleThreshold = 5;
			private int currentPage = 0;
			private int previousTotal = 0;
			
			public EndlessScrollListener() {
				super();
			}			
			
			public EndlessScrollListener(int visibleThreshold) {
				this.visibleThreshold = visibleThreshold;
			}
			
			/**
			 * Worked example: with 25 rows loaded, 6 visible and the first visible at 14, 25 - 6 =
			 * 19 is not more than 14 + 5 = 19, so the next page is requested; with the first
			 * visible at 13 it is not.
			 */
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// all results are already loaded
				if(totalItemCount >= total_count) return;
					
		        // loading drops back to false only when the list has grown beyond the size seen at
		        // the last request, that is, after the new page's cursor has reached the adapter.
		        if (loading && totalItemCount > previousTotal) {
		            loading = false;
		            previousTotal = totalItemCount;
		            currentPage++;
		            Log.d(TAG, "TotalItemCount: " + Integer.toString(totalItemCount));		            
		        }
		        
		        // we can fetch more
		        // load the next page once the last visible item is within visibleThreshold of the end
		        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) && (totalItemCount > 0)) {		
		            Log.d(TAG, "firstVisibleItem: " + Integer.toString(firstVisibleItem));
		            Log.d(TAG, "visibleItemCount: " + Integer.toString(visibleItemCount));
		            Log.d(TAG, "totalItemCount: " + Integer.toString(totalItemCount));

		            // loading is set in this same callback, so further scroll events wait for this
		            // page's rows before another request can start.
		            nextPageTask = new NextPageSearch().execute(RLApp.lastSearchQ);
		            loadingNextPage.setVisibility(View.VISIBLE); 
		        	loading = true;
		        }
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}			
		}	
				
		/**
		 * Fetches page RLApp.currentPage + 1 in the background and stores its recipes; the
		 * returned string is either the total count in digits, which onPostExecute treats as
		 * success, or a message for the user.
		 */
		class NextPageSearch extends AsyncTask<String, Integer, String> {
			@Override
			protected String doInBackground(String... args) {
				Log.d(TAG, "NextPageSearch:doInBackground");
				URL url = null;
				try
				{
					// Page size comes from the "numresults" preference, defaulting to "25", and
					// goes into the URL as the stored text.
					String limit = RLApp.getPrefs().getString("numresults", "25");	
					try {
						int next_page = RLApp.currentPage + 1;
						url = new URL("http://android.cookbook-service.example/android/search_ingredients?limit=" + limit + "&page=" +
									  Integer.toString(next_page) + "&q=" + NetworkUtilities.buildIngredientQ(ingredients));
					} catch (MalformedURLException e) {
						Log.d(TAG, "Malformed URL: " + url.toString());
						return "Malformed URL, check your keywords";
					}
					
					URLConnection connection = url.openConnection();
					HttpURLConnection httpConnection = (HttpURLConnection) connection;
					
					int responseCode = httpConnection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						InputStream in = httpConnection.getInputStream();
						Element docEle = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
						in.close();

						NodeList nl = docEle.getElementsByTagName("count");
						// Only a reply with exactly one count element is accepted; otherwise no
						// rows are inserted and the message below is returned.
						if (nl != null && nl.getLength() == 1) {
							Element e = (Element) nl.item(0);
							RLApp.last_search_count = Integer.parseInt(e.getTextContent());
							// a connection of this task's own: closing it leaves the list's database open
							SQLiteDatabase db = new DbHelper(IngredientSearchActivity.this).getWritableDatabase();
							// An exception while inserting ends the loop and is logged, and the
							// task still returns the count, so rows inserted before it are shown.
							try {
								nl = docEle.getElementsByTagName("recipe");
								if (nl != null && nl.getLength() > 0) {
									for (int i = 0; i < nl.getLength(); i++) {
										Element entry = (Element) nl.item(i);
										NetworkUtilities.insertRecipeResult(db, entry);
									}
								}
							} catch (Exception insertError) {
								Log.d(TAG, insertError.toString());
								insertError.printStackTrace();
							}
							db.close();
							return Integer.toString(RLApp.last_search_count);
						} else {
							return "No recipe count in return result";
						}
					} else {
						return "Error: " + Integer.toString(responseCode) + " Sorry, network down?";
					}
				} catch (Exception ex) {
					Log.e(TAG, ex.toString());
					ex.printStackTrace();
					return "Network error: " + ex.toString();
				}
			}
			
			@Override
			protected void onProgressUpdate(Integer... progress) {
				Log.d(TAG, "NextPageSearch:onProgressUpdate");
				super.onProgressUpdate(progress);
			}
			
			public void setProgress(int i) {
				Log.d(TAG, "update progress");
			}			
			
	        protected void onPostExecute(String result) {
	            Log.d(TAG, "NextPageSearch:onPostExecute");
	            // a failed request leaves the list as it is, and the same page is asked for next time
	            if (!TextUtils.isDigitsOnly(result)) {
	            	Toast.makeText(IngredientSearchActivity.this, result, Toast.LENGTH_LONG).show();
	            	runOnUiThread(new HideLoadingNextPage(loadingNextPage));
	            	return;
	            }
	    		RLApp.currentPage += 1;
	    		// The re-query reads every row stored so far, so the list grows by the new page
	    		// while keeping its earlier rows.
	    		db = dbHelper.getReadableDatabase();
	    		cursor = db.query("search_results", null, null, null, null, null, "sort_order");
				// changeCursor closes the old cursor, so the activity manages the new one instead
				stopManagingCursor(adapter.getCursor());
				adapter.changeCursor(cursor);
				startManagingCursor(cursor);
				runOnUiThread(new HideLoadingNextPage(loadingNextPage));
	        }			
		}

		/**
		 * Runs the first search: NetworkUtilities.fetchIngredientSearch receives this task so it
		 * can report progress through setProgress, and its return value becomes total_count.
		 */
		public class fetchIngredientResults extends AsyncTask<String, Integer, Integer> {
			String msg = null;
			String errorMsg = null;
			
			/**
			 * The varargs parameter shadows the ingredients field; the outcome travels through
			 * total_count rather than the return value, which is always null.
			 */
			protected Integer doInBackground(String... ingredients) {
				Log.d(TAG, "doInBackground");
				String limit = RLApp.getPrefs().getString("numresults", "25");	
				
				try {
					total_count = NetworkUtilities.fetchIngredientSearch(ingredients, 
																 Integer.parseInt(limit), 
																 this, 
																 IngredientSearchActivity.this);
				} catch (ParseException e) {
					Log.e(TAG, "Parse error");
					errorMsg = getString(R.string.errorServer);
					total_count = -1;
					e.printStackTrace();
				} catch (IOException e) {
					Log.e(TAG, "Network IO error");
					errorMsg = getString(R.string.errorServer);
					total_count = -1;
					e.printStackTrace();
				}
				
				return null;
			}
			
			protected void onPostExecute(Integer result) {
				Log.d(TAG, "onPostExecute");
				loadingNextPage.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				// A -1 from a caught exception or a count of 0 both close the activity with a
				// message; any positive count fills the list.
				if (total_count < 0) {
					finish();
					Toast toast = Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG);
					toast.show();					
				} else if (total_count == 0) {
					finish();
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.infoSorryNoMatches), Toast.LENGTH_LONG);
					toast.show();
				} else {
					setupAdapter();
				}
			}
			
			protected void onProgressUpdate(Integer... progress) {
				progressBar.setProgress(progress[0]);
				if (msg != null) {
					textTitle.setText(ingredientString() + ": " + msg);
				}
			}	
			
			/**
			 * Called from the background thread: stores msg for the title, then publishProgress
			 * makes onProgressUpdate run on the UI thread with i as the bar value.
			 */
			public void setProgress(int i, String msg) {
				this.msg = msg;
				this.publishProgress(Integer.valueOf(i));
			}	
		}
	
		/**
		 * Hides the "loading next page" view; NextPageSearch posts it on both its success and
		 * failure paths.
		 */
		private class HideLoadingNextPage implements Runnable {
			View loadingNextPage;
			public HideLoadingNextPage(View v) {
				loadingNextPage = v;
			}
			public void run() {
				loadingNextPage.setVisibility(View.INVISIBLE);
			}
		}
}
