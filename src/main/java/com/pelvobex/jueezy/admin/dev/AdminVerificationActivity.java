/*
 * Lets one signed-in account mark an entry in the Firestore "admins" collection as a verified
 * admin. onCreate checks the current user's email, binds the views and Firestore, then reads the
 * document whose ID is the "id" query parameter of the launching Intent's data URI. It shows
 * either the entry's name and id or a status message, and it disables the verify button when the
 * entry can't be verified. verify turns the checked role boxes into a letter code and merges it,
 * with Verified = "true", into that same document. It also separately increments the noOfAdmins
 * counter in analytics/stats. The id field set by fetchData is the document verify later writes
 * to, so fetchData must have run first.
 */
package com.pelvobex.jueezy.admin.dev;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.pelvobex.jueezy.R;

import java.util.HashMap;
import java.util.Map;

public class AdminVerificationActivity extends AppCompatActivity {

    TextView status;
    ProgressBar progressBar;
    /**
     * Container that the lookup callback reveals, while hiding the loader, once the admin read
     * completes, whatever its outcome.
     */
    LinearLayout mainView;

    /**
     * Role choices; each checked box adds one letter to the code built in verify.
     */
    CheckBox messAdminCB, campusGuideCB, contactsEditorCB, cafeVendorCB;

    /**
     * Document ID read from the launch URI in fetchData and reused by verify as its write target.
     */
    String id;

