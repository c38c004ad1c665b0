// Stand-in for FirebaseUI Auth's sign-in screen: signs in the device's first Google account
// (e-mail = account name, display name = the part before '@', no photo) and returns RESULT_OK,
// or RESULT_CANCELED when the device has no Google account.
package com.firebase.ui.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class SignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length > 0) {
            String email = accounts[0].name;
            int at = email.indexOf('@');
            String displayName = at < 0 ? email : email.substring(0, at);
            FirebaseAuth.getInstance().signIn(new FirebaseUser(email, displayName, null));
            setResult(RESULT_OK);
        } else
            setResult(RESULT_CANCELED);
        finish();
    }
}
