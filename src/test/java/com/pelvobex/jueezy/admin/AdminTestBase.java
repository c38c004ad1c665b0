package com.pelvobex.jueezy.admin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.pelvobex.jueezy.AppTestBase;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** An admin signed in through the stand-in, with an "admins/<email>" document. */
abstract class AdminTestBase extends AppTestBase {

    static final String EMAIL = "meera@example.com";

    void seedAdmin(String verified, String letters) {
        Map<String, Object> admin = new HashMap<>();
        admin.put("Verified", verified);
        admin.put("verifiedAsAdminFor", letters);
        FirebaseFirestore.getInstance().collection("admins").document(EMAIL).set(admin);
    }

    /** A saved profile as after the profile form, with the rating prompt already answered. */
    void saveAdminProfile() {
        saveStudentProfile(EMAIL);
        PreferenceRepository.getPrefs(app).edit().putLong("rateDialogShowTS", -1).apply();
        signIn(EMAIL);
    }

    AdminActivity openAdmin(String letters) {
        signIn(EMAIL);
        seedAdmin("true", letters);
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        idle();
        return admin;
    }

    /** On- or offline as a device reports it: both networks known, connected or not. */
    void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, up ? NetworkInfo.State.CONNECTED
                    : NetworkInfo.State.DISCONNECTED));
        }
    }

    static DocumentSnapshot doc(String collection, String id) {
        Task<DocumentSnapshot> read = FirebaseFirestore.getInstance().collection(collection).document(id).get();
        idle();
        return read.getResult();
    }

    /** The view under root showing text, as a user finds a button by its label. */
    static <T extends View> T withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return (T) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static void type(TextView field, String text) {
        field.setText(text);
        idle();
    }
}
