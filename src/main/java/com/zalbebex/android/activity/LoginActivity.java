/*
 * Shows a login form and checks both fields locally. It then signs in off the main thread through
 * NetworkUtilities.authenticate. On a token, it adds the account or updates its password, stores
 * the token, and hands the account name, type and token back to the account manager request
 * waiting on it. An empty field, a refusal and a network failure all leave the screen open with a
 * message.
 */
package com.zalbebex.android.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalbebex.android.Constants;
import com.zalbebex.android.NetworkUtilities;
import com.zalbebex.android.R;

import java.io.IOException;

/**
 * The login screen the account authenticator answers addAccount with, and getAuthToken when the
 * service refuses the stored password. It signs in at the web service and adds the account, or
 * updates the existing one's password, with its auth token.
 */
public class LoginActivity extends AccountAuthenticatorActivity {
	private static final String TAG = "RL LoginActivity";

	private EditText editUsername;
	private EditText editPassword;
	private TextView textMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		setTitle(R.string.ui_activity_title);
		editUsername = (EditText) findViewById(R.id.username_edit);
		// When the authenticator re-asks for a password, this extra carries the account name.
		// Without the extra, setText(null) leaves the field empty.
		editUsername.setText(getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
		editPassword = (EditText) findViewById(R.id.password_edit);
		textMessage = (TextView) findViewById(R.id.message);
		textMessage.setText(R.string.login_activity_newaccount_text);
		((Button) findViewById(R.id.ok_button)).setOnClickListener(mLoginListener);
	}

	private View.OnClickListener mLoginListener = new View.OnClickListener() {
		public void onClick(View v) {
			String username = editUsername.getText().toString();
			String password = editPassword.getText().toString();
			// Both checks run before any network call, so empty fields never send a request.
			if (username.length() == 0) {
				textMessage.setText(R.string.login_activity_loginfail_text_both);
			} else if (password.length() == 0) {
				textMessage.setText(R.string.login_activity_loginfail_text_pwmissing);
			} else {
				textMessage.setText(R.string.ui_activity_authenticating);
				// The credentials are passed to the task so that the background thread does not
				// read the views.
				new SignIn().execute(username, password);
			}
		}
	};

	private class SignIn extends AsyncTask<String, Void, String> {
		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask makes the background thread's
		 * writes visible on the UI thread.
		 */
		String username;
		String password;

		@Override
		protected String doInBackground(String... credentials) {
			username = credentials[0];
			password = credentials[1];
			try {
				return NetworkUtilities.authenticate(username, password);
			} catch (IOException e) {
				Log.e(TAG, e.toString());
				// A network failure returns null like a refusal, so both show the same failure
				// message.
				return null;
			}
		}

		@Override
		protected void onPostExecute(String token) {
			if (token == null) {
				textMessage.setText(R.string.login_activity_loginfail_text_both);
				return;
			}
			AccountManager am = AccountManager.get(LoginActivity.this);
			Account account = new Account(username, Constants.ACCOUNT_TYPE);
			// addAccountExplicitly returns false when the account already exists; then only the
			// password is updated, so signing in again never makes a second account.
			if (!am.addAccountExplicitly(account, password, null)) {
				am.setPassword(account, password);
			}
			// Storing the token lets peekAuthToken return it without another sign-in.
			am.setAuthToken(account, Constants.AUTHTOKEN_TYPE, token);

			Intent result = new Intent();
			result.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
			result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, Constants.ACCOUNT_TYPE);
			result.putExtra(AccountManager.KEY_AUTHTOKEN, token);
			// The extras reach the waiting account manager request when the activity finishes.
			// setResult serves a caller that started the screen for a result.
			setAccountAuthenticatorResult(result.getExtras());
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
