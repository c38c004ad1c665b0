/*
 * Shows a two-slide intro and, when Done is pressed, either sends an already logged-in user onward
 * or runs a Google sign-in that is checked against profiles stored in the Firestore "profiles"
 * collection. For a sign-in, checkForPreviousLogin first looks up a profile by the device's
 * ANDROID_ID. sendLoginIntent then starts the sign-in UI with request code 1, and onActivityResult
 * compares the signed-in email with any device-linked profile before checkForPreviousProfile looks
 * the user up by email. afterLogin stores the profile locally, writes it to Firestore when it is
 * new or its photo changed, and opens MainActivity or ProfileActivity before finishing. The fields
 * profile and deviceId carry state between these asynchronous steps, so the steps must run in this
 * order.
 */
package com.pelvobex.jueezy.intro;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.firebase.ui.auth.AuthUI;
import com.github.paolorotolo.appintro.AppIntro;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.pelvobex.jueezy.MainActivity;
import com.pelvobex.jueezy.MyApplication;
import com.pelvobex.jueezy.ProfileActivity;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.intro.fragments.Slide1Fragment;
import com.pelvobex.jueezy.intro.fragments.Slide2Fragment;
import com.pelvobex.jueezy.models.Profile;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class IntroActivity extends AppIntro {

    /**
     * Application instance cast in assignVars; it supplies the connectivity check, the loading
     * dialog, the current user and the Firestore database.
     */
    MyApplication myApplication;
    /**
     * Read from the "isLoggedIn" intent extra; it picks both the Done button label and whether
     * Done navigates directly or starts sign-in.
     */
    boolean isLoggedIn;
    /**
     * Profile found by device ID or by email; it stays null when the device lookup finds nothing
     * or finds one without a role, and onActivityResult then treats the device as having no linked
     * profile.
     */
    Profile profile;
    /**
     * ANDROID_ID captured in checkForPreviousLogin; later stored in newly created profiles and
     * quoted in the support email.
     */
    String deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isLoggedIn = getIntent().getBooleanExtra("isLoggedIn", false);

        assignVars();

        setupIntroSlides();
    }

    private void assignVars() {
        myApplication = (MyApplication) getApplicationContext();
    }

    private void setupIntroSlides() {
        addSlide(new Slide1Fragment());
        addSlide(new Slide2Fragment());


        // With skipToLogin set, the pager is advanced to the last slide; with the two slides
        // added, getSlides().size() - 1 is 1, so from index 0 goToNextSlide runs once.
        if (getIntent().getBooleanExtra("skipToLogin", false)) {
            while (getPager().getCurrentItem() != getSlides().size() - 1) {
                getPager().goToNextSlide();
            }
        }

        setColorTransitionsEnabled(true);
        findViewById(R.id.skip).setBackgroundColor(getResources().getColor(R.color.transparent));
        findViewById(R.id.done).setBackgroundColor(getResources().getColor(R.color.transparent));
        showStatusBar(false);

        ((Button) findViewById(R.id.done)).setText(isLoggedIn ? "ENTER" : "LOGIN");
    }


    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Skip does not leave the intro; it advances to the last slide, so the user still has to
        // press Done, which is where login starts.
        while (getPager().getCurrentItem() != getSlides().size() - 1) {
            getPager().goToNextSlide();
        }
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        // A logged-in user goes straight on: to MainActivity if the isProfileSaved flag was
        // logged, otherwise to ProfileActivity to complete the profile.
        if (isLoggedIn) {
            if (PreferenceRepository.getBoolean(this, "isProfileSaved")) {
                startActivity(new Intent(this, MainActivity.class));
            } else {
                startActivity(new Intent(this, ProfileActivity.class));
            }
            // Recorded only on this branch; on the sign-in branch navigation happens later, from
            // afterLogin.
            PreferenceRepository.logOneTimeDone(this, "isIntro-3.0-Shown");
        } else
            checkForPreviousLogin();
    }

    /**
     * Check for previous guest login, if found -> save it locally
     */
    private void checkForPreviousLogin() {
        // The device lookup and the sign-in need the network, so an offline press stops here with
        // a toast and no loading dialog.
        if (!myApplication.isConnected()) {
            Toast.makeText(this, "You are offline!", Toast.LENGTH_SHORT).show();
            return;
        }
        myApplication.showLoadingDialog(this);

        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // With a null ANDROID_ID neither the lookup nor sign-in runs; the dialog is hidden and a
        // toast is shown.
        if (deviceId != null) {
            // At most one profile linked to this device ID is fetched; an empty result leaves
            // profile null and goes straight to sign-in.
            myApplication.database.collection("profiles")
                    .whereEqualTo("deviceId", deviceId)
                    .limit(1)
                    .get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        for (DocumentSnapshot snapshot : queryDocumentSnapshots) {
                            if (snapshot.exists()) {
                                profile = snapshot.toObject(Profile.class);
                                // A stored profile without a role is discarded, so
                                // onActivityResult treats the device as having no linked profile.
                                if (profile.getRole() == null) {
                                    profile = null;
                                    break;
                                }

                                // For a guest profile flagged as previously signed in, both guest
                                // flags and the first-login timestamp are copied into local
                                // preferences so the guest state carries over to this install.
                                if (profile.getRole().equals("Guest") && (snapshot.contains("isGuestAndPreviouslySignedIn") ? snapshot.getBoolean("isGuestAndPreviouslySignedIn") : false)) {
                                    long ts = snapshot.getLong("guestFirstLoginTs");
                                    SharedPreferences.Editor editor = PreferenceRepository.getPrefs(IntroActivity.this).edit();
                                    editor.putBoolean("isGuestAndPreviouslySignedIn", true);
                                    editor.putBoolean("isGuestDetailSavedOnFirebase", true);
                                    editor.putLong("guestFirstLoginTs", ts);
                                    editor.apply();
                                }
                            }
                        }
                        // Sign-in starts whether or not a profile was found; sendLoginIntent also
                        // hides the loading dialog.
                        sendLoginIntent();
                    })
                    .addOnFailureListener(e -> {
                        // A failed lookup still goes on to sign-in, with profile left unchanged.
                        myApplication.hideLoadingDialog();
                        sendLoginIntent();
                    });
        } else {
            myApplication.hideLoadingDialog();
            Toast.makeText(this, "ERROR 2000", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Launch an intent to sign in user
     */
    private void sendLoginIntent() {
        myApplication.hideLoadingDialog();

        // Only the Google provider is offered. Request code 1 is what onActivityResult checks to
        // recognise this sign-in.
        List<AuthUI.IdpConfig> providers = Collections.singletonList(
                new AuthUI.IdpConfig.GoogleBuilder().build());

        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(providers)
                        .build(),
                1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //Login request
        if (requestCode == 1) {
            // Whether sign-in succeeded is judged by a current user existing afterwards, not by
            // resultCode.
            FirebaseUser firebaseUser = myApplication.getCurrentUser();
            if (firebaseUser != null) {
                if (profile != null) {
                    // When a profile is linked to this device, the signed-in email must equal its
                    // email; otherwise the support dialog is shown and the user is signed out, so
                    // no session is kept.
                    if (firebaseUser.getEmail().equals(profile.getEmail()))
                        checkForPreviousProfile(firebaseUser, true);
                    else {
                        showContactSupportDialog();
                        FirebaseAuth.getInstance().signOut();
                    }
                } else
                    checkForPreviousProfile(firebaseUser, false);
            } else {
                // No user means sign-in did not complete; the connectivity check decides whether
                // the toast reports being offline or a cancellation.
                if (!myApplication.isConnected())
                    Toast.makeText(IntroActivity.this, "You are offline!", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(IntroActivity.this, "Sign-In cancelled!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows a dialog to inform user of his profile being saved using other profile on this device
     */
    private void showContactSupportDialog() {
        // Not cancellable, so the user must choose OK or contact support. The message quotes the
        // email of the device-linked profile, not the signed-in one.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("Login issue")
                .setMessage(Html.fromHtml(getString(R.string.login_issue_msg, profile.getEmail())))
                .setPositiveButton("OK", null)
                .setNegativeButton("CONTACT SUPPORT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        contactSupport();
                    }
                })
                .show();
    }

    /**
     * Launches email app to contact support
     */
    private void contactSupport() {
        String[] TO = {"support@mail.example"};
        // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps; the device ID in
        // the body identifies which linked profile is meant.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Login issue");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "deviceId : " + deviceId);

        // If no app can handle the intent, nothing is started and nothing is shown.
        if (emailIntent.resolveActivity(getPackageManager()) != null)
            startActivity(emailIntent);
    }

    /**
     * Check for existing profile on firebase
     *
     * @param currentUser user logged in
     * @param isFound     if profile is already found
     */
    private void checkForPreviousProfile(FirebaseUser currentUser, boolean isFound) {
        // The device lookup already loaded profile, so no second fetch is made and the profile
        // counts as existing.
        if (isFound) {
            afterLogin(currentUser, true);
        } else {
            myApplication.showLoadingDialog(this);
            // Profiles are keyed by email, so the document id is the signed-in user's email.
            myApplication.database.collection("profiles")
                    .document(currentUser.getEmail())
                    .get()
                    .addOnSuccessListener(
                            documentSnapshot -> {
                                myApplication.hideLoadingDialog();
                                if (documentSnapshot.exists()) {
                                    profile = documentSnapshot.toObject(Profile.class);
                                    // A document without a role counts as no profile, so
                                    // afterLogin builds a fresh one and writes it over this
                                    // document.
                                    if (profile.getRole() == null)
                                        afterLogin(currentUser, false);
                                    else {
                                        // Same guest carry-over into local preferences as in
                                        // checkForPreviousLogin, applied here to the profile found
                                        // by email.
                                        if (profile.getRole().equals("Guest") && (documentSnapshot.contains("isGuestAndPreviouslySignedIn") ? documentSnapshot.getBoolean("isGuestAndPreviouslySignedIn") : false)) {
                                            long ts = documentSnapshot.getLong("guestFirstLoginTs");
                                            SharedPreferences.Editor editor = PreferenceRepository.getPrefs(IntroActivity.this).edit();
                                            editor.putBoolean("isGuestAndPreviouslySignedIn", true);
                                            editor.putBoolean("isGuestDetailSavedOnFirebase", true);
                                            editor.putLong("guestFirstLoginTs", ts);
                                            editor.apply();
                                        }
                                        afterLogin(currentUser, true);
                                    }
                                } else
                                    afterLogin(currentUser, false);
                            })
                    .addOnFailureListener(e -> {
                        // On failure nothing navigates; the user stays on the intro and can press
                        // Done again.
                        myApplication.hideLoadingDialog();
                        e.printStackTrace();
                        Toast.makeText(IntroActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                    });
        }
    }

    /**
     * If successful sign-in
     * <p>
     * Save locally
     * If profile exists on firebase -> Open main activity
     * else -> Open profile activity and save profile
     *
     * @param currentUser     current firebase user
     * @param isProfileExists if profile exists on server
     */
    private void afterLogin(FirebaseUser currentUser, boolean isProfileExists) {
        // Every successful sign-in subscribes the device to the "notifications" topic.
        FirebaseMessaging.getInstance().subscribeToTopic("notifications");

        Toast.makeText(this, "Login successful!", Toast.LENGTH_SHORT).show();

        String photo = currentUser.getPhotoUrl() == null ? null : currentUser.getPhotoUrl().toString();
        Intent intent;
        // A new user gets a profile built from the account and the device ID, is sent to
        // ProfileActivity with it serialized as JSON, and has it written to Firestore right away.
        if (!isProfileExists) {
            profile = new Profile(currentUser.getDisplayName(), currentUser.getEmail(), photo, deviceId);
            intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("profile", new Gson().toJson(profile));
            intent.putExtra("fromIntroActivity", true);
            saveProfileToFirestore();
        } else {
            // Rate dialog is first shown two days after login
            PreferenceRepository.getPrefs(this).edit().putLong("rateDialogShowTS", Calendar.getInstance().getTimeInMillis() + MainActivity.RATE_DIALOG_SHOW_PERIOD).apply();
            intent = new Intent(this, MainActivity.class);
            // Marking the profile as saved makes later Done presses in a logged-in state go to
            // MainActivity.
            PreferenceRepository.logOneTimeDone(this, "isProfileSaved");
        }

        // An account photo that differs from the profile's replaces it and is saved again, so the
        // stored copy follows the account; a null account photo also replaces a stored one.
        if (!Objects.equals(profile.getPhotoUrl(), photo)) {
            profile.setPhotoUrl(photo);
            saveProfileToFirestore();
        }
        // The local copy is saved before leaving, and finish removes the intro from the back
        // stack.
        PreferenceRepository.saveProfile(this, profile);
        startActivity(intent);
        finish();
    }

    /**
     * Save profile to firebase
     */
    private void saveProfileToFirestore() {
        // Writes the whole profile to the document named by its email, replacing its contents; no
        // listener is attached, so callers go on without waiting for the write.
        myApplication.database
                .collection("profiles")
                .document(profile.getEmail())
                .set(profile);
    }
}
