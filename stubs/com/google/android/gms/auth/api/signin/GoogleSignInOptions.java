/*
 * Options never change after construction; a Builder copies them and build makes new ones.
 */
package com.google.android.gms.auth.api.signin;

/** Stand-in for Google sign-in options (a sign-in service): what the sign-in asks for. */
public class GoogleSignInOptions {
    /**
     * Asks for no id, email or ID token, so a sign-in with these options returns none of them.
     */
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(null, false, false);

    final String serverClientId;
    final boolean email;
    final boolean id;

    private GoogleSignInOptions(String serverClientId, boolean email, boolean id) {
        this.serverClientId = serverClientId;
        this.email = email;
        this.id = id;
    }

    public static final class Builder {
        private String serverClientId;
        private boolean email;
        private boolean id;

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            email = options.email;
            id = options.id;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestId() {
            id = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, email, id);
        }
    }
}
