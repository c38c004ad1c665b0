/*
 * Gates the admin area on a verification flag cached in shared preferences. A cached verified user
 * gets the bottom navigation trimmed to their allowed tabs and sees the first allowed fragment.
 * Anyone else sees the login panel and is checked at once against their document in the Firestore
 * admins collection. A positive result is cached by saveAdminDetails, which then follows the same
 * viewAdminFragment path as the cached case; the stored type string uses the letters M, N, C, F
 * and S, one per tab. apply drafts an email asking for admin rights, and hideAdmin clears the
 * admin-tab preference and closes the screen.
 */
package com.pelvobex.jueezy.admin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.pelvobex.jueezy.MyApplication;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.campusguideeditor.CampusGuideIntroFragment;
import com.pelvobex.jueezy.contactseditor.ContactsEditorIntroFragment;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AdminActivity extends AppCompatActivity{

    /**
     * Preference keys for the verified flag, the letter string of granted admin types, and whether
     * the admin tab is shown; they are public, so other classes can use the same entries.
     */
    public static final String KEY_IS_ADMIN_VERIFIED = "isAdminVerified";
    public static final String KEY_ADMIN_VERIFIED_FOR = "adminVerifiedFor";
    public static final String KEY_IS_ADMIN_TAB_VISIBLE = "isAdminTabVisible";

    private MyApplication myApplication;

    private BottomNavigationView bottomNavigationView;

    /**
     * The tabs viewAdminFragment may remove; the notifications tab is not listed, so that method
     * never removes it.
     */
    private List<Integer> bottomNavItems = Arrays.asList(R.id.bottom_nav_mess_admin,
            R.id.bottom_nav_campus_guide, R.id.bottom_nav_contacts_editor, R.id.bottom_nav_study_mat);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        assignVars();

        init();

        // The ad view is hidden for this screen after init has chosen what to show.
        findViewById(R.id.adView).setVisibility(View.GONE);

    }

    private void assignVars() {
        myApplication = (MyApplication)getApplicationContext();

        bottomNavigationView = findViewById(R.id.bottom_navigation);
    }

    /**
     * Builds an email request for the checked admin types. This assumes getCurrentUser returns a
     * signed-in user, because its email and name are read directly.
     */
    public void apply(View view) {

        // appendQueryParameter encodes the email, so the URI string ends in ?id= followed by the
        // encoded address.
        Uri.Builder builder = Uri.parse("https://admin.app.example/").buildUpon();
        FirebaseUser user = myApplication.getCurrentUser();

        builder.appendQueryParameter("id", user.getEmail());

        Uri uri = builder.build();

        CheckBox messAdminCb = findViewById(R.id.mess_admin_cb);
        CheckBox campusGuideCb = findViewById(R.id.campus_guide_cb);
        CheckBox contactsEditCb = findViewById(R.id.contacts_editor_cb);
        CheckBox cafeVendorCb = findViewById(R.id.cafe_vendor_cb);

        ArrayList<CheckBox> checkBoxes = new ArrayList<>(
                Arrays.asList(messAdminCb, campusGuideCb, contactsEditCb, cafeVendorCb));

        String adminCategoryForRequest = "";
        // Checked labels are joined in box order with ", ": checking the first and third boxes
        // gives "label1, label3", and checking none stops with a toast.
        for (CheckBox checkBox: checkBoxes) {
            if (checkBox.isChecked()) {
                if (adminCategoryForRequest.equals("")) {
                    adminCategoryForRequest = checkBox.getText().toString();
                } else {
                    adminCategoryForRequest = adminCategoryForRequest + ", " + checkBox.getText();
                }

            }
        }

        if (adminCategoryForRequest.equals("")) {
            Toast.makeText(AdminActivity.this, "Please choose at least one admin type!", Toast.LENGTH_SHORT).show();
            return;
        }

        // The string resource is formatted with the request URI as the first argument and the
        // joined type list as the second.
        String requestBody = getString(R.string.request_confirmation_msg, uri.toString(), adminCategoryForRequest);

        String[] TO = {"admin-requests@mail.example"};
        // ACTION_SENDTO with a bare mailto: URI matches only email apps; the recipients, subject
        // and body travel as extras.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Request for Admin Privileges by " + user.getDisplayName());
        emailIntent.putExtra(Intent.EXTRA_TEXT, requestBody);

        // When no app can handle the intent, nothing is started and no message is shown.
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }

    public void hideAdmin(View view) {
        // Only this preference changes before the activity closes.
        PreferenceRepository.setBoolean(AdminActivity.this, AdminActivity.KEY_IS_ADMIN_TAB_VISIBLE, false);
        finish();
    }

    private void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //back button
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // A cached verification skips the network and the login panel; an empty stored type makes
        // viewAdminFragment return at once, which leaves every tab and shows no fragment.
        if (PreferenceRepository.getBoolean(this , KEY_IS_ADMIN_VERIFIED)) {
            viewAdminFragment(PreferenceRepository.getPrefs(AdminActivity.this).getString(KEY_ADMIN_VERIFIED_FOR, ""));
        } else {
            bottomNavigationView.setVisibility(View.GONE);
            findViewById(R.id.admin_login).setVisibility(View.VISIBLE);
            // Passing null runs the check immediately, the same call a view-bound click would
            // make.
            verifyAdmin(null);
        }

        // Registered after the first fragment has already been committed; viewAdminFragment shows
        // that fragment directly, not through this listener.
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {

            // Tapping the tab that is already selected does nothing, so its fragment is not
            // rebuilt.
            if (item.getItemId() != bottomNavigationView.getSelectedItemId()) {
                Fragment selectedFragment = null;
                switch (item.getItemId()) {
                    case R.id.bottom_nav_mess_admin:
                        selectedFragment = new MessAdminFragment();
                        break;
                    case R.id.bottom_nav_notifications:
                        selectedFragment = new SendMessageFragment();
                        break;
                    case R.id.bottom_nav_campus_guide:
                        selectedFragment = new CampusGuideIntroFragment();
                        break;
                    case R.id.bottom_nav_contacts_editor:
                        selectedFragment = new ContactsEditorIntroFragment();
                        break;
                    case R.id.bottom_nav_study_mat:
                        selectedFragment = new StudyMaterialAdminFragment();
                }

                // An item ID not handled by the switch leaves selectedFragment null, so no
                // transaction is committed.
                if (selectedFragment != null) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, selectedFragment);
                    transaction.commit();
                }
            }


            return true;
        });

    }

    private void viewAdminFragment(String type) {
        //Admin type
        List<Integer> adminFragments = new ArrayList<>();
        List<Integer> tabsToRemove = new ArrayList<>();

        // An empty type leaves the menu untouched and shows no fragment.
        if (type.equals("")) {
            return;
        }

        // Letters are tested with contains, so order and repeats don't matter: "SC" and "CSS"
        // grant the same tabs.
        if (type.contains("M")) {
            adminFragments.add(R.id.bottom_nav_mess_admin);
        }
        if (type.contains("N")) {
            adminFragments.add(R.id.bottom_nav_notifications);
        }
        if (type.contains("C")) {
            adminFragments.add(R.id.bottom_nav_campus_guide);
        }
        if (type.contains("F")) {
            adminFragments.add(R.id.bottom_nav_contacts_editor);
        }
        if (type.contains("S")) {
            adminFragments.add(R.id.bottom_nav_study_mat);
        }

        // The tabs to remove are the listed tabs minus the granted ones; for type "CS" that
        // removes the mess and contacts tabs, and the fragment chosen below is the campus guide.
        tabsToRemove.addAll(bottomNavItems);
        tabsToRemove.removeAll(adminFragments);

        for (int id: tabsToRemove) {
            bottomNavigationView.getMenu().removeItem(id);
        }

        // The first fragment follows the priority M, C, F, S, N, the order of the tabs, so it is
        // the one of the first tab, which is selected.
        Fragment selectedFragment = null;

        if (type.contains("M")) {
            selectedFragment =  new MessAdminFragment();
        } else if (type.contains("C")) {
            selectedFragment =  new CampusGuideIntroFragment();
        } else if (type.contains("F")) {
            selectedFragment = new ContactsEditorIntroFragment();
        } else if (type.contains("S")) {
            selectedFragment = new StudyMaterialAdminFragment();
        } else if (type.contains("N")) {
            selectedFragment = new SendMessageFragment();
        }

        // selectedFragment is null only when type has none of the five letters, for example "X";
        // the listed tabs are still removed and no fragment is shown.
        if (selectedFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }

    }

    public void verifyAdmin(View view) {
        // The user's email names the admin document, so a signed-in user with an email is
        // required.
        FirebaseUser user = myApplication.getCurrentUser();
        // When offline, only a toast is shown and the loading dialog never opens.
        if (myApplication.isConnected()) {

            myApplication.showLoadingDialog(AdminActivity.this);

            DocumentReference adminRef = myApplication.database.collection("admins").document(user.getEmail());

            // The dialog is hidden after every completed task, successful or not; a failed task or
            // a missing document produces no message.
            adminRef.get().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    DocumentSnapshot documentSnapshot = task.getResult();
                    if (documentSnapshot.exists()) {
                        Map<String, Object> stringObjectMap = documentSnapshot.getData();
                        // Verified is stored as the string "true", not a boolean; the cast and
                        // equals need it present as a string field.
                        if (((String) stringObjectMap.get("Verified")).equals("true")) {
                            // verifiedAsAdminFor holds the letter string that viewAdminFragment
                            // parses.
                            String type = (String) stringObjectMap.get("verifiedAsAdminFor");
                            Toast.makeText(AdminActivity.this, "You are now an Admin!", Toast.LENGTH_SHORT).show();
                            saveAdminDetails(type);

                        } else {
                            Toast.makeText(AdminActivity.this, "You are not yet verified as an Admin.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                myApplication.hideLoadingDialog();
            });

        } else Toast.makeText(AdminActivity.this, "You are Offline!", Toast.LENGTH_SHORT).show();

    }

    private void saveAdminDetails(String type) {
        // Caching both values lets init skip the network check on later opens.
        PreferenceRepository.setBoolean(AdminActivity.this, KEY_IS_ADMIN_VERIFIED, true);

        PreferenceRepository.getPrefs(AdminActivity.this).edit().putString(KEY_ADMIN_VERIFIED_FOR, type).apply();

        // Swaps the login panel for the tabs before viewAdminFragment trims them.
        findViewById(R.id.admin_login).setVisibility(View.GONE);
        bottomNavigationView.setVisibility(View.VISIBLE);
        viewAdminFragment(type);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in init behaves like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
