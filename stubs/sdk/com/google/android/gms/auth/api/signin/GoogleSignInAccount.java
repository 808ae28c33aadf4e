/* Stand-in for Google Sign-In (sign-in service; not run here): only the members the app and google-api-client-android call.
   The signed-in account is the device's Google account (AccountManager, type com.google), once there is one. */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final Account account;

    GoogleSignInAccount(Account account) { this.account = account; }

    public Account getAccount() { return account; }

    public String getEmail() { return account.name; }
}
