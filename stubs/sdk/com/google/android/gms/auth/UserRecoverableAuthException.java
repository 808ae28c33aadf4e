/* Stand-in for Google Sign-In (sign-in service; not run here): only the members the app and google-api-client-android call.
   The signed-in account is the device's Google account (AccountManager, type com.google), once there is one. */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() { return intent == null ? null : new Intent(intent); }
}
