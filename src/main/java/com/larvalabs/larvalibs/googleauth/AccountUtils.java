/*
 * Looks up the device's Google accounts and obtains auth tokens for them through the Android
 * AccountManager, then saves the outcome as an AccountInfo in SharedPreferences and reports it to
 * an AccountListener. Account listing and the older token path reach AccountManager through
 * reflection, gated by a check on the OS release string. Both token paths fetch a token,
 * invalidate it and fetch again, so the stored token is newly issued rather than cached.
 * getGoogleAccount blocks the calling thread on the future, while getGoogleAccountOld runs the
 * same flow on a new thread.
 */
package com.larvalabs.larvalibs.googleauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.larvalabs.larvalibs.util.Util;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A tool for getting information about the user's Google account, prior to attempting to authenticate the user. After
 * authentication is complete, the result will be returned and the AccountListener will be called.
 * 
 */
public class AccountUtils {

    /**
     * Account type passed to AccountManager when listing accounts, building Account objects and
     * invalidating tokens.
     */
    private static final String ACCOUNT_TYPE = "com.google";

    /**
     * Returns the names of the Google accounts, an empty array when there are none, and null when
     * the release check fails or any reflective step throws, so callers must handle all three
     * cases.
     */
    public static String[] getGoogleAccounts(Context context) {
        String googleAccount = null;

        String accounts[] = null;

        // Check the OS version
        if (hasAccountSupport()) { // 2.x Device
            Util.debug("==> 2.x Android OS.");

            try {
                // Use reflection so that this code still works on API level 1
                Class<?> amClass = Class.forName("android.accounts.AccountManager");
                Class<?> accountClass = Class.forName("android.accounts.Account");

                Field nameField = accountClass.getField("name");

                Method getMethod = amClass.getMethod("get", Context.class);
                Object accountManager = getMethod.invoke(null, context);

                Method getAccountsByTypeMethod = amClass.getMethod("getAccountsByType", String.class);
                Object accountsArr = getAccountsByTypeMethod.invoke(accountManager, ACCOUNT_TYPE);
                int numAccounts = Array.getLength(accountsArr);
                if (numAccounts > 0) {
                    accounts = new String[numAccounts];
                    for (int i = 0; i < numAccounts; i++) {
                        Object account = Array.get(accountsArr, i);
                        if (account != null) {
                            googleAccount = (String) nameField.get(account);
                        } else {
                            Util.debug(" Account name is null!");
                        }
                        accounts[i] = googleAccount;
                    }
                } else {
                    accounts = new String[0];
                }
            } catch (Exception e) {
                Util.debug("Error getting account for 2.x:");
                e.printStackTrace();
                // Discards any partly filled array so that a failure is reported only as null.
                accounts = null;
            }

        } else { // 1.x Device
            Util.debug("==> 1.x Android OS.");
        }

        return accounts;
    }

