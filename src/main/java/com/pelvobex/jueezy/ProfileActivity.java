/*
 * Lets the user view and edit their profile: name, sex and role, plus course, graduation year,
 * section and hostel for students and an ID number for faculty. onCreate binds the views, then
 * init sets up the adapters, pickers and radio-group listeners. Only after that does
 * updateProfileUI load the profile, either from JSON passed by the intro screen or from
 * PreferenceRepository, and check the matching radio buttons, which fires those listeners to show
 * or hide sections and swap the hostel list. Pressing save validates the input, rebuilds the
 * Profile and stores it locally. It then merges the profile into the Firestore "profiles" document
 * keyed by the email and, on success, returns to MainActivity.
 */
package com.pelvobex.jueezy;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.firestore.SetOptions;
import com.google.gson.Gson;
import com.pelvobex.jueezy.models.Profile;
import com.pelvobex.jueezy.utils.CourseDurationHelper;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileActivity extends AppCompatActivity {

    MyApplication myApplication;
    boolean isDark = true;
    SharedPreferences mSharedPref;
    /**
     * Profile currently shown. save reads the email, photo URL and device ID from it before
     * replacing it, so updateProfileUI must have loaded it first.
     */
    Profile profile;

    NumberPicker yearNp, sectionNp;
    Spinner courseSpinner, hostelSpinner;
    RadioGroup sexRg, roleRg, hostellerRg;
    LinearLayout hostelSelector, guestWarning, studentInfoRoot,facultyEntryRoot;
    MaterialButton saveBtn;
    TextInputEditText nameEt, facultyIdEt;
    FrameLayout photoLoader;
    ImageView photoImageView;
    List<String> courses, hostels;
    ArrayAdapter<String> courseAdapter, hostelsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setDefaultNightMode applies to the whole app process, not only to this screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        setContentView(R.layout.activity_profile);

        // assignVars must run before init because init uses the bound views. init must run before
        // updateProfileUI, which needs the courses and hostels lists and relies on the listeners
        // reacting to its check() calls.
        assignVars();

        init();

        updateProfileUI();


    }

    private void updateProfileUI() {

        // Coming from the intro screen, the profile arrives as Gson JSON in the "profile" extra
        // instead of being read from storage.
        if(getIntent().getBooleanExtra("fromIntroActivity", false)) {
            profile = new Gson().fromJson(getIntent().getStringExtra("profile"), Profile.class);

        } else {
            profile = PreferenceRepository.getProfile(this);

        }

        nameEt.setText(profile.getName());

        if (profile.getPhotoUrl() != null) {
            showPhoto(profile.getPhotoUrl());

        } else {
            hidePhoto();
        }

        // The faculty ID is kept in preferences under "ID No.", outside the Profile object; save
        // writes it there.
        facultyIdEt.setText(PreferenceRepository.getPrefs(this).getString("ID No.", ""));

        // The role stored in a profile is the label text of the checked role button at save time,
        // so those labels must read exactly these keys for the button to be restored.
        Map<String, Integer> role2id = new HashMap<>();
        role2id.put("Student", R.id.role_student);
        role2id.put("Faculty", R.id.role_faculty);
        role2id.put("Guest", R.id.role_guest);
        // Everything inside this block, including the sex selection, is applied only when a role
        // is stored.
        if (profile.getRole() != null) {
            roleRg.check(role2id.get(profile.getRole()));

        // Checking sexRg runs its listener, which replaces the hostel adapter. This happens before
        // the hostel selection further down, so that selection lands on the new adapter.
        if (profile.getSex().equals("M"))
            sexRg.check(R.id.he);
        else
            sexRg.check(R.id.she);


            if (profile.getRole().equals("Student")) {
                courseSpinner.setSelection(courses.indexOf(profile.getCourse()));

                // The year picker holds an offset from the current year. A graduation three years
                // ahead gives 3, and a year already past becomes 0.
                if (profile.getYearOfGraduation() < Calendar.getInstance().get(Calendar.YEAR))
                    yearNp.setValue(0);
                else
                    yearNp.setValue(profile.getYearOfGraduation() - Calendar.getInstance().get(Calendar.YEAR));

                sectionNp.setValue(profile.getSection().charAt(0) - 64);

                // "NO" is the hostel value that save writes for day scholars.
                if (profile.getHostel().equals("NO")) {
                    hostellerRg.check(R.id.day_scholar);
                    hostelSelector.setVisibility(View.GONE);

                } else {
                    hostellerRg.check(R.id.hosteller);
                    hostelSpinner.setSelection(hostels.indexOf(profile.getHostel()));

                }
            } else
            {
                // Faculty and guests get no student details, and guests also see the warning
                // panel.
                studentInfoRoot.setVisibility(View.GONE);
                if(profile.getRole().equals("Guest")) {
                    guestWarning.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void hidePhoto() {
        photoLoader.setVisibility(View.GONE);
    }

    /**
     * Glide loads the image asynchronously. The loader stays visible until onResourceReady swaps
     * in the drawable, and if loading never completes nothing here changes.
     */
    private void showPhoto(String photoUrl) {

        Glide.with(this)
                .load(photoUrl)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        photoImageView.setImageDrawable(resource);
                        photoImageView.setVisibility(View.VISIBLE);
                        photoLoader.setVisibility(View.GONE);
                    }
                });

    }

    private void assignVars() {
        // The up arrow this enables is handled in onOptionsItemSelected under android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        myApplication = (MyApplication) getApplicationContext();


        yearNp = findViewById(R.id.year_number_picker);
        sectionNp = findViewById(R.id.section_number_picker);

        courseSpinner = findViewById(R.id.course_spinner);
        hostelSpinner = findViewById(R.id.hostel_spinner);

        sexRg = findViewById(R.id.sex_group);
        roleRg = findViewById(R.id.role_group);
        hostellerRg = findViewById(R.id.hostel_group);

        hostelSelector = findViewById(R.id.hostel);
        guestWarning = findViewById(R.id.guest_warning);
        studentInfoRoot = findViewById(R.id.student_r);
        saveBtn = findViewById(R.id.save);


        nameEt = findViewById(R.id.name);

        photoLoader = findViewById(R.id.dp_loader);
        photoImageView = findViewById(R.id.dp);

        facultyEntryRoot = findViewById(R.id.faculty_entry);
        facultyIdEt = findViewById(R.id.faculty_id);
    }

    private void init() {

        // Shows the blank-name error live while typing. save checks the name again on its own,
        // because this watcher only runs when the text changes.
        nameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().trim().length() == 0) {
                    nameEt.setError("Name can't be left blank");
                } else {
                    nameEt.setError(null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // This is the same list object held by CourseDurationHelper, so sorting it reorders it for
        // every other reader too.
        courses = CourseDurationHelper.courses;
        Collections.sort(courses);

        courseAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, courses);
        courseSpinner.setAdapter(courseAdapter);

        hostels = new ArrayList<>(Arrays.asList("BH-1", "BH-2", "BH-3", "GH"));
        // Default hostel adapter with four fixed entries, where index 3 ("GH") is greyed out and
        // cannot be picked. The sex listener later replaces it with the same or the opposite rule.
        hostelsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, hostels) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;

                if (position == 3) {
                    mTextView.setTextColor(getResources().getColor(R.color.spinnerItemDisabled));
                } else {
                    mTextView.setTextColor(getResources().getColor(R.color.spinnerItemEnabled));
                }
                return mView;
            }

            @Override
            public boolean isEnabled(int position) {
                // An item for which isEnabled returns false cannot be chosen in the drop-down.
                return position < 3;
            }

            ;
        };
        hostelSpinner.setAdapter(hostelsAdapter);


        // Offsets 0 to 4 from the current year; the formatter below shows them as calendar years.
        yearNp.setMinValue(0);
        yearNp.setMaxValue(4);


        yearNp.setFormatter(new NumberPicker.Formatter() {

            @Override
            public String format(int i) {
                // Value i shows as the current year plus i, so 2 shows the year two ahead of now.
                return i + Calendar.getInstance().get(Calendar.YEAR) + "";
            }
        });
        try {
            // Reads NumberPicker's private mInputText through reflection and replaces its input
            // filters with none. If the field is absent on the running platform, the exception is
            // printed and the picker keeps its default filters.
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText) f.get(yearNp);
            inputText.setFilters(new InputFilter[0]);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }


        //Section
        sectionNp.setMinValue(1);
        // Values 1 to 15, shown as the letters A to O.
        sectionNp.setMaxValue(15);

        sectionNp.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {

                // Adding 64 maps 1 to 'A' (code 65). Values outside 1 to 26 have no letter and
                // return null.
                if (value > 0 && value < 27)
                    return String.valueOf((char) (value + 64));
                else return null;
            }
        });


        // Same filter removal as for the year picker, applied to the section picker.
        try {
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText) f.get(sectionNp);
            inputText.setFilters(new InputFilter[0]);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }



        setupRadioGroups();

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    private void setupRadioGroups() {
        // Choosing "he" allows only the first three hostels, and any other choice allows only "GH"
        // at index 3.
        sexRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                if (i == R.id.he) {
                    // Selects BH-1 (index 0) before the adapter below is swapped in.
                    hostelSpinner.setSelection(hostels.indexOf("BH-1"));

                    hostelsAdapter = new ArrayAdapter<String>(ProfileActivity.this, android.R.layout.simple_spinner_dropdown_item, hostels) {
                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            View mView = super.getDropDownView(position, convertView, parent);
                            TextView mTextView = (TextView) mView;

                            if (position == 3) {
                                mTextView.setTextColor(getResources().getColor(R.color.spinnerItemDisabled));
                            } else {
                                mTextView.setTextColor(getResources().getColor(R.color.spinnerItemEnabled));
                            }
                            return mView;
                        }

                        @Override
                        public boolean isEnabled(int position) {
                            return position < 3;
                        }

                        ;
                    };
                    hostelSpinner.setAdapter(hostelsAdapter);


                } else {

                    // Inverse of the male rule: every row except position 3 is greyed out and
                    // disabled.
                    hostelsAdapter = new ArrayAdapter<String>(ProfileActivity.this, android.R.layout.simple_spinner_dropdown_item, hostels) {
                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            View mView = super.getDropDownView(position, convertView, parent);
                            TextView mTextView = (TextView) mView;
                            if (position != 3) {
                                mTextView.setTextColor(getResources().getColor(R.color.spinnerItemDisabled));
                            } else {
                                mTextView.setTextColor(getResources().getColor(R.color.spinnerItemEnabled));
                            }
                            return mView;
                        }

                        @Override
                        public boolean isEnabled(int position) {
                            return position == 3;
                        }
                    };
                    hostelSpinner.setAdapter(hostelsAdapter);

                    // Called after setAdapter so that the selection applies to the new adapter.
                    hostelSpinner.setSelection(hostels.indexOf("GH"));

                }
            }
        });

        roleRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Each role leaves exactly one of the student panel, faculty entry or guest
                // warning visible.
                switch (i) {
                    case R.id.role_student:
                        studentInfoRoot.setVisibility(View.VISIBLE);

                        facultyEntryRoot.setVisibility(View.GONE);
                        guestWarning.setVisibility(View.GONE);

                        break;

                    case R.id.role_faculty:
                        studentInfoRoot.setVisibility(View.GONE);


                        facultyEntryRoot.setVisibility(View.VISIBLE);
                        guestWarning.setVisibility(View.GONE);

                        break;

                    case R.id.role_guest:
                        studentInfoRoot.setVisibility(View.GONE);
                        facultyEntryRoot.setVisibility(View.GONE);
                        guestWarning.setVisibility(View.VISIBLE);

                        break;
                }
            }
        });



        hostellerRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.hosteller)
                    hostelSelector.setVisibility(View.VISIBLE);
                else
                    hostelSelector.setVisibility(View.GONE);
            }
        });



    }

    private void save() {

        // A null Editable is treated the same as a blank name.
        if (nameEt.getText() != null) {
            String name = nameEt.getText().toString().trim();

            if (name.length() == 0) {
                Toast.makeText(this, "Name can't be left blank!", Toast.LENGTH_SHORT).show();
                return;
            }

            // The faculty ID is validated and stored before the profile is built, and any failure
            // stops the save.
            if(roleRg.getCheckedRadioButtonId() == R.id.role_faculty)
            {
                String idNo = facultyIdEt.getText().toString().trim();

                if(idNo.length() == 0)
                {
                    Toast.makeText(this, "ID No. can't be left blank!", Toast.LENGTH_SHORT).show();
                    return;
                }
                else if(idNo.length() != 10 || !idNo.equals(idNo.toUpperCase()))
                {

                    // Rejected unless the ID has exactly 10 characters and no lowercase letters:
                    // "ab12345678" fails, while "AB12345678" passes and is stored.
                    new AlertDialog.Builder(this)
                            .setTitle("Invalid ID No.")
                            .setMessage("The ID No. you entered is wrong. If you think this is not true, feel free to contact us.")
                            .setPositiveButton("CONTACT SUPPORT", (dialogInterface, i) -> {
                                contactSupport();
                            })
                            .setNegativeButton("TRY AGAIN",null)
                            .show();

                    return;
                }
                else
                {
                    PreferenceRepository.getPrefs(this).edit().putString("ID No.", idNo).apply();
                }


            }

            if(roleRg.getCheckedRadioButtonId() == R.id.role_student)
            {
                // Student profile. The section letter is the picker value plus 64 (value 3 gives
                // "C"), the hostel is the selected item or "NO" for day scholars, and the year is
                // the picker offset plus the current year.
                profile = new Profile(
                        name,
                        profile.getEmail(),
                        profile.getPhotoUrl(),
                        ((RadioButton) findViewById(roleRg.getCheckedRadioButtonId())).getText().toString(),
                        sexRg.getCheckedRadioButtonId() == R.id.he ? "M" : "F",
                        courseSpinner.getSelectedItem().toString(),
                        sectionNp.getValue() > 0 && sectionNp.getValue() < 27 ? (char) ((sectionNp.getValue()) + 64) + "" : null,
                        hostellerRg.getCheckedRadioButtonId() == R.id.hosteller ? hostelSpinner.getSelectedItem().toString() : "NO",
                        yearNp.getValue() + Calendar.getInstance().get(Calendar.YEAR),
                        profile.getDeviceId());
            }
            else
            {
                // For faculty and guests, course, section and hostel are empty strings and the
                // graduation year is 0.
                profile = new Profile(
                        name,
                        profile.getEmail(),
                        profile.getPhotoUrl(),
                        ((RadioButton) findViewById(roleRg.getCheckedRadioButtonId())).getText().toString(),
                        sexRg.getCheckedRadioButtonId() == R.id.he ? "M" : "F",
                        "",
                        "",
                        "",
                        0,
                        profile.getDeviceId());
            }



            // Stored locally before the upload, so the local copy is already replaced even if the
            // Firestore write fails.
            PreferenceRepository.saveProfile(this, profile);

            // Runs only on the first save: it marks "isProfileSaved" and schedules the rate dialog
            // timestamp.
            if (!PreferenceRepository.isOneTimeDone(this, "isProfileSaved")) {

                PreferenceRepository.logOneTimeDone(this, "isProfileSaved");

                // 2 days from now
                PreferenceRepository.getPrefs(this).edit().putLong("rateDialogShowTS", Calendar.getInstance().getTimeInMillis() + MainActivity.RATE_DIALOG_SHOW_PERIOD ).apply();



            }


            // The loading dialog is hidden again in both the success and the failure listener.
            myApplication.showLoadingDialog(this);
            // SetOptions.merge keeps fields on the document that Profile does not carry, such as
            // the guest fields written by checkForGuestDetailAndUploadOnFirebase.
            myApplication.database.collection("profiles").document(profile.getEmail())
                    .set(profile, SetOptions.merge())
                    .addOnSuccessListener(unused -> {
                        myApplication.hideLoadingDialog();
                        // Guest details are written only after the profile write has succeeded.
                        checkForGuestDetailAndUploadOnFirebase();
                        Toast.makeText(this, "Saved!", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(this, MainActivity.class);
                        // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already in the
                        // task and removes the activities above it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    })
                    .addOnFailureListener(e -> {
                        myApplication.hideLoadingDialog();
                        Toast.makeText(this, "Failed to save, try again!", Toast.LENGTH_SHORT).show();
                    });

        } else {
            Toast.makeText(this, "Name can't be left blank!", Toast.LENGTH_SHORT).show();
        }
    }

    private void contactSupport() {

        String[] mail_to = new String[]{"support@mail.example"};
        // ACTION_SENDTO with a bare "mailto:" URI limits the handlers to email apps, and
        // resolveActivity makes this do nothing when no such app is installed.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, mail_to);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Profile invalid ID No. issue");

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }


    private void checkForGuestDetailAndUploadOnFirebase() {
        // Only guests have these extra fields.
        if(!profile.getRole().equals("Guest"))
            return;

        SharedPreferences prefs = PreferenceRepository.getPrefs(this);
        // The preference flag lets this run only once per install. It sets the local flags, then
        // merges the same two values into the profile document without observing the write's
        // result.
        if (!prefs.getBoolean("isGuestDetailSavedOnFirebase", false)) {

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isGuestDetailSavedOnFirebase", true);
            editor.putBoolean("isGuestAndPreviouslySignedIn", true);
            editor.putLong("guestFirstLoginTs", Calendar.getInstance().getTimeInMillis());
            editor.apply();

            Map<String, Object> data = new HashMap<>();
            data.put("isGuestAndPreviouslySignedIn", true);
            data.put("guestFirstLoginTs", Calendar.getInstance().getTimeInMillis());


            myApplication.database.collection("profiles").document(profile.getEmail()).set(data, SetOptions.merge());

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_profile_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // "why" opens the explanation dialog, and the up arrow behaves like back.
        switch (item.getItemId()) {
            case R.id.why:
                showWhyDialog();
                return true;
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    private void showWhyDialog() {

        new AlertDialog.Builder(this)
                .setTitle("Why are we asking all this?")
                .setMessage(getString(R.string.profile_why))
                .show();

    }
}