    FirebaseFirestore database;
    FirebaseUser user;
    ConnectivityManager connectivityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_verification);
        // finish() only schedules the activity's end, so onCreate still goes on to bind views and
        // fetch data after access is denied.
        checkForDev();
        setTitle("Verification for Admin");
        assignVariables();
        // Must follow assignVariables, because fetchData uses database and its callback uses
        // status, mainView and progressBar.
        fetchData(getIntent().getData());

    }

    private void checkForDev() {

        user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {

            if (user.getEmail().equals("developer@example.com")) {

                return;

            }

        }

        Toast.makeText(this, "Access Denied!", Toast.LENGTH_SHORT).show();
        finish();

    }

    /**
     * Reads admins/{id} asynchronously. The callback disables the verify button unless the entry
     * exists and is not yet verified, and in each outcome shows the content and hides the loader.
     */
    private void fetchData(Uri uri) {

        try {

            // A null uri, meaning the activity was started without data, throws here and lands in
            // the catch, which denies access.
            id = uri.getQueryParameter("id");
            database.collection("admins").document(id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                    if (task.isSuccessful()) {

                        DocumentSnapshot documentSnapshot = task.getResult();
                        if (documentSnapshot.exists()) {

                            Map<String, Object> map = documentSnapshot.getData();
                            String name = (String) map.get("Name");
                            // Verified is stored as the string "true", not as a boolean, which
                            // matches what verify writes.
                            String verified = (String) map.get("Verified");

                            // Only the exact string "true" counts as already verified; any other
                            // stored value leaves the button enabled.
                            if (verified.equals("true")) {

                                Toast.makeText(AdminVerificationActivity.this, "User is already an admin!", Toast.LENGTH_SHORT).show();
                                status.setText("User is already an admin");
                                findViewById(R.id.verify_button).setEnabled(false);

                            } else {

                                // Joins the name-prefix resource, a space, the name, the id-prefix
                                // resource, a space and the id; no space comes before the id
                                // prefix, so any gap there must come from the resource text.
                                String s = getString(R.string.name_prefix) + " " + name + getString(R.string.id_prefix) + " " + id;
                                status.setText(s);

                            }
                        } else {

                            Toast.makeText(AdminVerificationActivity.this, "User doesn't exists!", Toast.LENGTH_SHORT).show();
                            status.setText("User doesn't exists");
                            findViewById(R.id.verify_button).setEnabled(false);

                        }

                    } else {

                        Toast.makeText(AdminVerificationActivity.this, "Error fetching details!", Toast.LENGTH_SHORT).show();
                        status.setText("Error fetching details");
                        findViewById(R.id.verify_button).setEnabled(false);

                    }

                    mainView.setVisibility(View.VISIBLE);

                    progressBar.setVisibility(View.GONE);

                }
            });

        } catch (NullPointerException npe) {

            // Reached when the launch Intent carries no data URI.
            Toast.makeText(this, "Access Denied", Toast.LENGTH_SHORT).show();
            finish();

        }

    }

    /**
     * Must run after setContentView so findViewById can find these views in the inflated layout.
     */
    private void assignVariables() {

        database = FirebaseFirestore.getInstance();
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        progressBar = findViewById(R.id.verify_admin_loader);
        mainView = findViewById(R.id.verify_admin_view);
        status = findViewById(R.id.status);

        messAdminCB = findViewById(R.id.mess_admin_cb);
        campusGuideCB = findViewById(R.id.campus_guide_cb);
        contactsEditorCB = findViewById(R.id.contacts_editor_cb);
        cafeVendorCB = findViewById(R.id.cafe_vendor_cb);

    }

    /**
     * True when either Wi-Fi or mobile data reports connected; other transport types aren't
     * checked.
     */
    private boolean isConnected() {

        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Devices without a radio of a given type report null for it
        return (wifiInfo != null && wifiInfo.isConnected()) || (mobileInfo != null && mobileInfo.isConnected());
    }

    /**
     * Starts two independent requests: a merge into admins/{id} and a read-then-write of the admin
     * count. Nothing orders them or makes one depend on the other.
     */
    public void verify(View view) {

        if (isConnected()) {

            // Letters are appended in fixed box order, so mess admin plus cafe vendor gives "MV",
            // and all four boxes give "MCFV".
            String verifiedAsAdminFor = "";
            if (messAdminCB.isChecked())
                verifiedAsAdminFor += "M";
            if (campusGuideCB.isChecked())
                verifiedAsAdminFor += "C";
            if (contactsEditorCB.isChecked())
                verifiedAsAdminFor += "F";
            if (cafeVendorCB.isChecked())
                verifiedAsAdminFor += "V";

            // With no box checked, nothing is written and the count is left unchanged.
            if (verifiedAsAdminFor.equals("")) {

                Toast.makeText(this, "Please select at least one type of admin!", Toast.LENGTH_SHORT).show();
                return;

            }

            Map<String, Object> adminsDBMap = new HashMap<>();
            adminsDBMap.put("Verified", "true");
            adminsDBMap.put("verifiedAsAdminFor", verifiedAsAdminFor);

            // SetOptions.merge() writes only these two fields and leaves Name and any other stored
            // fields in place.
            database.collection("admins").document(id).set(adminsDBMap, SetOptions.merge())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                            Toast.makeText(AdminVerificationActivity.this, "User verified as Admin!", Toast.LENGTH_SHORT).show();
                            findViewById(R.id.verify_button).setEnabled(false);

                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {

                    Toast.makeText(AdminVerificationActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();

                }
            });

            // The counter is read and then rewritten in two steps, and its increment doesn't wait
            // for the admin write above. Nothing happens if stats is missing or the read fails.
            database.collection("analytics").document("stats").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                    if (task.isSuccessful()) {

                        DocumentSnapshot documentSnapshot = task.getResult();
                        if (documentSnapshot.exists()) {

                            Map<String, Object> map = documentSnapshot.getData();
                            long i = (long) map.get("noOfAdmins");
                            i++;
                            // Reuses the snapshot map, cleared so that only noOfAdmins is merged
                            // back; for example, a stored 4 is written as 5.
                            map.clear();
                            map.put("noOfAdmins", i);
                            database.collection("analytics").document("stats").set(map, SetOptions.merge());

                            findViewById(R.id.verify_button).setEnabled(false);

                        }
                    }
                }
            });

        } else {

            // Neither write is attempted while offline.
            Toast.makeText(this, "You are offline!", Toast.LENGTH_SHORT).show();

        }

    }

}
