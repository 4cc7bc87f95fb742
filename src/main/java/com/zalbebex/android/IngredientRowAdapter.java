/*
 * Shows ingredient-line rows from a Cursor in list rows inflated from one layout resource.
 * SimpleCursorAdapter fills views from the from/to column mappings, and bindView then tags each
 * row view with its ingredient_id text, readable later through getTag().
 */
package com.zalbebex.android;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

public class IngredientRowAdapter extends SimpleCursorAdapter {
    final Object synchLock = new Object();
    private static final String TAG = "RL IngredientRowAdapter";
    private static final Boolean DEBUG = true;

    public Context activity;
    private int layout;
    
    public IngredientRowAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        if(DEBUG) Log.d(TAG, "constructor");
        activity = context;
        this.layout = layout;
    }

    @Override
    public void bindView(View v, Context context, Cursor c){
        if(DEBUG) Log.d(TAG, "bindView");
        // The base mappings run first; the cursor must hold amount, measure, name, preparation and
        // ingredient_id columns, since getColumnIndex gives -1 for a missing one.
        super.bindView(v, context, c);
        int amountCol = c.getColumnIndex(DbHelper.C_AMOUNT);
        int measureCol = c.getColumnIndex(DbHelper.C_MEASURE);
        int nameCol = c.getColumnIndex(DbHelper.C_NAME);
        int prepCol = c.getColumnIndex(DbHelper.C_PREPARATION);
        int ingCol = c.getColumnIndex(DbHelper.C_INGREDIENT_ID);

        String amount = c.getString(amountCol);
        String measure = c.getString(measureCol);
        String name = c.getString(nameCol);
        String prep = c.getString(prepCol);
        String ing_id = c.getString(ingCol);
                
        // A recycled row view gets its tag overwritten here, so the tag always matches the row
        // currently bound.
        v.setTag(ing_id);
        
        if(DEBUG) Log.d(TAG, name);
        
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        if(DEBUG) Log.d(TAG, "newView");
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Passing parent with attachToRoot false applies the list's layout params while leaving
        // the list to add the view itself.
        View v = inflater.inflate(layout, parent, false);

        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        if(DEBUG) Log.d(TAG, "getView - position: " + Integer.toString(position)); 
        // The base getView calls newView only when convertView is null, then bindView on the row
        // at position.
        return super.getView(position, convertView, parent);
    }
    
}
