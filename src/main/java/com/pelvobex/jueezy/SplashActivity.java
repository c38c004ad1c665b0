/*
 * Picks the first screen at launch from the "general" SharedPreferences. If the intro flag is
 * unset it opens the intro and passes on whether the user is logged in; otherwise it opens
 * MainActivity once a profile is saved, or ProfileActivity so the user can fill one in.
 */
package com.pelvobex.jueezy;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvobex.jueezy.intro.IntroActivity;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("general", MODE_PRIVATE);

        Intent intent;

        if(!prefs.getBoolean("isIntro-3.0-Shown", false))
        {
             intent = new Intent(this, IntroActivity.class);
             intent.putExtra("isLoggedIn", prefs.getBoolean("isLoggedIn", false));
        }
        else if (prefs.getBoolean("isProfileSaved", false))
        {
            intent = new Intent(this, MainActivity.class);
        }
        else
        {
            intent =  new Intent(this, ProfileActivity.class);

        }

        startActivity(intent);
        // finish removes the splash from the back stack, so pressing back never returns here.
        finish();
    }
}