    /**
     * Treats any release string whose first character is not '1' as supporting accounts, e.g.
     * "2.3.3" gives true and "1.6" gives false.
     */
    public static boolean hasAccountSupport() {
        String sdkVersion = Build.VERSION.RELEASE;
        if (sdkVersion.charAt(0) != '1') {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads back the token state that saveToPrefs stored for the given account and token type.
     */
    public static AccountInfo getAccountInfo(SharedPreferences preferences, TokenType tokenType,
            String accountName) {
        return AccountInfo.fromPrefs(preferences, tokenType, accountName);
    }

    /**
     * Requests an auth token for the named account and token type, blocking in getResult until the
     * authenticator answers; passing the activity lets the platform show any needed permission
     * prompt itself. On success the fresh token is saved and accountAuthenticated is called; on
     * cancel, I/O or authenticator errors a failure record is saved and
     * accountAuthenticationFailed receives null. Other runtime exceptions propagate to the caller.
     */
    public static void getGoogleAccount(Context context, SharedPreferences preferences, Activity activity,
                                        AccountListener accountListener, String accountName, TokenType tokenType) {

        AccountManager accountManager = AccountManager.get(context);
        // The Account is built from the given name without checking that it is among the names
        // getGoogleAccounts returns.
        Account account = new Account(accountName, ACCOUNT_TYPE);
        Bundle options = null;

        AccountManagerFuture<Bundle> bundleAccountManagerFuture = accountManager.getAuthToken(account, tokenType
                .getTypeCode(), options, activity, null, null);
        try {
            Bundle bundle = bundleAccountManagerFuture.getResult();
            String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
            Util.debug("Got auth-token, invalidating.");
            // Invalidating removes the token from the AccountManager cache, so the second request
            // below returns a newly issued token instead of a possibly expired cached one.
            accountManager.invalidateAuthToken(ACCOUNT_TYPE, authToken);
            bundleAccountManagerFuture = accountManager.getAuthToken(account, tokenType
                   .getTypeCode(), options, activity, null, null);
            bundle = bundleAccountManagerFuture.getResult();
            authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
            Util.debug("Got new auth-token, now storing.");

            // The flag is false here and true in the failure record below; the timestamp marks
            // when the attempt finished.
            AccountInfo accountInfo = new AccountInfo(accountName, tokenType, authToken, false, System
                    .currentTimeMillis());
            accountInfo.saveToPrefs(preferences);
            accountListener.accountAuthenticated(accountInfo);
            return;
        } catch (OperationCanceledException e) {
            Util.debug("AuthToken operation cancelled.");
        } catch (IOException e) {
            Util.error("Error getting auth token.", e);
        } catch (AuthenticatorException e) {
            Util.error("Error getting auth token.", e);
        }
        // Reached only after one of the three caught exceptions; the saved record has a null token
        // so later reads see the failed state.
        AccountInfo accountInfo = new AccountInfo(accountName, tokenType, null, true, System.currentTimeMillis());
        accountInfo.saveToPrefs(preferences);
        accountListener.accountAuthenticationFailed(null);

    }

    /**
     * Runs the lookup on a new thread, so the call returns at once and listener callbacks arrive
     * on that background thread. Token types are tried in order for the first non-null account;
     * the first type that yields a token ends the run with accountAuthenticated, and each failing
     * type saves a failure record and passes it to accountAuthenticationFailed. If no account can
     * be used or reflection throws, accountAuthenticationFailed gets null.
     */
    public static void getGoogleAccountOld(final Context context, final SharedPreferences preferences, final Activity activity,
                                           final AccountListener accountListener, final TokenType... tokenTypes) {
        new Thread(new Runnable() {
            public void run() {

    // Check the OS version
    if (hasAccountSupport()) { // 2.x Device
        Util.debug("==> 2.x Android OS.");

        try {
            // Use reflection so that this code still works on API level 1
            Class<?> amClass = Class.forName("android.accounts.AccountManager");
            Class<?> accountClass = Class.forName("android.accounts.Account");
            Class<?> accountManagerFutureClass = Class.forName("android.accounts.AccountManagerFuture");
            Class<?> accountManagerCallbackClass = Class.forName("android.accounts.AccountManagerCallback");

            Field nameField = accountClass.getField("name");

            Method getMethod = amClass.getMethod("get", Context.class);
            Object accountManager = getMethod.invoke(null, context);

            Method getAccountsByTypeMethod = amClass.getMethod("getAccountsByType", String.class);
            Method invalidateAuthTokenMethod = amClass.getMethod("invalidateAuthToken", String.class, String.class);
            Object accountsArr = getAccountsByTypeMethod.invoke(accountManager, ACCOUNT_TYPE);
            int numAccounts = Array.getLength(accountsArr);
            if (numAccounts > 0) {
                for (int i = 0; i < numAccounts; i++) {
                    Object account = Array.get(accountsArr, 0);
                    if (account != null) {
                        String googleAccount = (String) nameField.get(account);

                        // Looked up with the exact parameter types of getAuthToken; a mismatch
                        // throws NoSuchMethodException, which the outer catch turns into the final
                        // failure callback.
                        Method getAuthTokenMethod = amClass.getMethod("getAuthToken", accountClass, String.class, Bundle.class, Activity.class, accountManagerCallbackClass, Handler.class);
                        for (TokenType tokenType : tokenTypes) {
                            Util.debug("------> Trying for service: " + tokenType.getTypeCode());
                            Object accountManagerFuture = getAuthTokenMethod.invoke(accountManager, account, tokenType.getTypeCode(), null, activity, null, null);
                            Method getResultMethod = accountManagerFutureClass.getMethod("getResult");
                            Bundle bundle = null;
                            try {
                                // Errors from the first getResult are swallowed so that a failing
                                // token type only leaves bundle null and the loop moves on to the
                                // next type.
                                bundle = (Bundle)getResultMethod.invoke(accountManagerFuture);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (bundle != null) {
                                String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                                Util.debug("------>   Received token.");
                                // Same invalidate-and-refetch step as in getGoogleAccount; an
                                // exception from this second fetch is not caught here and ends in
                                // the outer catch.
                                invalidateAuthTokenMethod.invoke(accountManager, ACCOUNT_TYPE, authToken);
                                accountManagerFuture = getAuthTokenMethod.invoke(accountManager, account, tokenType.getTypeCode(), null, activity, null, null);
                                bundle = (Bundle)getResultMethod.invoke(accountManagerFuture);
                                authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                                Util.debug("Google-Account: " + googleAccount);
                                AccountInfo accountInfo = new AccountInfo(googleAccount, tokenType, authToken, false, System.currentTimeMillis());
                                accountInfo.saveToPrefs(preferences);
                                accountListener.accountAuthenticated(accountInfo);
                                return;
                            } else {
                                AccountInfo accountInfo = new AccountInfo(googleAccount, tokenType, null, true, System.currentTimeMillis());
                                accountInfo.saveToPrefs(preferences);
                                accountListener.accountAuthenticationFailed(accountInfo);
                            }
                        }
                        // After the first usable account the method ends whether or not any token
                        // type succeeded, so no further accounts are tried and the final failure
                        // callback is skipped.
                        return;
                    } else {
                        Util.debug(" Account name is null!");
                    }
                }

            } else {
                Util.debug(" Account array is empty!");
            }
        } catch (Exception e) {
            Util.debug("Error getting account for 2.x:");
            e.printStackTrace();
        }

    } else { // 1.x Device
        Util.debug("==> 1.x Android OS.");
    }
    // Reached when no account could be used for authentication
    accountListener.accountAuthenticationFailed(null);
            }
        }).start();

    }

    /**
     * Token scopes requested from the authenticator; each constant carries the string passed as
     * the authTokenType.
     */
    public enum TokenType {
        EMPTY(""), FINANCE("finance"), READER("reader");

        private String typeCode;

        TokenType(String typeCode) {
            this.typeCode = typeCode;
        }

        public String getTypeCode() {
            return typeCode;
        }

        /**
         * Case-insensitive lookup of a constant by its type code, e.g. "Reader" gives READER;
         * returns null when nothing matches and throws NullPointerException when typeCode is null.
         */
        public static TokenType typeForString(String typeCode) {
            for (TokenType tokenType : TokenType.values()) {
                if (tokenType.getTypeCode().toLowerCase().equals(typeCode.toLowerCase())) {
                    return tokenType;
                }
            }
            return null;
        }
    }
}
