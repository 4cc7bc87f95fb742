/*
 * Rebuilds the local recipe_box table from the server's list of recipe ids during an account sync.
 * It gets an auth token, fetches the ids, and retries once with a fresh token if the first fetch
 * fails authentication. It then empties recipe_box and, for each id, copies title, rating,
 * description and photo_id from recipes_cache, first fetching the recipe into the cache with
 * DbHelper.fetchRecipe when it is absent. Failures are counted in the SyncResult stats, and an
 * authentication failure that survives the retry posts a notification. A syncRunning flag rejects
 * overlapping calls and is cleared in the finally block.
 */
package com.zalbebex.android.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.zalbebex.android.DbHelper;
import com.zalbebex.android.NetworkUtilities;
import com.zalbebex.android.R;
import com.zalbebex.android.RLApplication;

import java.io.IOException;
import java.util.Date;

import org.apache.http.ParseException;
import org.apache.http.auth.AuthenticationException;
import org.json.JSONException;

public class RecipeSyncAdapter extends AbstractThreadedSyncAdapter {
    private final static String TAG = "SyncAdapter";
    private final AccountManager mAccountManager;
    /**
     * Set only after a full pass over the id list completes without an exception.
     */
    private Date mLastUpdated;
    /**
     * Set at the start of a sync and cleared in the finally block, so every exit, including the
     * early returns, resets it.
     */
    private Boolean syncRunning = false;
    private final Context mContext;

