/*
 * Search screen that takes a keyword and a search mode chosen by radio buttons, then either runs a
 * background HTTP search or opens the ingredient search screen. The radio listeners set
 * search_type, and the search button and Enter key both call runSearch. runSearch records the
 * query, page 1 and the mode in the application object, then dispatches on search_type. Each
 * AsyncTask posts the query, a uuid and a result limit, parses the XML reply, stores the total in
 * last_search_count and replaces the rows of a local SQLite table. Back on the UI thread it hides
 * the progress bar and shows an error toast or opens a list screen.
 */
package com.zalbebex.android;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import com.zalbebex.android.activity.BaseActivity;
import com.zalbebex.android.activity.CategoryListActivity;
import com.zalbebex.android.activity.IngredientSearchActivity;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The activity is its own click and key listener, so the search button and the query field both
 * route straight to runSearch.
 */
public class MainActivity extends BaseActivity 
	implements OnClickListener, OnKeyListener
{ 
	private static final String TAG = "RL MainActivity";
	RLApplication RLApp;
	/**
	 * Shared by all three search tasks: each opens it with getWritableDatabase and closes it when
	 * done writing, so between tasks it holds a closed handle.
	 */
	private SQLiteDatabase db;
	private DbHelper dbHelper;
	
	private EditText editQ;
	private ImageButton buttonSearch;
	private RadioButton radio_recipes;
	private RadioButton radio_ingredients;
	private RadioButton radio_category;
	private RadioButton radio_title;
	private ProgressBar progress_search;
	private ImageButton buttonLogo;
	private View layoutSearch;
	
    // 1 = title, 2 = category, 3 = recipes, 4 = ingredients
    public int search_type;
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onClick");
		// The layout must be inflated before the findViewById calls below, which would otherwise
		// return null.
		setContentView(R.layout.search);
		
		this.editQ = (EditText) this.findViewById(R.id.edittext_q);
		this.buttonSearch = (ImageButton) this.findViewById(R.id.button_search);
		this.radio_recipes = (RadioButton) this.findViewById(R.id.radioRecipes);
		this.radio_category = (RadioButton) this.findViewById(R.id.radioCategory);
		this.radio_title = (RadioButton) this.findViewById(R.id.radioTitle);
		this.radio_ingredients = (RadioButton) this.findViewById(R.id.radioIngredients);
		this.progress_search = (ProgressBar) this.findViewById(R.id.progressSearch);
		this.buttonLogo = (ImageButton) this.findViewById(R.id.buttonLogo);
		this.layoutSearch = this.findViewById(R.id.layoutSearch);
		
		// Each radio button gets its own listener that only changes search_type; the value is read
		// later, when a search runs.
		this.radio_recipes.setOnClickListener(this.listenRecipes);
		this.radio_category.setOnClickListener(this.listenCategory);
		this.radio_title.setOnClickListener(this.listenTitle);
		this.radio_ingredients.setOnClickListener(this.listenIngredients);
		this.buttonSearch.setOnClickListener(this);
		this.editQ.setOnKeyListener(this);
		// This is the mode until a radio button is clicked; it is not restored from
		// savedInstanceState.
		this.search_type = Constants.SEARCH_TYPE_RECIPES;
		// Created once; the tasks open databases from it on demand.
		this.dbHelper = new DbHelper(this);
		this.RLApp = (RLApplication)getApplication();
		
		this.buttonLogo.setOnClickListener(this.mLogoListener);
		// A long press on the logo or anywhere on the search layout opens the same navigation as a
		// plain logo click.
		this.buttonLogo.setOnLongClickListener(this.mLogoLongListener);
		this.layoutSearch.setOnLongClickListener(this.mLogoLongListener);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume");
		// screenLayout packs several fields. Masking with SCREENLAYOUT_SIZE_MASK isolates the size
		// class so it can be compared with the SMALL to XLARGE constants; these checks only log.
		Integer lay = this.getResources().getConfiguration().screenLayout;
		Log.d(TAG, "Layout is: "+lay.toString());
		if (((lay & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)) {
			Log.d(TAG, "SMALL ");
		}
		if (((lay & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)) {
			Log.d(TAG, "NORMAL ");
		}
		if (((lay & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)) {
			Log.d(TAG, "LARGE ");
		}
		if (((lay & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
			Log.d(TAG, "XLARGE");
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        // Returning true makes the inflated search menu show.
        return true;
    }

    /**
     * Runs the search for the entered keywords.
     */
    public void onClick(View v)
    {
   		// Registered only on buttonSearch, so the view is not inspected.
   		Log.d(TAG, "search button onClick");
   		this.runSearch();	
    }
    
    private OnClickListener mLogoListener = new OnClickListener()
    {
		public void onClick(View v)
		{
			// Every logo handler here calls the inherited initiateNavPop with the same flags.
			MainActivity.this.initiateNavPop(true,false,false,false,false);
		}
    };
    private OnLongClickListener mLogoLongListener = new OnLongClickListener()
    {
    	public void onClick(View v)
		{
			MainActivity.this.initiateNavPop(true,false,false,false,false);
		}
    	
		// Returning true consumes the long press so no ordinary click fires after it.
		public boolean onLongClick(View v)
		{
			MainActivity.this.initiateNavPop(true,false,false,false,false);
			return true;
		}
    };
    
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
		// Only the ACTION_DOWN of Enter triggers a search, so the matching ACTION_UP does not
		// start a second one; returning false lets the field still handle the key itself.
		if ( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) ) {
			Log.d(TAG, "onKey: ENTER");
			this.runSearch();	
		}
		return false;
    }
    
    private void runSearch()
    {
    	// The query is not trimmed, so a query of only spaces has a length above zero and is sent.
    	// Page, query and mode go into the application object before the empty check, so an empty
    	// submission still overwrites the last recorded search.
    	String q = this.editQ.getText().toString();
		
		((RLApplication)getApplication()).currentPage = 1;
		((RLApplication)getApplication()).lastSearchQ = q;
		((RLApplication)getApplication()).lastSearchType = this.search_type;
		Log.d(TAG, "runSearch: "+this.search_type+" - "+q);
		
		if (q.length() > 0) {
			this.progress_search.setVisibility(View.VISIBLE);
			// Category, recipe and title searches run as AsyncTasks given the query and getUuid(),
			// and the progress bar stays visible until their onPostExecute. Any search_type other
			// than the three named cases falls through to the title search.
			switch(this.search_type) {
				case Constants.SEARCH_TYPE_CATEGORY:
					new PostCategorySearch().execute(q, ((RLApplication)getApplication()).getUuid());
				break;
				case Constants.SEARCH_TYPE_RECIPES:
					new PostRecipeSearch().execute(q, ((RLApplication)getApplication()).getUuid());
				break;
				case Constants.SEARCH_TYPE_INGREDIENT:
					// Ingredient search makes no network call here. The query and uuid go as
					// extras to IngredientSearchActivity, and the progress bar is hidden again in
					// the same pass.
					this.progress_search.setVisibility(View.VISIBLE);
					Intent ingredients = new Intent(this, IngredientSearchActivity.class);
					ingredients.putExtra("ingredients", q);
					ingredients.putExtra("uuid", ((RLApplication)getApplication()).getUuid());
					startActivity(ingredients);
					this.progress_search.setVisibility(View.INVISIBLE);
				break;
				default:
					new PostTitleSearch().execute(q, ((RLApplication)getApplication()).getUuid());
				break;
			}
		} else {
			// On an empty query no task starts, and a toast asks for keywords.
			this.progress_search.setVisibility(View.INVISIBLE);
			Toast.makeText(this, R.string.error_empty_keywords, Toast.LENGTH_SHORT).show();
		}
    }
    
    private OnClickListener listenRecipes = new OnClickListener() {
         
        public void onClick(View v) {
         	MainActivity.this.search_type = Constants.SEARCH_TYPE_RECIPES;
         	Toast.makeText(MainActivity.this, R.string.radio_recipes_toast, Toast.LENGTH_SHORT).show();
        }
    };
    
    private OnClickListener listenCategory = new OnClickListener() {
        
        public void onClick(View v) {
        	MainActivity.this.search_type = Constants.SEARCH_TYPE_CATEGORY;
        	Toast.makeText(MainActivity.this, R.string.radio_category_toast, Toast.LENGTH_SHORT).show();
        }
    };
    
    private OnClickListener listenTitle = new OnClickListener() {
         
        public void onClick(View v) {
         	MainActivity.this.search_type = Constants.SEARCH_TYPE_TITLE;
         	Toast.makeText(MainActivity.this, R.string.radio_title_toast, Toast.LENGTH_SHORT).show();
        }
    };
    
    private OnClickListener listenIngredients = new OnClickListener() {
         
        public void onClick(View v) {
         	MainActivity.this.search_type = Constants.SEARCH_TYPE_INGREDIENT;
         	Toast.makeText(MainActivity.this, R.string.radio_ingredients_toast, Toast.LENGTH_SHORT).show();
        }
    };
    
    /**
     * Background category search: params[0] is the query and params[1] the uuid. It returns the
     * result count as a string on success, or a message containing "rror" on failure, which
     * onPostExecute uses to choose its branch.
     */
    class PostCategorySearch extends AsyncTask<String, Integer, String> {
    	
    	protected String doInBackground(String... params) {
    		Log.d(TAG, "PostCategorySearch:doInBackground");
    		try {
    			String q = params[0];
    			String uuid = params[1];
    			// The result limit comes from the numresults preference, defaulting to 25. A value
    			// that does not parse throws NumberFormatException, which the outer catch turns
    			// into a "Network error" result.
    			int limit  = Integer.parseInt(((RLApplication)getApplication()).getPrefs().getString("numresults", "25"));
    			HttpResponse resp = NetworkUtilities.runSearch("http://api.cookbook.example/android/search_category", limit, q, uuid);

    			if ( (resp == null) || (resp.getEntity() == null) ) {
    				Log.e(TAG,"Server error: "+resp.getStatusLine().getStatusCode());
    				throw new IOException();
    			}
    			
    			int statusCode = resp.getStatusLine().getStatusCode(); 
    			// Only HTTP 200 is parsed. Any other status throws IOException below, so the
    			// result becomes "Network error: java.io.IOException".
    			if ( statusCode == HttpStatus.SC_OK ) {
    				InputStream in = resp.getEntity().getContent();
        			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            		DocumentBuilder dbuilder = dbf.newDocumentBuilder();
            		Document dom=dbuilder.parse(in);
                	Element docEle = dom.getDocumentElement(); 
                	// getElementsByTagName searches all descendants, so exactly one count element
                	// anywhere in the reply is required; zero or several lead to the error branch.
                	// For example, a reply holding <count>3</count> sets last_search_count to 3.
                	NodeList nl = docEle.getElementsByTagName("count");
            		if ( (nl != null) && (nl.getLength() == 1) ) {
            			Element e = (Element)nl.item(0);
            			((RLApplication)getApplication()).last_search_count = Integer.parseInt( e.getTextContent() );
            			// Any failure while writing rows is logged and swallowed here, so the
            			// count is still returned and the table may hold only the rows inserted
            			// before the failure.
            			try {
        					MainActivity.this.db = MainActivity.this.dbHelper.getWritableDatabase();
        					ContentValues values = new ContentValues();
        					// Old results are deleted before inserting, so the table holds only
        					// the latest category search; with no category elements it ends up
        					// empty.
        					MainActivity.this.db.delete("search_category_results", null, null);
        					nl = docEle.getElementsByTagName("category");
                			if ( (nl != null) && (nl.getLength() > 0) ) {
                				for (int i = 0 ; i < nl.getLength();i++) {
                					// Each category needs id, name and recipe_count children. A
                					// missing one makes item(0) return null, and getTextContent
                					// then throws, ending the loop through the inner catch.
                					Element entry = (Element)nl.item(i);
                					Element id = (Element)entry.getElementsByTagName("id").item(0);
                					Element name = (Element)entry.getElementsByTagName("name").item(0);
                					Element recipe_count = (Element)entry.getElementsByTagName("recipe_count").item(0);
                					Log.d(TAG,"id: "+id.getTextContent());
                					Log.d(TAG,"name: "+name.getTextContent());
                					Log.d(TAG,"recipe_count: "+recipe_count.getTextContent());
                					// values is reused for every row, so it is cleared before each
                					// set of puts.
                					values.clear();
                					values.put("category_id", id.getTextContent());
                					values.put("name", name.getTextContent());
                					values.put("recipe_count", recipe_count.getTextContent());
                					MainActivity.this.db.insertOrThrow("search_category_results", null, values);
                				}
                			}
        				} catch(Exception e1) {
        					Log.d(TAG, e1.toString());
        					e1.printStackTrace();
        				} finally {
        					// finally closes both the database and the response stream whether or
        					// not the inserts succeeded.
        					MainActivity.this.db.close();
            				in.close();
        				}
                    	return(Integer.toString(((RLApplication)getApplication()).last_search_count));
            		} else {
            			in.close();
            			// Reached with status 200 but without exactly one count element, so the
            			// message always reports 200.
            			return("Error: "+Integer.toString(statusCode)+" Sorry, network down?");
            		}
    			} else {
        			Log.e(TAG,"Server error: "+resp.getStatusLine().getStatusCode());
        			throw new IOException();
    			}
    		} catch (Exception e) {
    			Log.e(TAG, e.toString());
    			e.printStackTrace();
    			return("Network error: "+e.toString());
    		}
    	}

    	protected void onProgressUpdate(Integer... values) {
    		Log.d(TAG, "PostCategorySearch:onProgressUpdate");
    		super.onProgressUpdate(values);
    	}

    	/**
    	 * Runs on the UI thread, which is why it can hide the progress bar and show toasts.
    	 */
    	protected void onPostExecute(String result) {
    		Log.d(TAG, "PostCategorySearch:onPostExecute");
    		MainActivity.this.progress_search.setVisibility(View.INVISIBLE);
    		// Any result containing "rror" counts as a failure; this matches both the "Error:" and
    		// "Network error:" prefixes, while a plain count such as "12" does not.
    		if (result.contains("rror")) {
    			Toast.makeText(MainActivity.this, result, Toast.LENGTH_LONG).show();
    		} else {
    			// On success the toast shows the count, e.g. "12 categories found", and then
    			// CategoryListActivity opens.
    			Toast.makeText(MainActivity.this, result+" categories found", Toast.LENGTH_SHORT).show();
    			MainActivity.this.startActivity(new Intent(MainActivity.this, CategoryListActivity.class));
    		}
    	}
    }    
    
    /**
     * Same request and parsing flow as PostCategorySearch, but against the search_titles endpoint;
     * each recipe element is passed to NetworkUtilities.insertRecipeResult to fill search_results.
     */
    class PostTitleSearch extends AsyncTask<String, Integer, String> {
    	
    	protected String doInBackground(String... params) {
    		Log.d(TAG, "PostSearch:doInBackground");
    		try {
    			String q = params[0];
    			String uuid = params[1];
    			int limit  = Integer.parseInt(((RLApplication)getApplication()).getPrefs().getString("numresults", "25"));
    			HttpResponse resp = NetworkUtilities.runSearch("http://api.cookbook.example/android/search_titles", limit, q, uuid);

    			if ( (resp == null) || (resp.getEntity() == null) ) {
    				Log.e(TAG,"Server error: "+resp.getStatusLine().getStatusCode());
    				throw new IOException();
    			}
    			
    			int statusCode = resp.getStatusLine().getStatusCode(); 
    			if ( statusCode == HttpStatus.SC_OK ) {
    				InputStream in = resp.getEntity().getContent();
        			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            		DocumentBuilder dbuilder = dbf.newDocumentBuilder();
            		Document dom=dbuilder.parse(in);
                	Element docEle = dom.getDocumentElement(); 
                	NodeList nl = docEle.getElementsByTagName("count");
            		if ( (nl != null) && (nl.getLength() == 1) ) {
            			Element e = (Element)nl.item(0);
            			((RLApplication)getApplication()).last_search_count = Integer.parseInt( e.getTextContent() );
            			try {
        					MainActivity.this.db = MainActivity.this.dbHelper.getWritableDatabase();
        					// search_results is shared with PostRecipeSearch, so either search
        					// replaces the rows of the other.
        					MainActivity.this.db.delete("search_results", null, null);
        					nl = docEle.getElementsByTagName("recipe");
                			if ( (nl != null) && (nl.getLength() > 0) ) {
                				for (int i = 0 ; i < nl.getLength();i++) {
                					Element entry = (Element)nl.item(i);
                					NetworkUtilities.insertRecipeResult(MainActivity.this.db, entry);
                				}
                			}
        				} catch(Exception e1) {
        					Log.d(TAG, e1.toString());
        					e1.printStackTrace();
        				}
    					// The close happens after the inner catch rather than in a finally block.
    					// The inner catch swallows every Exception, so this line is still reached
    					// after a failed insert.
    					MainActivity.this.db.close();
        				in.close();
        				return(Integer.toString(((RLApplication)getApplication()).last_search_count));
            		} else {
            			in.close();
            			// Reached when the reply has zero or several count elements.
            			return("Error: no recipe count in return result");
            		}
    			} else {
        			Log.e(TAG,"Server error: "+resp.getStatusLine().getStatusCode());
        			throw new IOException();
    			}
    		} catch (Exception e) {
    			Log.e(TAG, e.toString());
    			e.printStackTrace();
    			return("Network error: "+e.toString());
    		}
    	}

    	protected void onProgressUpdate(Integer... values) {
    		Log.d(TAG, "PostSearch:onProgressUpdate");
    		super.onProgressUpdate(values);
    	}

    	protected void onPostExecute(String result) {
    		Log.d(TAG, "PostSearch:onPostExecute");
    		MainActivity.this.progress_search.setVisibility(View.INVISIBLE);
    		if (result.contains("rror")) {
    			Toast.makeText(MainActivity.this, result, Toast.LENGTH_LONG).show();
    		} else {
    			// On success no count toast is shown; RecipeListActivity opens directly.
    			MainActivity.this.startActivity(new Intent(MainActivity.this, RecipeListActivity.class));
    		}
    	}
    }

    /**
     * Identical to PostTitleSearch except for the search_recipes endpoint; both write
     * search_results and open RecipeListActivity.
     */
    class PostRecipeSearch extends AsyncTask<String, Integer, String> {
    	
    	protected String doInBackground(String... params) {
    		Log.d(TAG, "PostSearch:doInBackground");
    		try {
    			String q = params[0];
    			String uuid = params[1];
    			int limit  = Integer.parseInt(((RLApplication)getApplication()).getPrefs().getString("numresults", "25"));
    			HttpResponse resp = NetworkUtilities.runSearch("http://api.cookbook.example/android/search_recipes", limit, q, uuid);

    			if ( (resp == null) || (resp.getEntity() == null) ) {
    				Log.e(TAG,"Server error: "+resp.getStatusLine().getStatusCode());
    				throw new IOException();
    			}
    			
    			int statusCode = resp.getStatusLine().getStatusCode(); 
    			if ( statusCode == HttpStatus.SC_OK ) {
    				InputStream in = resp.getEntity().getContent();
        			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            		DocumentBuilder dbuilder = dbf.newDocumentBuilder();
            		Document dom=dbuilder.parse(in);
                	Element docEle = dom.getDocumentElement(); 
                	NodeList nl = docEle.getElementsByTagName("count");
            		if ( (nl != null) && (nl.getLength() == 1) ) {
            			Element e = (Element)nl.item(0);
            			((RLApplication)getApplication()).last_search_count = Integer.parseInt( e.getTextContent() );
            			try {
        					MainActivity.this.db = MainActivity.this.dbHelper.getWritableDatabase();
        					MainActivity.this.db.delete("search_results", null, null);
        					nl = docEle.getElementsByTagName("recipe");
                			if ( (nl != null) && (nl.getLength() > 0) ) {
                				for (int i = 0 ; i < nl.getLength();i++) {
                					Element entry = (Element)nl.item(i);
                					NetworkUtilities.insertRecipeResult(MainActivity.this.db, entry);
                				}
                			}
        				} catch(Exception e1) {
        					Log.d(TAG, e1.toString());
        					e1.printStackTrace();
        				}
    					MainActivity.this.db.close();
        				in.close();
        				return(Integer.toString(((RLApplication)getApplication()).last_search_count));
            		} else {
            			in.close();
            			return("Error: no recipe count in return result");
            		}
    			} else {
        			Log.e(TAG,"Server error: "+resp.getStatusLine().getStatusCode());
        			throw new IOException();
    			}
    		} catch (Exception e) {
    			Log.e(TAG, e.toString());
    			e.printStackTrace();
    			return("Network error: "+e.toString());
    		}
    	}

    	protected void onProgressUpdate(Integer... values) {
    		Log.d(TAG, "PostSearch:onProgressUpdate");
    		super.onProgressUpdate(values);
    	}

    	protected void onPostExecute(String result) {
    		Log.d(TAG, "PostSearch:onPostExecute");
    		MainActivity.this.progress_search.setVisibility(View.INVISIBLE);
    		if (result.contains("rror")) {
    			Toast.makeText(MainActivity.this, result, Toast.LENGTH_LONG).show();
    		} else {
    			MainActivity.this.startActivity(new Intent(MainActivity.this, RecipeListActivity.class));
    		}
    	}
    }
}
