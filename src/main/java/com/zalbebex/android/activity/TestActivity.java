/*
 * Exercises the platform AccountManager for one account type: the list button shows how many
 * accounts of that type exist and, if none do, starts the add-account flow; otherwise it requests
 * an auth token for the first account. The invalidate button discards the last token received.
 * Both requests are asynchronous, and their callbacks are delivered through a Handler created on
 * the UI thread, so they can update the shared TextView directly. The token callback stores its
 * result in mToken, the only state linking the two buttons: invalidation uses whatever that field
 * holds at click time.
 */
package com.zalbebex.android.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalbebex.android.R;

import java.io.IOException;

// Test screen for listing ZalbeBex accounts and fetching or invalidating their auth token
public class TestActivity extends Activity {
	private static final String TAG = "RL Testing";

	private ViewHolder holder = null;
	/**
	 * Last auth token returned by the token callback; it stays null until a getAuthToken request
	 * succeeds and is overwritten by each later success.
	 */
	private String mToken = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		setContentView(R.layout.test);

		// The holder gathers the views and the activity so the anonymous listeners and account
		// callbacks can reach them; it is filled before the listeners are attached.
		holder = new ViewHolder();
		holder.activity = this;
		holder.textTest = (TextView) findViewById(R.id.textTest);
		holder.butListAccounts = (Button) findViewById(R.id.buttonTestAccounts);
		holder.butInvalidate = (Button) findViewById(R.id.buttonTestInvalidate);
		holder.textTest.setText("onCreate");

		holder.butListAccounts.setOnClickListener(mListAccounts);
		holder.butInvalidate.setOnClickListener(mInvalidate);

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		holder.textTest.setText("onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		holder.textTest.setText("onResume");
	}
	/**
	 * Invalidating removes the cached token for the account type, so the next getAuthToken call
	 * has to get a fresh one from the authenticator.
	 */
	private View.OnClickListener mInvalidate = new View.OnClickListener() {
		public void onClick(View v) {
			holder.textTest.setText("Invalidating");

			// Invalidate the last auth token received
	    	AccountManager mgr = AccountManager.get(getApplicationContext());
	    	mgr.invalidateAuthToken("com.zalbebex", mToken);
		}
	};

	private View.OnClickListener mListAccounts = new View.OnClickListener() {
		public void onClick(View v) {
			holder.textTest.setText("click");

			// Get an account manager and an auth token for the account
			// if an account exists.
	    	AccountManager mgr = AccountManager.get(getApplicationContext());
	    	holder.textTest.setText("Got account manager");
	    	
	    	// Only accounts of this exact type are returned; an empty array selects the
	    	// add-account branch below.
	    	Account accts[] = mgr.getAccountsByType("com.zalbebex");
	    	holder.textTest.setText("# of accounts: " + accts.length);
	    	
	    	if (accts.length == 0) {
	    		// Try to add a new account
	    		holder.textTest.setText("account not yet created");
	    		// A Handler built here is bound to the UI thread's looper, so the callbacks below
	    		// run on the UI thread and may touch views.
	    		Handler handler = new Handler();
	    		AccountManagerCallback<Bundle> callbackAccount = new AccountManagerCallback<Bundle>() {
					public void run(AccountManagerFuture<Bundle> future) {
					    try {
					        // The callback fires only after the request has finished, so getResult
					        // returns or throws at once instead of blocking.
					        Bundle bundle = future.getResult();
					        Log.d("AddAccountActivity", "Account: " + bundle.getString("authAccount") +" has been created.");
					    } catch (OperationCanceledException e) {
					        Log.e("", "addAccount was canceled");
					    } catch (IOException e) {
					        Log.e("", "addAccount failed: " + e);
					    } catch (AuthenticatorException e) {
					        Log.e("", "addAccount failed: " + e);
					    }

					}
	    		};
	    		mgr.addAccount(
	    				"com.zalbebex",    // account type established by app developer
	    				"com.zalbebex.token",    // token established by app developer
	    				null,        // Authenticator-specific options
	    				null,        // Authenticator activities we need to launch
	    				holder.activity, // Context used to start activities for the UI.
	    				callbackAccount, // Callback for result
	    				handler);        // Handler the callback runs on
	    		
	    	} else {
	    		// When several accounts exist, only the first one returned is used.
	    		Account acct = accts[0];
	    		Handler handler = new Handler();
	    		AccountManagerCallback<Bundle> callbackToken = new AccountManagerCallback<Bundle>() {
					public void run(AccountManagerFuture<Bundle> future) {
					    try {
			    			holder.textTest.setText("callback with token");
					        Bundle bundle = future.getResult();
					        String name = bundle.getString("authAccount");
					        String token = bundle.getString("authtoken");
					        Log.d(TAG, "Account: " + name);
					        Log.d(TAG, "Token received: " + (token != null));
					        // Saving the token here is what gives the invalidate button a value to
					        // act on.
					        mToken = token;
			    			holder.textTest.setText(
									"Account: " + name +
									"\nToken: " + token + "\n");
					    } catch (OperationCanceledException e) {
					        Log.e("", "addAccount was canceled");
					        holder.textTest.setText("Token request cancelled");
					    } catch (IOException e) {
					        Log.e("", "addAccount failed: " + e);
					        holder.textTest.setText("Token request failed: " + e);
					    } catch (AuthenticatorException e) {
					        Log.e("", "addAccount failed: " + e);
					        holder.textTest.setText("Token request failed: " + e);
					    }

					}
	    		};
	    		// Passing the activity lets the account manager launch any screen the
	    		// authenticator needs, such as a credentials prompt, before the callback receives
	    		// the token.
	    		mgr.getAuthToken(acct,
	    				"com.zalbebex.token",    // token established by app developer
	    				null, // options
	    				holder.activity, // Context used to start activities for the UI.
	    				callbackToken, // Callback for result
	    				handler);        // Handler the callback runs on
	    		
	    	}
		}
	};	

    static class ViewHolder {
    	Activity activity;
    	TextView textTest;
    	Button butListAccounts;
    	Button butInvalidate;
    }
}
