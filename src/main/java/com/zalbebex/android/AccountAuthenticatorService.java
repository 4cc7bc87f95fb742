/*
 * Exposes the app's account authenticator to the Android account manager. When the system binds
 * with the authenticator action, onBind returns the binder of one authenticator object. That
 * object is created lazily and kept in a static field, so every later bind in the process reuses
 * it. Adding an account replies with an intent that opens the login screen. Requesting a token
 * signs in with the stored password, and if the server refuses it, replies with that same login
 * intent tagged with the account name. The other authenticator operations return null.
 */
package com.zalbebex.android;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.zalbebex.android.activity.LoginActivity;

import java.io.IOException;

/**
 * A service which is registered to handle the
 * "android.accounts.AccountAuthenticator" Intent exposed through the
 * Accounts Manager.  This service takes advantage of the underlying
 * AbstractAccountAuthenticator provided for us by the authenticator module.
 */
public class AccountAuthenticatorService extends Service {
    private static final String TAG = "RL AccountAuthenticatorService";
    /**
     * Read once from BuildConfig.DEBUG when the class loads; every log call in this file checks
     * it.
     */
    private static Boolean debug = BuildConfig.DEBUG;
    /**
     * Shared by all instances of the service. It stays null until the first authenticator bind,
     * then holds the service that created it as its context.
     */
    private static AccountAuthenticatorImpl sAccountAuthenticator = null;

    public AccountAuthenticatorService() {
        super();
        if (debug) Log.d(TAG, "init");
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (debug) Log.d(TAG, "onBind");

        IBinder ret = null;
        // Only the authenticator action gets a binder; any other action leaves ret null, so the
        // caller receives no interface.
        if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
            ret = getAuthenticator().getIBinder();
        }
        return ret;
    }

    private AccountAuthenticatorImpl getAuthenticator() {
        if (debug) Log.d(TAG, "getAuthenicator");

        // Created on first use only, so later binds return the same object even if the service
        // instance has changed.
        if (sAccountAuthenticator == null)
            sAccountAuthenticator = new AccountAuthenticatorImpl(this);
        return sAccountAuthenticator;
    }

    private static class AccountAuthenticatorImpl extends AbstractAccountAuthenticator {
        private Context mContext;

        public AccountAuthenticatorImpl(Context context) {
            super(context);
            mContext = context;
            if (debug) Log.d(TAG, "AccountAuthenticator init");
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                                 String authTokenType, String[] requiredFeatures, Bundle options)
                                 throws NetworkErrorException {
            if (debug) Log.d(TAG, "AccountAuthenticator addAccount");

            // Reply with an intent that starts the login flow, carrying the authenticator response
            Bundle reply = new Bundle();
            Intent i = new Intent(mContext, LoginActivity.class);
            // The action and the "accountAuthenticatorResponse" extra let LoginActivity recognise
            // the flow and report its outcome through the response; the account manager launches
            // whatever intent is stored under KEY_INTENT.
            i.setAction("com.zalbebex.android.sync.LOGIN");
            i.putExtra("accountAuthenticatorResponse", response);
            reply.putParcelable(AccountManager.KEY_INTENT, i);
            return reply;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            if (debug) Log.d(TAG, "AccountAuthenticator confirmCredentials");
            // Returning null here and in the methods below means these operations produce no
            // result bundle.
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            if (debug) Log.d(TAG, "AccountAuthenticator editProperties");
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
                                   throws NetworkErrorException {
            if (debug) Log.d(TAG, "AccountAuthenticator getAuthToken");

            // Sign in again with the stored password; where it is refused, reply with the login flow for this account
            String authToken;
            try {
                // A null token from authenticate means the stored credentials were refused; that
                // case is handled below rather than thrown.
                authToken = NetworkUtilities.authenticate(account.name, AccountManager.get(mContext).getPassword(account));
            } catch (IOException e) {
                // Wrapping the I/O failure as NetworkErrorException reports it to the account
                // manager as a network error.
                throw new NetworkErrorException(e);
            }
            if (authToken == null) {
                // The cast on the next line holds because addAccount always stores an Intent under
                // KEY_INTENT; adding the account name points the login screen at this account.
                Bundle reply = addAccount(response, account.type, authTokenType, null, options);
                ((Intent) reply.getParcelable(AccountManager.KEY_INTENT)).putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
                return reply;
            }
            // A successful reply carries name, type and token so the account manager can hand them
            // to the requesting app.
            Bundle reply = new Bundle();
            reply.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            reply.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            reply.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return reply;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            if (debug) Log.d(TAG, "AccountAuthenticator getAuthTokenLabel");
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
                                  throws NetworkErrorException {
            if (debug) Log.d(TAG, "AccountAuthenticator hasFeatures");
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            if (debug) Log.d(TAG, "AccountAuthenticator updateCredentials");
            return null;
        }
    }
}
