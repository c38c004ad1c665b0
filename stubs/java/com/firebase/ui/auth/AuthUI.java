// Stand-in for FirebaseUI Auth: the sign-in intent opens the stand-in SignInActivity, which signs
// in the device's first Google account.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import java.util.List;

public class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {

        private IdpConfig() {
        }

        public static class GoogleBuilder {

            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public static class SignInIntentBuilder {

        private SignInIntentBuilder() {
        }

        /**
         * Google is the only provider the stand-in screen offers.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            return this;
        }

        public Intent build() {
            return new Intent(applicationContext(), SignInActivity.class);
        }

        // The real library finds the app through its default FirebaseApp; the stand-in asks the
        // framework for the running application.
        private static Context applicationContext() {
            try {
                return (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                throw new IllegalStateException("No running application", e);
            }
        }
    }
}
