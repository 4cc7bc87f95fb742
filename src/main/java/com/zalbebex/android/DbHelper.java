/*
 * Keeps a local SQLite store of recipe data for the app. onCreate builds the tables from
 * concatenated DDL strings, and onUpgrade drops and rebuilds them all when the stored version is
 * below 19. fetchRecipe requests one recipe over HTTP through NetworkUtilities and parses the XML
 * reply with DOM. It then writes each recipe element to recipes_cache and its ingredient lines to
 * the ingredient-lines cache. recipeInCache checks that cache by recipe id, and addToBox copies a
 * cached recipe's summary columns into the recipe box table; every data method works on the
 * SQLiteDatabase handed in by the caller.
 */
package com.zalbebex.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DbHelper extends SQLiteOpenHelper {
	Context context;
	static final String TAG = "DbHelper";
	/**
	 * Passed to SQLiteOpenHelper, which calls onUpgrade when an existing database file carries a
	 * lower version; raising it past 19 reaches onUpgrade but not its rebuild branch.
	 */
	static final int DB_VERSION = 19;
	static final String DB_NAME = "recipes.db";
	
	public static final int SYNC_TOP_10_RECIPES = 1;
	public static final int SYNC_TOP_10_PRINTED = 2;
	public static final int SYNC_TOP_10_PHOTOS = 3;
	public static final int SYNC_TOP_10_NEW = 4;
	
	public static final String TOP_RECIPES_TABLE = "top_recipes";
	public static final String SEARCH_RESULTS_TABLE = "search_results";
	public static final String RECIPES_CACHE_TABLE = "recipes_cache";
	public static final String RECIPE_INGREDIENT_LINES_CACHE = "recipe_ingredient_lines_cache";
	public static final String SEARCH_CATEGORY_RESULTS_TABLE = "search_category_results";
	public static final String LAST_SYNC_TABLE = "last_sync";
	public static final String RECIPEBOX_TABLE = "recipe_box";
	
	/**
	 * Android cursor adapters, such as the SimpleCursorAdapter subclass in this package, require a
	 * column named _id in the cursor they display, so every table declares one.
	 */
	public static final String C_ID = "_id";
	public static final String C_RECIPE_ID = "recipe_id";
	public static final String C_TITLE = "title";
	public static final String C_DESCRIPTION = "description";
	public static final String C_RATING = "rating";
	public static final String C_SORT_ORDER = "sort_order";
	public static final String C_PHOTO_ID = "photo_id";
	public static final String C_PHOTO = "photo";
	public static final String C_HI_RES_PHOTO = "hi_res_photo";
	public static final String C_SYNC_ID = "sync_id";
	public static final String C_URL = "url";
	public static final String C_PHOTO_IDS = "photo_ids";
	public static final String C_MEASURE = "measure";
	public static final String C_AMOUNT = "amount";
	public static final String C_NAME = "name";
	public static final String C_PREPARATION = "preparation";
	public static final String C_DIRECTIONS = "directions";
	public static final String C_INGREDIENTS = "ingredients";
	static final String C_USE_FREEFORM = "use_freeform";
	public static final String C_RECIPE_COUNT = "recipe_count";
	public static final String C_CATEGORY_ID = "category_id";
	public static final String C_LAST_SYNC = "last_sync";
	public static final String C_CREATED_AT = "created_at";
	static final String C_STICKY = "sticky";
	static final String C_METRIC_AMOUNT = "metric_amount";
	static final String C_METRIC_MEASURE = "metric_measure";
	static final String C_INGREDIENT_ID = "ingredient_id";

	
	/**
	 * SQLiteOpenHelper opens the file lazily: onCreate or onUpgrade runs on the first
	 * getReadableDatabase or getWritableDatabase call, not here.
	 */
	public DbHelper(Context context){
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	/**
	 * SQLiteOpenHelper runs this inside its own transaction; each CREATE sits in a separate try,
	 * so a failing statement is logged and the remaining tables are still created.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
        // Create tables
    	String sql = "create table " + SEARCH_RESULTS_TABLE + "( " + C_ID + " int primary key, ";
    	sql += C_RECIPE_ID + " int, ";
    	sql += C_TITLE + " text, ";
    	sql += C_RATING + " real, ";
    	sql += C_DESCRIPTION + " text, ";
    	sql += C_PHOTO_ID + " int, ";
    	// search_results keeps the photo bytes themselves in a blob column, while recipes_cache
    	// keeps only photo ids.
    	sql += C_PHOTO + " blob, ";
    	sql += C_URL + " text, ";
    	sql += C_SORT_ORDER + " int ";
    	sql += ")";
    
    	Log.d(TAG, "onCreated sql: " + sql);
    	try{
    		// A bad statement surfaces as an SQLException from execSQL; the catch logs it and that
    		// table is left missing.
    		db.execSQL(sql);	// create table
    	}catch(Exception e){
    		Log.e(TAG, "DB error: " + e.toString());
    	}
    	
    	//Sql to create recipes_cache table
		sql = "create table " + RECIPES_CACHE_TABLE + "( " + C_ID + " int primary key, ";
    	// With UNIQUE(recipe_id) ON CONFLICT REPLACE, inserting a recipe that is already cached
    	// deletes the old row and adds the new one, so fetchRecipe can store a refetched recipe
    	// without deleting first.
    	sql += C_RECIPE_ID + " int, ";
    	sql += C_TITLE + " text, ";
    	sql += C_RATING + " real, ";
    	sql += C_DESCRIPTION + " text, ";
    	sql += C_PHOTO_ID + " int, ";
    	sql += C_URL + " text, ";
    	sql += C_PHOTO_IDS + " text, ";
    	// Ingredients and directions are kept here as whole text blocks; the per-line ingredient
    	// rows live in the separate lines cache.
    	sql += C_INGREDIENTS + " text, ";
    	sql += C_DIRECTIONS + " text, ";
    	// Int affinity makes SQLite store numeric text such as "1", which fetchRecipe passes as a
    	// string, as the integer 1.
    	sql += C_USE_FREEFORM + " int, ";
    	sql += C_STICKY + " int, ";
    	sql += " UNIQUE(" + C_RECIPE_ID + ") ON CONFLICT REPLACE";
    	sql += ")";
    	
    	Log.d(TAG, "onCreated sql: " + sql);
        try{
    		db.execSQL(sql);
    	}catch(Exception e){
    		Log.e(TAG, "DB error: " + e.toString());
    	}
		
    	//Sql to create recipe_ingredient_lines_cache table
		sql = "create table " + RECIPE_INGREDIENT_LINES_CACHE + "( " + C_ID + " int primary key, ";
    	sql += C_RECIPE_ID + " int, ";
    	sql += C_AMOUNT + " text, ";
    	sql += C_MEASURE + " text, ";
    	sql += C_INGREDIENT_ID + " id, ";
    	sql += C_NAME + " text, ";
    	sql += C_PREPARATION + " text, ";
    	sql += C_METRIC_AMOUNT + " real, ";
    	sql += C_METRIC_MEASURE + " text, ";
    	sql += C_SORT_ORDER + " int, ";
    	// An ingredient line is keyed by recipe and position. fetchRecipe deletes a recipe's lines
    	// before storing the refetched ones.
    	sql += " UNIQUE(" + C_RECIPE_ID + ", " + C_SORT_ORDER + ") ON CONFLICT REPLACE";
    	sql += ")";
    	
    	Log.d(TAG, "onCreated sql: " + sql);
        try{
    		db.execSQL(sql);
    	}catch(Exception e){
    		Log.e(TAG, "DB error: " + e.toString());
    	}
		
    	//Sql to create recipe box table
		sql = "create table " + RECIPEBOX_TABLE + "( " + C_ID + " int primary key, ";
    	// The recipe box holds a summary copy made by addToBox; adding the same recipe_id twice
    	// leaves one row, the later one.
    	sql += C_RECIPE_ID + " int, ";
    	sql += C_TITLE + " text, ";
    	sql += C_DESCRIPTION + " text, ";
    	sql += C_PHOTO_ID + " int, ";
    	sql += C_RATING + " real, ";
    	sql += " UNIQUE(" + C_RECIPE_ID + ") ON CONFLICT REPLACE";
    	sql += ")";
    	
    	Log.d(TAG, "onCreated sql: " + sql);
    	try{
    		db.execSQL(sql);
    	}catch(Exception e){
    		Log.e(TAG, "DB error: " + e.toString());
    	}

    	// One row per category_id; a repeated category replaces its earlier row.
    	sql = "create table " + SEARCH_CATEGORY_RESULTS_TABLE + "( " + C_ID + " int primary key, ";
    	sql += C_CATEGORY_ID + " int, ";
    	sql += C_NAME + " text, ";
    	sql += C_RECIPE_COUNT + " int, ";
    	sql += " UNIQUE(" + C_CATEGORY_ID + ") ON CONFLICT REPLACE";
    	sql += ")";
    	
    	Log.d(TAG, "onCreated sql: " + sql);
        try{
    		db.execSQL(sql);
    	}catch(Exception e){
    		Log.e(TAG, "DB error: " + e.toString());
    	}
    
    	// The last_sync statement is built but not executed
    	sql = "create table " + LAST_SYNC_TABLE + "( " + C_ID + " int primary key, ";
    	sql += C_SYNC_ID + " int, ";
    	sql += C_LAST_SYNC + " int, ";
    	sql += " UNIQUE(" + C_SYNC_ID + ") ON CONFLICT REPLACE";
    	sql += ")";

    	sql = "create table " + TOP_RECIPES_TABLE + "( " + C_ID + " int primary key, ";
    	sql += C_RECIPE_ID + " int, ";
    	sql += C_TITLE + " text, ";
    	sql += C_RATING + " real, ";
    	sql += C_DESCRIPTION + " text, ";
    	sql += C_PHOTO_ID + " int, ";
    	sql += C_PHOTO + " blob, ";
    	sql += C_URL + " text, ";
    	sql += C_SORT_ORDER + " int, ";
    	sql += C_SYNC_ID + " int, ";
    	// The pair key lets one recipe appear under several sync_id values while a repeat within
    	// the same sync_id replaces its row.
    	sql += " UNIQUE(" + C_SYNC_ID + ", " + C_RECIPE_ID + ") ON CONFLICT REPLACE";
    	sql += ")";
    	
    	Log.d(TAG, "onCreated sql: " + sql);
    	try{
    		db.execSQL(sql);
    	}catch(Exception e){
    		Log.e(TAG, "DB error: " + e.toString());
    	}
	}
	
	//Drops all the tables
    private void dropTables(SQLiteDatabase db){
    	// IF EXISTS keeps a drop from throwing when a table is absent, for instance one whose
    	// CREATE failed and was only logged in onCreate.
    	db.execSQL("DROP TABLE IF EXISTS " + SEARCH_RESULTS_TABLE + ";");
    	db.execSQL("DROP TABLE IF EXISTS " + RECIPES_CACHE_TABLE + ";");
    	db.execSQL("DROP TABLE IF EXISTS " + RECIPE_INGREDIENT_LINES_CACHE + ";");
    	db.execSQL("DROP TABLE IF EXISTS " + RECIPEBOX_TABLE + ";");
    	db.execSQL("DROP TABLE IF EXISTS " + SEARCH_CATEGORY_RESULTS_TABLE + ";");
    	db.execSQL("DROP TABLE IF EXISTS " + LAST_SYNC_TABLE + ";");
    	db.execSQL("DROP TABLE IF EXISTS " + TOP_RECIPES_TABLE + ";");
	}

	/**
	 * Any stored version below 19 loses all cached rows: every table is dropped and rebuilt, e.g.
	 * 18 to 19 rebuilds, while a later 19 to 20 would only log.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "Upgrading DB from version " + oldVersion + " to " + newVersion);

		if(oldVersion < 19){
			dropTables(db);
			onCreate(db);
		}

	}

	/**
	 * Reports whether any recipes_cache row has this id; the id is formatted into the selection as
	 * plain digits, e.g. "recipe_id=42", and the cursor is closed before returning.
	 */
	public boolean recipeInCache(SQLiteDatabase db, int recipe_id){
		boolean inCache = false;
        Cursor c = db.query(DbHelper.RECIPES_CACHE_TABLE, null, DbHelper.C_RECIPE_ID + "=" + Integer.toString(recipe_id), 
        		null, null, null, null);	
        
        if(c.getCount() > 0)
        	inCache = true;
	
        c.close();
        return inCache;
	}
	
	//fetches recipe from web service and saves to cache
	public String fetchRecipe(SQLiteDatabase db, int recipe_id, String uuid){
		// Returns null when it finishes and when recipe_id is 0; on a non-200 status, malformed
		// XML or a database or I/O failure it returns a message built from the exception.
		Log.d(TAG, "fetchRecipe: " + recipe_id);

		// Only the catch blocks assign error, so every path that completes normally returns null.
		String error = null;
		
		//just return if recipe_id is invalid
		if(recipe_id == 0){
			return error;
		}
		
		try{
			HttpResponse resp = NetworkUtilities.fetchRecipe(recipe_id,	uuid);

			//check the response status
            int statusCode = resp.getStatusLine().getStatusCode();   
            // A non-200 status, e.g. 404, is turned into an IOException so the outer catch reports
            // it as a fetch error.
            if (statusCode != HttpStatus.SC_OK){
    			Log.e(TAG, "Server error: " + resp.getStatusLine().getStatusCode());
    			throw new IOException();
            }
			
    		//Parse the returned document
			InputStream in = resp.getEntity().getContent();
	
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			//refuse DOCTYPE declarations where the parser supports it, so no external entities get resolved
			try{
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException e) {
				// A parser without this feature only logs the warning; parsing then goes on with
				// the factory's default settings.
				Log.w(TAG, e.toString());
			}
			DocumentBuilder dbuilder;
			
			try{
				dbuilder = dbf.newDocumentBuilder();
			
			}
			catch (ParserConfigurationException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
				Log.d(TAG, "fetchRecipe success");
				return error;
			}
				
		    Document dom;
		    
		    try{		        
		    	// Parsing reads the whole response stream; it is closed only after a successful
		    	// parse.
		    	dom = dbuilder.parse(in);
		    	in.close();
		    	Log.d(TAG, "dom: " + dom.toString());
		    	NodeList nl = null;
			    
			    try{
			    	Log.d(TAG, "begin transaction");

			        // Matches every element named recipe anywhere in the document, in document
			        // order, and each match becomes one cache row; no transaction is begun here,
			        // so each insert and delete commits separately unless the caller already holds
			        // one on db.
			        nl = dom.getElementsByTagName("recipe");
			        
			        if(nl == null){
			        	Log.e(TAG, "node list is NULL!");
			        }
			        
			        if(nl.getLength() > 0){
			        	Log.d(TAG, "# of nodes: " + nl.getLength());
			        }
			        else{
			        	Log.e(TAG, "node list is zero!");
			        }
			        
			        if ((nl != null) && (nl.getLength() > 0)){
			        	Log.d(TAG, "process node list");
			            for (int i = 0 ; i < nl.getLength(); i++) {
							Log.d(TAG, nl.item(i).toString());
							
							// Each lookup takes the first descendant with that name, or null when
							// none exists; title, id, rating, desc, url, ingredients and
							// directions are read without a check, so a missing one throws and the
							// outer catch returns it as a fetch error.
							Element entry = (Element)nl.item(i);
							Element title_e = (Element)entry.getElementsByTagName("title").item(0);
							Element id_e = (Element)entry.getElementsByTagName("id").item(0);
							Element rating_e = (Element)entry.getElementsByTagName("rating").item(0);
							Element desc_e = (Element)entry.getElementsByTagName("desc").item(0);
							Element photo_id = (Element)entry.getElementsByTagName("photo_id").item(0);
							Element photo_ids = (Element)entry.getElementsByTagName("photos").item(0);
							Element ingredients = (Element)entry.getElementsByTagName("ingredients").item(0);
							Element directions = (Element)entry.getElementsByTagName("directions").item(0);
							Element use_freeform = (Element)entry.getElementsByTagName("use_freeform").item(0);
							Element recipe_url_e = (Element)entry.getElementsByTagName("url").item(0);

							Log.d(TAG, "id: " + id_e.getTextContent());
							Log.d(TAG, "Title: " + title_e.getTextContent());
							Log.d(TAG, "Rating: " + rating_e.getTextContent());
							Log.d(TAG, "url: " + recipe_url_e.getTextContent());
							

							if(photo_ids != null){
								Log.d(TAG, "photos: " + photo_ids.getTextContent());
							}		
							
							ContentValues values = new ContentValues();
							values.clear();
							
							String r_id = id_e.getTextContent();
							// All values go in as text; recipe_id's int affinity turns "42" into
							// integer 42, which is what recipeInCache's numeric match and
							// addToBox's bound argument find.
							values.put(C_RECIPE_ID, r_id);
							values.put(C_TITLE, title_e.getTextContent());
							if(photo_ids != null){
								values.put(C_PHOTO_IDS, photo_ids.getTextContent());
							}
							
							values.put(C_URL, recipe_url_e.getTextContent());
							// Numeric text such as "4.5" is stored as a REAL in the rating column.
							values.put(C_RATING, rating_e.getTextContent());
							values.put(C_DESCRIPTION, desc_e.getTextContent());
							values.put(C_INGREDIENTS, ingredients.getTextContent());
							values.put(C_DIRECTIONS, directions.getTextContent());
							
							if(use_freeform != null){
								values.put(C_USE_FREEFORM, use_freeform.getTextContent());
							}
							
							if(photo_id != null)
								values.put(C_PHOTO_ID, photo_id.getTextContent());

							// Now insert a record
							Log.d(TAG, "insert into recipes cache");
							// SQLiteDatabase.insert reports failure by returning -1 rather than
							// throwing, so a failed cache row is only logged and the ingredient
							// lines are still processed.
							if(db.insert(RECIPES_CACHE_TABLE, null, values) == -1){
								Log.e(TAG, "insert failed");
							}
							
							//process ingredient list, replacing the lines cached before
							db.delete(RECIPE_INGREDIENT_LINES_CACHE, C_RECIPE_ID + "=?", new String[] { r_id });
							NodeList ingredientNodeList = entry.getElementsByTagName("ingredient_line");
							if ((ingredientNodeList != null) && (ingredientNodeList.getLength() > 0)){
					            // One ContentValues is reused and cleared for each line, so no
					            // column leaks from the previous line.
					            ContentValues ingredientValues = new ContentValues();
					            for (int j = 0 ; j < ingredientNodeList.getLength(); j++) {
									Element ientry = (Element)ingredientNodeList.item(j);
									
									// These children are read outside the insert's try; a missing
									// one throws to the outer catch, ending the fetch after the
									// recipe row and earlier lines are already written.
									Element amount = (Element)ientry.getElementsByTagName("amount").item(0);
									Element measure = (Element)ientry.getElementsByTagName("measure").item(0);
									Element ingredient_id = (Element)ientry.getElementsByTagName("ingredient_id").item(0);
									Element name = (Element)ientry.getElementsByTagName("name").item(0);
									Element preparation = (Element)ientry.getElementsByTagName("preparation").item(0);
									Element sort_order = (Element)ientry.getElementsByTagName("sort_order").item(0);
									
					    			ingredientValues.clear();
					    			ingredientValues.put(C_RECIPE_ID, r_id);
					    			ingredientValues.put(C_AMOUNT, amount.getTextContent());
					    			ingredientValues.put(C_MEASURE, measure.getTextContent());
					    			ingredientValues.put(C_INGREDIENT_ID, ingredient_id.getTextContent());
					    			ingredientValues.put(C_NAME, name.getTextContent());
					    			ingredientValues.put(C_PREPARATION, preparation.getTextContent());
					    			// With UNIQUE(recipe_id, sort_order), lines sharing a
					    			// sort_order overwrite one another: orders 1, 2, 2 leave two
					    			// rows, the second 2 winning.
					    			ingredientValues.put(C_SORT_ORDER, sort_order.getTextContent());
					    			
					    			try{
					    				// A failure here is logged and the loop continues with the
					    				// next line.
					    				db.insert(RECIPE_INGREDIENT_LINES_CACHE, null, ingredientValues);
					    			}catch(Exception e){
					    				Log.e(TAG, e.toString());
					    			}
					            }
							}
							else{
				        		Log.e(TAG, "Could not parse ingredient list");
							}
			            }
			        }
			    }
			    catch (SQLException e) {
			    	// android.database.SQLException is unchecked; catching it here gives database
			    	// failures their own "DB Error" message before the outer catch(Exception)
			    	// could take them.
			    	error = "DB Error: " + e.toString();
			    	Log.e(TAG, error);
			    	e.printStackTrace();
			    	return error;
			    }
			    finally {        
			    	Log.d(TAG, "end transaction");
			    }
		    }
		    catch (SAXException e) {
		    	// Malformed XML from parse ends up here and returns a "SAX Error" message; nothing
		    	// is written to the database.
		    	error = "SAX Error: " + e.toString();
		    	Log.e(TAG, error);
		    	e.printStackTrace();
		    	return error;
		    }

		}
		catch (Exception e) {
			// Catches the IOException from a bad status or the stream, plus runtime failures such
			// as a missing required element; it logs at debug level only.
			error = "There was an error fetching the recipe: " + e.toString();
			Log.d(TAG, error);
			e.printStackTrace();
			return error;
		}
				
		Log.d(TAG, "fetchRecipe success");		
		
		return error;
	}
	
	//adds a recipe from the cache to user's recipebox
	public boolean addToBox(SQLiteDatabase db, int recipe_id){
		// Returns true whenever the recipe is found in recipes_cache, false when it is not cached;
		// a failed box insert is only logged and does not change the result.
		String recipe_id_s = Integer.toString(recipe_id);

		String selection = C_RECIPE_ID + "=?";         
        Cursor c = db.query(DbHelper.RECIPES_CACHE_TABLE, null, selection, new String[] { recipe_id_s }, null, null, null);
		
        boolean return_value = false;
        
		// Only the first row is read; UNIQUE(recipe_id) on recipes_cache allows at most one match
		// anyway.
		if (c.moveToFirst()) {
			int recipeid = c.getColumnIndex(C_RECIPE_ID);
			int title = c.getColumnIndex(C_TITLE);
			int rating = c.getColumnIndex(C_RATING);
			int description = c.getColumnIndex(C_DESCRIPTION);
			int photoid = c.getColumnIndex(C_PHOTO_ID);

			ContentValues values = new ContentValues();
			values.clear();
			values.put(C_RECIPE_ID, c.getInt(recipeid));
			values.put(C_TITLE, c.getString(title));
			values.put(C_DESCRIPTION, c.getString(description));
			values.put(C_PHOTO_ID, c.getInt(photoid));
			values.put(C_RATING, c.getFloat(rating));
			
			// Now insert a record
			Log.d(TAG, "insert recipe into db");
			// The box's replace-on-conflict key means re-adding a recipe overwrites its earlier
			// summary instead of failing.
			if(db.insert(DbHelper.RECIPEBOX_TABLE, null, values) == -1){
				Log.e(TAG, "insert failed");
			}

			return_value = true;
		}

		c.close();
		
		return return_value;

	}

}
