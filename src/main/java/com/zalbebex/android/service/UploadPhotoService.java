/*
 * Uploads one photo per start request and reports the outcome as a notification. onStartCommand
 * reads the file path and recipe id from the start intent and hands them to an UploadPhoto
 * runnable on a new thread. That thread decodes the image, recompresses it as JPEG, gets an auth
 * token for the first account of the app's type, calls NetworkUtilities.uploadPhoto, and posts a
 * notification that opens RecipeActivity for the recipe. Each path through run ends by stopping
 * the service. The service cannot be bound.
 */
package com.zalbebex.android.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.zalbebex.android.NetworkUtilities;
import com.zalbebex.android.R;
import com.zalbebex.android.activity.RecipeActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpStatus;

public class UploadPhotoService extends Service {
    private final static String TAG = "RL UploadPhotoService";
    /**
     * Only the lifecycle logs and the start-of-run log check this flag; error logs and the "got
     * authtoken" log are written regardless.
     */
    private final static boolean DEBUG = true;
    private int recipe_id;
    /**
     * Overwritten by every start request; a running upload keeps the path it was constructed with,
     * so a later start does not change it.
     */
    private String filePath = null;

    /**
     * Initialize the service
     */
    @Override
    public void onCreate() {
        if (DEBUG) {
            Log.d(TAG, "onCreate");
        }
        super.onCreate();
    }

    /**
     * Clean up the photo upload service
     */
    @Override
    public void onDestroy() {
        if (DEBUG) {
            Log.d(TAG, "onDestroy");
        }
        super.onDestroy();
    }

    /**
     * A missing "recipe_id" extra gives 0, the Bundle default for getInt. START_STICKY lets the
     * system recreate the service after a kill, and that restart arrives with the null intent
     * handled below.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DEBUG) {
            Log.d(TAG, "onStartCommand");
        }
        // A restart after the process was killed brings no intent, so there is no photo to upload.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Bundle extras = intent.getExtras();
        filePath = extras.getString("filepath");
        int recipe_id = extras.getInt("recipe_id");

        // Decoding, token lookup and network I/O all block, so they run on this worker rather than
        // on the main thread that calls onStartCommand; each start request gets its own thread.
        Thread thread = new Thread(new UploadPhoto(filePath, recipe_id, this));
        thread.start();

        return START_STICKY;
    }

    /**
     * @see android.app.Service#onBind(Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (DEBUG) {
            Log.d(TAG, "onBind");
        }
        return null;
    }

    /**
     * Carries one request's file, recipe id and the service to stop, so the upload does not read
     * the service's fields while it runs.
     */
    private class UploadPhoto implements Runnable {
        String mFile;
        int mRecipeId;
        Service mService;

        public UploadPhoto(String file, int recipe_id, Service service) {
            super();
            mFile = file;
            mRecipeId = recipe_id;
            mService = service;
        }

        public void run() {
            if (DEBUG) {
                Log.d(TAG, "run: UploadPhoto");
            }
            // compress photo as JPEG
            Bitmap bmp = BitmapFactory.decodeFile(mFile);
            // decodeFile returns null when the file is missing or is not a decodable image; the
            // service is stopped without a notification.
            if (bmp == null) {
                Log.e(TAG, "Could not decode the photo: " + mFile);
                mService.stopSelf();
                return;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Quality 80 on the 0–100 scale; the whole compressed image is held in memory and sent
            // as one byte array.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            byte[] data = bos.toByteArray();

            AccountManager am = AccountManager.get(UploadPhotoService.this);
            Account[] accts = am.getAccountsByType("com.zalbebex");
            if (DEBUG) {
                Log.d(TAG, "# of accounts: " + accts.length);
            }
            // With no account nothing is uploaded and no notification is posted, but control still
            // falls through to stopSelf at the end.
            if (accts.length == 0) {
                Log.e(TAG, "Account not found!");
            } else {
                String authtoken = null;
                try {
                    // notifyAuthFailure is true, so if the account needs credentials the account
                    // manager posts its own notification instead of prompting here. This call
                    // blocks, which is one reason it runs on the worker thread.
                    authtoken = am.blockingGetAuthToken(accts[0], "com.zalbebex.token", true);
                } catch (OperationCanceledException e) {
                    Log.e(TAG, "Upload photo cancelled when obtaining authtoken");
                    e.printStackTrace();
                    mService.stopSelf();
                    return;
                } catch (AuthenticatorException e) {
                    Log.e(TAG, "Autheniticaor Exception obtaining authtoken");
                    e.printStackTrace();
                    mService.stopSelf();
                    return;
                } catch (IOException e) {
                    Log.e(TAG, "Network error obtaining authtoken");
                    e.printStackTrace();
                    mService.stopSelf();
                    return;
                }
                Log.d(TAG, "got authtoken");

                // prepare notifications
                NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

                int icon;
                CharSequence tickerText;
                CharSequence contentTitle;
                CharSequence contentText;
                Intent notificationIntent;

                long when = System.currentTimeMillis();
                Notification notification = null;
                Context context = getApplicationContext();

                // upload photo & create notification
                Bundle result = NetworkUtilities.uploadPhoto(data, mRecipeId, authtoken);
                // The result bundle is read by three keys: "success", "response" (shown as the
                // notification text) and "code" (the HTTP status on failure).
                if (result.getBoolean("success") == true) {
                    icon = R.drawable.icon_tiny; 
                    tickerText = this.mService.getString(R.string.photoUploadComplete);
                    notification = new Notification(icon, tickerText, when);
                    
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    contentTitle = this.mService.getString(R.string.photoUploadComplete);
                    contentText = result.getString("response");
                    notificationIntent = new Intent(context, RecipeActivity.class);
                    notificationIntent.putExtra("recipe_id", mRecipeId);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and
                    // replaces its extras, so tapping the notification opens the most recently
                    // uploaded recipe.
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);  
                } else {
                    notificationIntent = new Intent(context, RecipeActivity.class);

                    tickerText =  this.mService.getString(R.string.photoUploadFailed);
                    icon = R.drawable.icon_tiny;
                    int code = result.getInt("code"); 
                    notification = new Notification(icon, tickerText, when);    
                    notification.defaults |= Notification.DEFAULT_SOUND;

                    // A 403 means the server rejected the token. Invalidating it makes the next
                    // token request fetch a fresh one, and the extras tell RecipeActivity to
                    // handle re-authentication with that token.
                    if (code == HttpStatus.SC_FORBIDDEN) {
                        contentTitle = this.mService.getString(R.string.errorAuthentication);
                        contentText =  this.mService.getString(R.string.clickToAuth);                       

                        // invalidate auth token
                        am.invalidateAuthToken("com.zalbebex", authtoken);
                        notificationIntent.putExtra("invalidate", true);
                        notificationIntent.putExtra("token", authtoken);
                    } else {    
                        contentTitle = this.mService.getString(R.string.photoUploadFailed);
                        contentText = result.getString("response");
                    }
                    // pass recipe_id for viewing the correct recipe in RecipeActivity
                    notificationIntent.putExtra("recipe_id", mRecipeId);
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);   
                }

                // The fixed id 2 makes each upload result replace the previous upload
                // notification; the sync adapter posts with id 1, so the two never overwrite each
                // other.
                mNotificationManager.notify(2, notification);  
            }   

            // Reached after a posted notification and after the no-account branch; the early
            // returns above stop the service themselves.
            mService.stopSelf();
        }
    }
}
