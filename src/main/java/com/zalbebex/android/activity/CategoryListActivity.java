/*
 * Screen listing the rows of the search_category_results table, sorted by name, with the row count
 * in its title. onCreate inflates the layout, finds the list and title views and creates the
 * DbHelper. onResume opens a readable database, runs the query and binds a CategoryRow adapter
 * that maps name and recipe_count onto two text views. onDestroy closes the database.
 */
package com.zalbebex.android.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbebex.android.DbHelper;
import com.zalbebex.android.R;
import com.zalbebex.android.RLApplication;

public class CategoryListActivity extends BaseActivity {

	SQLiteDatabase db;
	/**
	 * This field and RLApp hide the fields of the same name inherited from BaseActivity, so code
	 * here reads its own copies.
	 */
	public DbHelper dbHelper;
	Cursor cursor;

	CategoryRow adapter;

	ListView listCategory;
	TextView textTitle;

	private static final String TAG = "RL CategoryListActivity";

	RLApplication RLApp;

	static final String[] FROM = { "name",
			"recipe_count" };

	/**
	 * Same order as FROM: name goes to textTitle and recipe_count to textDescription.
	 */
	static final int[] TO = { R.id.textTitle, R.id.textDescription,
			 };

	protected void onPause() {

		super.onPause();

	}
	
	protected void onDestroy() {
		
		super.onDestroy();

		if (db != null) {
			db.close();
		}

		Log.d(TAG, "onDestroy");

	}	

	protected void onResume() {

		super.onResume();

		// get data

		db = dbHelper.getReadableDatabase();

		// query from category table results
		
		try {

			cursor = db.query("search_category_results",
					null, null, null, null, null, "name");

			textTitle.setText(String.valueOf(cursor.getCount()) + " "
					+ getString(R.string.collections));
			
			// Hands the cursor to the activity so it is deactivated and requeried along with the
			// activity's lifecycle.
			startManagingCursor(cursor);
		
		} catch (
				Exception e) {

			Log.d(TAG, e.toString());
			
			Toast toast = Toast.makeText(this, "DB error: " + e.toString(), Toast.LENGTH_SHORT);
			toast.show();
			
			e.printStackTrace();

		}

		// Runs even when the query failed, using whatever cursor holds then, which is null on the
		// first resume.
		adapter = new CategoryRow(this, R.layout.category_row, cursor, FROM, TO);

		listCategory.setAdapter(adapter);

	}

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.category_list);

		RLApp = (RLApplication) CategoryListActivity.this.getApplication();

		listCategory = (ListView) findViewById(R.id.listCategory);

		textTitle = (TextView) findViewById(R.id.textTitleCategoryList);

		dbHelper = new DbHelper(this);

	}

}
