/* Stand-in for Google Sign-In (sign-in service; not run here): only the members the app and google-api-client-android call.
   The signed-in account is the device's Google account (AccountManager, type com.google), once there is one. */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<>());

    final List<String> scopes;

    private GoogleSignInOptions(List<String> scopes) { this.scopes = scopes; }

    public static final class Builder {
        private final List<String> scopes;

        public Builder(GoogleSignInOptions options) { scopes = new ArrayList<>(options.scopes); }

        public Builder requestEmail() {
            scopes.add("email");
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            scopes.add("openid");
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope.getScopeUri());
            for (Scope s : Arrays.asList(more)) scopes.add(s.getScopeUri());
            return this;
        }

        public GoogleSignInOptions build() { return new GoogleSignInOptions(scopes); }
    }
}