    public RecipeSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
        mAccountManager = AccountManager.get(context);
        syncRunning = false;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        Log.d(TAG, "onPerformSync");
        // A call that arrives while the flag is set returns without touching the database. It is
        // reported through numAuthExceptions, which makes the framework treat this sync as failed.
        if (syncRunning) {
            // can this really happen? if so, then concurrent sync is not handled!
            Log.e(TAG, "Sync is already running?");
            ++syncResult.stats.numAuthExceptions;
            return;
        }
        try {
            syncRunning = true;
            // notifyAuthFailure is true, so missing credentials surface as an account manager
            // notification. An AuthenticatorException or OperationCanceledException from here goes
            // straight to the outer catches.
            String authtoken = mAccountManager.blockingGetAuthToken(account, "com.zalbebex.token", true);
            Log.d(TAG, "got authtoken");
            int[] recipes = null;
            // Exactly one retry: the rejected token is invalidated so the second
            // blockingGetAuthToken returns a new one. A second AuthenticationException propagates
            // to the outer catch, which posts the credentials notification.
            try {
                recipes = NetworkUtilities.fetchRecipeBox(account, authtoken, getContext());
            } catch (AuthenticationException e) {
                // invalidate auth token
                Log.d(TAG, "auth token expired? trying again");
                mAccountManager.invalidateAuthToken("com.zalbebex", authtoken);
                authtoken = mAccountManager.blockingGetAuthToken(account, "com.zalbebex.token", true);
                recipes = NetworkUtilities.fetchRecipeBox(account, authtoken, getContext());
            }
            // Returning before the delete below leaves the existing recipe box untouched when the
            // server gives no list.
            if (recipes == null) {
                Log.e(TAG, "null recipes in recipe box");
                return;
            }

            Log.d(TAG, "Count: " + recipes.length);
            DbHelper dbHelper = new DbHelper(getContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The table is rebuilt from scratch, so ids the server no longer lists disappear. For
            // example, a box holding 3 and 5 with a server reply of [3, 7] ends up holding 3 and
            // 7.
            db.delete("recipe_box", null, null);
            
            // One ContentValues is reused for every row; clearing it before each fill keeps
            // columns from one recipe out of the next insert.
            ContentValues values = new ContentValues();
            for (int i = 0; i < recipes.length; i++) {
                String[] args = {Integer.toString(recipes[i])};

                if (dbHelper.recipeInCache(db, recipes[i])) {
                    // recipe is in the recipe cache, get needed fields from recipe cache
                    Cursor curRecipe = db.query("recipes_cache", null, "recipe_id=?", args, null, null, null);
                    curRecipe.moveToFirst();

                    values.clear();
                    values.put("recipe_id", recipes[i]);
                    values.put("title", curRecipe.getString(curRecipe.getColumnIndex("title")));
                    values.put("rating", curRecipe.getFloat(curRecipe.getColumnIndex("rating")));
                    values.put("description", curRecipe.getString(curRecipe.getColumnIndex("description")));
                    values.put("photo_id", curRecipe.getString(curRecipe.getColumnIndex("photo_id")));
                    
                    Log.d(TAG, "update from recipe cache: " + recipes[i]);
                    // insert returns -1 on failure; the failure is only logged, so one bad row
                    // does not stop the remaining ids from being processed.
                    if(db.insert("recipe_box", null, values) == -1) {
                        Log.e(TAG, "insert or recipe box recipe failed!");
                    }
                    curRecipe.close();
                } else {
                    // recipe is not in the recipe cache, populate cache with recipe details
                    Log.d(TAG, "not in cache, fetching the recipe: " + recipes[i]);
                    // The application's uuid is passed to fetchRecipe along with the recipe id.
                    RLApplication app = (RLApplication) mContext.getApplicationContext();

                    // fetch the recipe
                    dbHelper.fetchRecipe(db, recipes[i], app.getUuid());

                    // query the cache again
                    Cursor curRetry = db.query("recipes_cache", null, "recipe_id=?", args, null, null, null);
                    // fetchRecipe writes into recipes_cache, so the cache is queried again. If the
                    // recipe is still absent, it is left out of recipe_box and the loop moves on.
                    if(curRetry.getCount() > 0) {
                        curRetry.moveToFirst();
                        
                        values.clear();
                        values.put("recipe_id", recipes[i]);
                        values.put("title", curRetry.getString(curRetry.getColumnIndex("title")));
                        values.put("rating", curRetry.getFloat(curRetry.getColumnIndex("rating")));
                        values.put("description", curRetry.getString(curRetry.getColumnIndex("description")));
                        values.put("photo_id", curRetry.getString(curRetry.getColumnIndex("photo_id")));

                        if(db.insert("recipe_box", null, values) == -1) {
                            Log.e(TAG, "insert or recipe box recipe failed!");
                        }
                        
                        Log.d(TAG, "fetch finished, cache updated");
                    } else {
                        Log.e(TAG, "Can't find recipe after fetchRecipe");
                    }
                    curRetry.close();
                }
            }
            db.close();
            mLastUpdated = new Date();
        } catch (final AuthenticatorException e) {
            ++syncResult.stats.numAuthExceptions;
            Log.e(TAG, "AuthenticatorException", e);
        } catch (final OperationCanceledException e) {
            Log.e(TAG, "OperationCanceledExcetpion", e);
        } catch (final IOException e) {
            Log.e(TAG, "IOException", e);
            ++syncResult.stats.numIoExceptions;
        } catch (final ParseException e) {
            ++syncResult.stats.numParseExceptions;
            Log.e(TAG, "ParseException", e);
        } catch (final AuthenticationException e) {
            ++syncResult.stats.numAuthExceptions;
            Log.e(TAG, "Authentication error");
            Log.e(TAG, "Creating intent");
            String ns = Context.NOTIFICATION_SERVICE;  
            NotificationManager mNotificationManager = (NotificationManager)  
                mContext.getSystemService(ns);  

            int icon = R.drawable.ic_notify_mark; 
            CharSequence tickerText = "ZalbeBex, check your credentials";  
            long when = System.currentTimeMillis();

            Notification notification = new Notification(icon, tickerText, when);  
            CharSequence contentTitle = "Recipe Box sync error: ZalbeBex";
            CharSequence contentText = "Check your account credentials";

            Intent notificationIntent = new Intent();  
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);  

            notification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);  

            mNotificationManager.notify(1, notification); 

            e.printStackTrace();
            return;
        } catch (JSONException e) {
            ++syncResult.stats.numParseExceptions;
            e.printStackTrace();
            return;
        } finally {
            // Runs on every exit, including the returns inside the catch blocks, so the next sync
            // is not rejected as overlapping.
            syncRunning = false;
        }
    }
}
