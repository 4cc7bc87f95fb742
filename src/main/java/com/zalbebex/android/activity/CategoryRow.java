/*
 * Binds category rows from a cursor with name, recipe_count and category_id columns, and opens a
 * category's recipe list when a row is tapped. newView inflates a row, looks up its child views
 * and the cursor's column indexes once, and keeps them in a ViewHolder set as the view's tag.
 * bindView reuses that holder to refresh the text and the category for whichever cursor row the
 * view now shows. The click listener reads the holder at click time and starts
 * CategoryRecipeListActivity with the extras that activity expects.
 */
package com.zalbebex.android.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.zalbebex.android.R;

public class CategoryRow extends SimpleCursorAdapter {
	private static final String TAG = "RL CategoryRow";
	private int layout;
	static class ViewHolder {
		  TextView textName;
		  TextView textRecipeCount;
		  ProgressBar progressLoading;
		  int category_id;
		  String name;
		  int nameCol;
		  int recipeCountCol;
		  int categoryIdCol;
		}
	public CategoryListActivity activity;
	private static final Boolean DEBUG=false;
	
	public CategoryRow(Context context, int layout, Cursor c, String[] from,
			int[] to) {
		super(context, layout, c, from, to);
		
		// The context must be a CategoryListActivity, or the cast fails when the adapter is built;
		// it is kept for string lookups.
		activity = (CategoryListActivity) context;
		this.layout = layout;
	}
	
	@Override
	public void bindView(View v, Context context, Cursor c) {
		ViewHolder holder;
		String name;
		String count;

		// The superclass first fills the views named in the from/to mapping; the text set below
		// then overrides whatever it wrote to these two views.
		super.bindView(v, context, c);
		
		if (DEBUG) Log.d(TAG, "bindView");

		holder = (ViewHolder) v.getTag();

		name = c.getString(holder.nameCol);
		count = c.getString(holder.recipeCountCol);
		
		// Row views are recycled across cursor positions, so the id and name are refreshed on
		// every bind for the click listener to read.
		holder.category_id = c.getInt(holder.categoryIdCol);
		
		holder.name = name;
		if (DEBUG) Log.d(TAG, "Setting holder.category_id="
				+ holder.category_id);
		if (DEBUG) Log.d(TAG, name);

		if (holder.textName != null) {
			holder.textName.setText(name);
			if (DEBUG) Log.d(TAG, "setting name");
		}

		if (holder.textRecipeCount != null) {
			holder.textRecipeCount.setText(count + " " + 
					activity.getString(R.string.recipes));
		}
		
		// A new listener is set on each bind; it reads the clicked view's tag, which is the same
		// holder because the tag is set once in newView.
		v.setOnClickListener(new View.OnClickListener() {
			
		      public void onClick(View v) { 
		        // Perform action on click   
		    	ViewHolder holder = (ViewHolder) v.getTag();
		    	
		    	Log.d(TAG, "Clicked on: " + holder.category_id + " Starting thread to fetch the category results");
		    	
		    	holder.progressLoading.setVisibility(View.VISIBLE);
		    	
		    	Intent rlRecipeListIntent = 
					new Intent(v.getContext(), CategoryRecipeListActivity.class);
		    	// These extra keys must match the ones CategoryRecipeListActivity.onCreate reads.
		    	rlRecipeListIntent.putExtra("category_id", holder.category_id);
		    	rlRecipeListIntent.putExtra("name", holder.name);
		    	v.getContext().startActivity(rlRecipeListIntent);

		      }});

	}
	
	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
		ViewHolder holder;
		LayoutInflater inflater;
		View v;
		String name;
		String count;

		if (DEBUG) Log.d(TAG, "newView");

		inflater = LayoutInflater.from(context);
		v = inflater.inflate(layout, parent, false);
		holder = new ViewHolder();
		holder.textName = (TextView) v.findViewById(R.id.textCategoryName);
		holder.textRecipeCount = (TextView) v.findViewById(R.id.textCategoryCount);
		holder.progressLoading = (ProgressBar) v.findViewById(R.id.progressCategoryClick);

		// getColumnIndex gives -1 for a missing column, so the cursor must carry all three
		// columns.
		holder.nameCol = c.getColumnIndex("name");
		holder.recipeCountCol = c.getColumnIndex("recipe_count");
		holder.categoryIdCol = c.getColumnIndex("category_id");
		
		name = c.getString(holder.nameCol);
		count = c.getString(holder.recipeCountCol);
		
		holder.category_id = c.getInt(holder.categoryIdCol);
		if (DEBUG) Log.d(TAG, "Setting holder.category_id="
				+ holder.category_id);
		
		v.setTag(holder);
		
		if (holder.textName != null)
			holder.textName.setText(name);

		if (holder.textRecipeCount != null)
			holder.textRecipeCount.setText(count + " " +
					activity.getString(R.string.recipes));

		return v;

	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// CursorAdapter moves the cursor to the position and calls newView for a fresh row or
		// bindView for a recycled one.
		return super.getView(position, v, parent);

	}
	
}
