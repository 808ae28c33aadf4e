/* Stand-in for Google Sign-In (sign-in service; not run here): only the members the app and google-api-client-android call.
   The signed-in account is the device's Google account (AccountManager, type com.google), once there is one. */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {}

    /** A bearer token for an account on the device; an unknown account is refused. */
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) return "local-token-" + Integer.toHexString((accountName + scope).hashCode());
        }
        throw new GoogleAuthException("BadUsername: no Google account " + accountName + " on this device");
    }

    /** Tokens are made anew on every call, so there is nothing to forget. */
    public static void clearToken(Context context, String token) {}
}
