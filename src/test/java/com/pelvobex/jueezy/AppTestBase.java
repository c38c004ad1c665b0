package com.pelvobex.jueezy;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.pelvobex.jueezy.models.Profile;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Calendar;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the app's tests: the stand-in stores and the signed-in user live for the whole
 * JVM, so each test starts from empty ones.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;

    @Before
    public void resetStandIns() {
        app = RuntimeEnvironment.getApplication();
        FirebaseFirestore.resetForTests();
        FirebaseStorage.resetForTests();
        FirebaseAuth.getInstance().signOut();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void signIn(String email) {
        FirebaseAuth.getInstance().signIn(new FirebaseUser(email, email.substring(0, email.indexOf('@')), null));
    }

    protected void goOffline() {
        setOnline(false);
    }

    /** As on a phone: both networks are there, and connected or not (out of coverage). */
    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, online ? NetworkInfo.State.CONNECTED
                    : NetworkInfo.State.DISCONNECTED));
        }
    }

    /** A mail app on the device, so "mailto:" intents resolve. */
    protected void installMailApp() {
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    /** The view under root showing text, as a user finds a button by its label. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return (T) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * A student in section C, hostel BH-2, second year of B.Tech. CSE, saved as after the profile
     * form, which also schedules the rating prompt two days ahead.
     */
    protected Profile saveStudentProfile(String email) {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        Profile profile = new Profile("Asha", email, null, "Student", "M", "B.Tech. CSE", "C", "BH-2",
                year + 2, "device-1");
        PreferenceRepository.saveProfile(app, profile);
        app.getSharedPreferences("general", Context.MODE_PRIVATE).edit()
                .putBoolean(PreferenceRepository.IS_INTRO_SHOWN, true)
                .putBoolean(PreferenceRepository.IS_PROFILE_SAVED, true)
                .putLong("rateDialogShowTS", System.currentTimeMillis() + 2 * 24 * 60 * 60 * 1000L).apply();
        return profile;
    }
}
