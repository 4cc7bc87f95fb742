/*
 * Shows the search results stored in the local "search_results" table as a list, and loads further
 * pages from the server as the user nears the bottom. onResume queries the table by sort_order and
 * binds a new RecipeRowAdapter and EndlessScrollListener. The listener starts a NextPageSearch,
 * which fetches an XML page, updates the shared count, inserts the rows and, on success, swaps a
 * requeried cursor into the adapter. The shared loading flag stops a second request until the row
 * count grows. The query, count and page number live in RLApplication, and both popups can end
 * this activity so the search can be refined.
 */
package com.zalbebex.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbebex.android.activity.BaseActivity;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RecipeListActivity extends BaseActivity {

	private static final String TAG="RL RecipeListActivity";
	
	/**
	 * Columns are bound to the views in TO by position, so the two arrays must stay in the same
	 * order: title to textTitle, description to textDescription, rating to ratingRecipe.
	 */
	static final String[] FROM = new String[] {
		"title",
		"description",
		"rating"
	};

	static final int[] TO = new int[] {
		R.id.textTitle,
		R.id.textDescription,
		R.id.ratingRecipe
	};	
	
	public DbHelper dbHelper;
	SQLiteDatabase db;
	Cursor cursor;
	
	RLApplication RLApp;
	ListView listResults;
	View loadingNextPage;
	TextView textTitle;
	RecipeRowAdapter adapter;
	
	/**
	 * Starts true, so the first scroll callback records the initial row count as its baseline. It
	 * is set true again when a request starts, and cleared only once the list holds more rows than
	 * that baseline.
	 */
	private boolean loading = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recipe_list);
		RLApp = (RLApplication) getApplication();
		
		listResults = (ListView) findViewById(R.id.listResults);

		textTitle = (TextView) findViewById(R.id.titleActionBar);
		loadingNextPage = findViewById(R.id.loadingNextPage);
		actionLogo = (ImageView) findViewById(R.id.actionLogo);
		actionBar = findViewById(R.id.layoutRecipeListActionBar);
		
		ImageButton buttonActionMenu = (ImageButton) findViewById(R.id.imageSettings);
		buttonActionMenu.setOnClickListener(mActionMenuListener);
		
		if (actionLogo!=null) {
			actionLogo.setOnClickListener(myNavListener);
		}	
		
		dbHelper = new DbHelper(this);
		db = dbHelper.getWritableDatabase();
	}
	
	
	
	public View.OnClickListener myNavListener = new View.OnClickListener() {
		public void onClick(View v) {
			initiateNavPop(false,false,true,false,false);
		}
	};	
	
	
	
	
	 private View.OnClickListener mActionMenuListener = new View.OnClickListener() {
			public void onClick(View v) {
				initiateContextPop(false);
			}
		};
		
	
	 private class EndlessScrollListener implements AbsListView.OnScrollListener {
		    /**
		     * How many rows before the end of the list a fetch is triggered.
		     */
		    private int visibleThreshold = 5;
		    private int currentPage = 0;
		    private int previousTotal = 0;
		 
		    public EndlessScrollListener() {
		    }
		    public EndlessScrollListener(int visibleThreshold) {
		        this.visibleThreshold = visibleThreshold;
		    }
		 
		    public void onScroll(AbsListView view, int firstVisibleItem,
		            int visibleItemCount, int totalItemCount) {
		  	  

		    		// Paging goes on only while fewer rows are loaded than the server total; with
		    		// a count of 60, 50 rows keep paging and 60 rows never fire.
		    		if (totalItemCount < RLApp.last_search_count) {
		    			
			        if (loading) {
			            if (totalItemCount > previousTotal) {
			                loading = false;
			                previousTotal = totalItemCount;
			                currentPage++;
			                Log.d(TAG,"TotalItemCount: "+Integer.toString(totalItemCount));
			            }
			        }
			        // Example: 25 rows, 10 visible and the first visible at 12 gives 25-10=15 <=
			        // 12+5=17, so a fetch starts; with the first visible at 9, 15 <= 14 fails. The
			        // totalItemCount>0 check keeps an empty list from fetching.
			        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) && totalItemCount>0) {
			            // Near the end of the list: fetch the next page in the background
			        	Log.d(TAG,"firstVisibleItem: "+firstVisibleItem);
			        	Log.d(TAG,"visibleItemCount: "+visibleItemCount);
			        	Log.d(TAG,"totalItemCount: "+totalItemCount);
			            // The task reads RLApp.lastSearchQ itself; the passed value is used only
			            // when encoding fails.
			            new NextPageSearch().execute(RLApp.lastSearchQ);
			            loadingNextPage.setVisibility(View.VISIBLE);
			            loading = true;
			        }
		    }
		    }
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		    }
		}
	
	

	/**
	 * Posted through runOnUiThread, which runs it at once when already called from the UI thread,
	 * as onPostExecute is.
	 */
	private class HideLoadingNextPage implements Runnable {
		View loadingNextPage;
		public HideLoadingNextPage(View loadingNextPage) {
			this.loadingNextPage = loadingNextPage;
		}
		@Override
		public void run() {
			loadingNextPage.setVisibility(View.INVISIBLE);			
		}
	}
	
	
	private PopupWindow contextMenu;
	
	
	 /**
	  * Builds a new PopupWindow on each call and keeps it in contextMenu, so the refine listener
	  * can dismiss it. The fixed 300x100 size is replaced by the wrap-content window layout mode
	  * set below.
	  */
	 private void initiateContextPop(boolean centerPopupOnScreen) {
		 try {
			 int width=300;
			 int height=100;
			 LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			 View layout = inflater.inflate(R.layout.context_recipelist,null,false);
	   
			 final ImageButton popImageRefineSearch = (ImageButton) layout.findViewById(R.id.popButtonRefineSearch);
			 final TextView textRefineSearch = (TextView) layout.findViewById(R.id.popRefineSearch);
			 final LinearLayout viewRefineSearch = (LinearLayout) layout.findViewById(R.id.layoutRefineSearch);
			
			 
			 contextMenu = new PopupWindow(layout, width, height, true);
			 // A background drawable is set so that touching outside the popup dismisses it.
			 contextMenu.setBackgroundDrawable(new BitmapDrawable());
			 contextMenu.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			 contextMenu.setAnimationStyle(android.R.style.Animation_Translucent);
			 
			 //Pops the window up in the screen centre or under the action bar
			 if (centerPopupOnScreen) {
				 contextMenu.showAtLocation(layout, Gravity.CENTER, 0, 0);
			 } else {
				 contextMenu.showAsDropDown(actionBar);
			 } 
			
			 
			 textRefineSearch.setOnClickListener(mRefineSearchListener);
			 popImageRefineSearch.setOnClickListener(mRefineSearchListener);
			 viewRefineSearch.setOnClickListener(mRefineSearchListener);
		 } catch (Exception ex) {
			ex.printStackTrace();
		}
	 }	
	 
	/**
	 * All three refine targets share this listener: it dismisses the popup, then ends this
	 * activity.
	 */
	private View.OnClickListener mRefineSearchListener = new View.OnClickListener() {
		public void onClick(View v) {
			contextMenu.dismiss();
			RecipeListActivity.this.finish();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupts the adapter's image loader thread before the activity goes away, then closes
		// the list's database.
		if (adapter!=null) adapter.imageLoaderThread.interrupt();
		if (db!=null)
			db.close();
		Log.d("RL RecipeListActivity","onDestroy");
	}

	@Override
	protected void onPause() {
		Log.d(TAG,"onPause");
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		Log.d(TAG,"onResume");
		
		// The connection is reopened if it was closed; this method only queries, so a readable one
		// is enough.
		if (!db.isOpen()) {
			db = dbHelper.getReadableDatabase();
		}
		
		if (textTitle!=null) {
			textTitle.setText("Found "+Integer.toString(RLApp.last_search_count)+" recipes");
		} else {
			Log.e(TAG,"textTitle is null!");
		}
		
		try {
			// Reads every column ordered by sort_order, so appended pages keep the server's order.
			// If the query throws, cursor keeps its previous value and the adapter is still built
			// from it.
			cursor = db.query("search_results",null,null,null,null,null,"sort_order");
			startManagingCursor(cursor);
		} catch (Exception ex) {
			Log.d(TAG,ex.toString());
			Toast.makeText(this, "DB error: "+ex.toString(), Toast.LENGTH_SHORT).show();
			ex.printStackTrace();
		}

		// A new adapter is made on each resume, so the old one's loader thread is interrupted
		// first.
		if (adapter!=null) adapter.imageLoaderThread.interrupt();
		adapter = new RecipeRowAdapter(this,R.layout.recipe_row,cursor,FROM,TO);

		listResults.setAdapter(adapter);
		// A new listener starts again with previousTotal 0, but the shared loading flag is not
		// reset.
		listResults.setOnScrollListener(new EndlessScrollListener());
	}
	
	
	/**
	 * Returns either the new total as text or an error message. Its cursor is set only on the
	 * success path, and onPostExecute uses that to tell the two apart.
	 */
	class NextPageSearch extends AsyncTask<String,Integer,String> {

		/**
		 * These fields belong to the task and shadow the activity's db and cursor.
		 */
		private SQLiteDatabase db;
		private Cursor cursor;
		
		@Override
		protected String doInBackground(String... params) {
			Log.d(TAG, "NextPageSearch:doInBackground");
			URL url = null;
			try {			
				
				String encoded_q;
				try {
					encoded_q = URLEncoder.encode(RLApp.lastSearchQ, "UTF-8");
				} catch (UnsupportedEncodingException ex) {
					Log.e(TAG,"Couldn't encode: "+params[0]);
					encoded_q = params[0];
				}
				// Page size from preferences, "25" by default.
				String n = RLApp.getPrefs().getString("numresults", "25");
				try {
					// Asks for the page after RLApp.currentPage, for example page=2 when it is 1;
					// the stored page only advances in onPostExecute.
					int next_page = RLApp.currentPage+1;
					// The search type chooses between the title-only search and the full recipe
					// search.
					String search = RLApp.lastSearchType == Constants.SEARCH_TYPE_TITLE ? "search_titles" : "search_recipes";
					url = new URL("http://android.cookbook.example/android/"+search+"?n="+n+"&page="+Integer.toString(next_page)+"&q="+encoded_q);

				} catch (MalformedURLException ex) {
					Log.d(TAG, "Malformed URL: "+url.toString());
					return "Malformed URL, check your keywords";
				}
				URLConnection conn = url.openConnection();
				HttpURLConnection httpConn = (HttpURLConnection) conn;
				// getResponseCode sends the request; any status other than 200 returns an error
				// text and leaves cursor null.
				int resp = httpConn.getResponseCode();
				if (resp==HttpURLConnection.HTTP_OK) {
					InputStream is = httpConn.getInputStream();
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// Entity references in the response are not expanded while parsing.
					dbf.setExpandEntityReferences(false);
					DocumentBuilder dbuilder = dbf.newDocumentBuilder();
					Document doc = dbuilder.parse(is);
					is.close();
					Element docEle = doc.getDocumentElement();
					NodeList list = docEle.getElementsByTagName("count");

					// Exactly one count element is required; otherwise the task returns a message
					// with no cursor.
					if (list!=null && list.getLength()==1) {
						Element xml_count = (Element) list.item(0);
						// A non-numeric count throws, which the outer catch turns into a "Network
						// error" result.
						RLApp.last_search_count = Integer.parseInt(xml_count.getTextContent());

					} else {
						return "No recipe count in return result";
					}

					//Add the values to the sqllite database, through a connection of this task's own:
					//closing it leaves the list's database open
					try {
						db = new DbHelper(RecipeListActivity.this).getWritableDatabase();
						ContentValues values = new ContentValues();
						list = docEle.getElementsByTagName("recipe");
						if (list!=null && list.getLength()>0) {				
					
							for (int i=0; i<list.getLength(); i++) {
								Element recipe = (Element) list.item(i);
								// Title, id, rating, desc and sort_order are read without null
								// checks. A missing one throws into the inner catch, which stops
								// inserting the rest of the page but keeps the rows already added
								// and still requeries.
								Element title = (Element) recipe.getElementsByTagName("title").item(0);
								Element recipe_id = (Element) recipe.getElementsByTagName("id").item(0);
								Element rating = (Element) recipe.getElementsByTagName("rating").item(0);
								Element description = (Element) recipe.getElementsByTagName("desc").item(0);
								Element photo_id = (Element) recipe.getElementsByTagName("photo_id").item(0);
								Element sort_order = (Element) recipe.getElementsByTagName("sort_order").item(0);
								Log.d(TAG,"Title: "+title.getTextContent());
								
								// The same ContentValues is reused, so clearing it keeps an
								// earlier recipe's photo_id from carrying over to one that has
								// none.
								values.clear();
								values.put("recipe_id", recipe_id.getTextContent());
								values.put("title",title.getTextContent());
								values.put("rating",rating.getTextContent());
								values.put("description",description.getTextContent());
								values.put("sort_order", sort_order.getTextContent());
								if (photo_id!=null) {
									values.put("photo_id", photo_id.getTextContent());
								}
								
								// A failed insert throws into the same inner catch, with the same
								// effect as a missing element.
								db.insertOrThrow("search_results",null,values);
							}
						} 
						

						
					} catch (Exception ex) {
						Log.d(TAG,ex.toString());
						ex.printStackTrace();
					}
					db.close();
					
					// Requeries the whole table by sort_order, so the new cursor holds the earlier
					// pages plus this one.
					db = dbHelper.getReadableDatabase();
					cursor = db.query("search_results",null,null,null,null,null,"sort_order");
					return Integer.toString(RLApp.last_search_count);
				} else {
					return "Error: "+Integer.toString(resp)+" Sorry, network down?";
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.toString());
				ex.printStackTrace();
				return "Network error: "+ex.toString();
			}
		}


		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d(TAG, "NextPageSearch:onPostExecute");
			// Without a cursor the request failed: the list keeps its rows, and the same page is
			// asked for next time
			if (cursor==null) {
				Toast.makeText(RecipeListActivity.this, result, Toast.LENGTH_LONG).show();
			} else {
				// The only place the shared page number advances, so a failed request asks for the
				// same page again.
				RLApp.currentPage += 1;
				// changeCursor closes the old cursor, so the activity manages the new one instead
				stopManagingCursor(adapter.getCursor());
				adapter.changeCursor(cursor);
				startManagingCursor(cursor);
			}
			// The loading indicator is hidden whether the request failed or succeeded.
			RecipeListActivity.this.runOnUiThread(new HideLoadingNextPage(loadingNextPage));			
	    }
		
	}
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.recipe_list, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG,"base onOptionsItemSelected");

	    // Navigation and actions both open their popups centred on the screen, and refine search
	    // ends the activity. True is returned even for items not handled here.
	    switch (item.getItemId()) {
	        case R.id.itemNavigation:
	        	initiateNavPop(true,false,true,false,false);
				break;
	        case R.id.itemActions:
	        	initiateContextPop(true);
	        	
	        	break;
	        case R.id.itemRefineSearch:
	        	Log.d(TAG,"itemRefineSearch");
	        	finish();
	        	break;
	        
	    }
	    
	    return true;
	}
	

	
}
