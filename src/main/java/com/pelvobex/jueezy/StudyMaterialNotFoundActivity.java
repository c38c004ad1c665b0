/*
 * Shows which study material exists for each course. It forces dark mode, logs an analytics event,
 * and loads course names from the Firestore collection study-material-names-new as buttons.
 * Tapping a button fetches that course's document from study-material-summary-new and renders its
 * summary string as table rows. assignVariables must bind the views before init starts the fetch,
 * because the async callbacks use those fields. A failed fetch, a missing summary document or an
 * empty course collection shows a toast and finishes the activity.
 */
package com.pelvobex.jueezy;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.pelvobex.jueezy.models.Profile;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import java.util.ArrayList;
import java.util.List;

public class StudyMaterialNotFoundActivity extends AppCompatActivity {


    /**
     * Bound once in assignVariables; showCoursesBtns makes mainView visible and showSummary makes
     * summaryView visible.
     */
    LinearLayout mainView, summaryView;
    ProgressBar loader2;
    FlexboxLayout buttonsList;
    TextView preNoteTv, postNoteTv;
    TableLayout tableLayout;

    MyApplication myApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setContentView so the layout inflates with the night theme; this is the
        // process-wide default, so screens opened afterwards also use night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

        setContentView(R.layout.activity_study_material_not_found);

        assignVariables();

        init();


    }

    private void assignVariables() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //back button
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Bundle bundle = new Bundle();
        Profile profile = PreferenceRepository.getProfile(StudyMaterialNotFoundActivity.this);
        String person = profile.getEmail()+":"+profile.getName();
        bundle.putString("person", person);
        FirebaseAnalytics.getInstance(StudyMaterialNotFoundActivity.this).logEvent("study_material_nfo", bundle);

        mainView = findViewById(R.id.main);
        loader2 = findViewById(R.id.loader2);
        summaryView = findViewById(R.id.summary);
        tableLayout = findViewById(R.id.table);
        buttonsList = findViewById(R.id.buttons_list);

        preNoteTv = findViewById(R.id.note_pre);
        postNoteTv = findViewById(R.id.note_post);

        // Provides the shared Firestore instance and the loading dialog used by init and the fetch
        // callbacks.
        myApplication = (MyApplication)getApplicationContext();
    }

    private void init() {

        // The dialog opened here is closed in both callbacks of fetchCourseList.
        myApplication.showLoadingDialog(StudyMaterialNotFoundActivity.this);

        preNoteTv.setText(Html.fromHtml(getString(R.string.note_pre)));
        postNoteTv.setText(Html.fromHtml(getString(R.string.note_post)));
        postNoteTv.setClickable(true);
        // Links in the post note render from setText alone, but they only respond to taps with
        // this movement method set.
        postNoteTv.setMovementMethod(LinkMovementMethod.getInstance());

        fetchCourseList();
    }

    private void fetchCourseList() {
        CollectionReference studyMatNames = myApplication.database.collection("study-material-names-new");
        // Only the document IDs are used, each taken as a course name; document fields are
        // ignored.
        studyMatNames.get().addOnSuccessListener(queryDocumentSnapshots -> {
                    myApplication.hideLoadingDialog();
                    List<String> coursesList = new ArrayList<>();
                    for (DocumentSnapshot documentSnapshot: queryDocumentSnapshots) {
                        if (documentSnapshot.exists()) {
                            coursesList.add(documentSnapshot.getId());
                        }
                    }

                    if (coursesList.size() ==0) {
                        Toast.makeText(StudyMaterialNotFoundActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    showCoursesBtns(coursesList);


                }).addOnFailureListener(e -> {
                    myApplication.hideLoadingDialog();
                    Toast.makeText(StudyMaterialNotFoundActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                    finish();
                });

    }

    private void showCoursesBtns(List<String> coursesList) {
        mainView.setVisibility(View.VISIBLE);

        for (String course: coursesList) {
            // With a null root the XML layout_ attributes are dropped, and the flexbox supplies
            // default params when the button is added.
            MaterialButton courseBtn = (MaterialButton) LayoutInflater.from(StudyMaterialNotFoundActivity.this).inflate(R.layout.item_course_button, null, false);
            courseBtn.setText(course);
            // The lambda captures this iteration's course, so each button opens its own course.
            courseBtn.setOnClickListener(v -> {
                openCourse(course);
            });
            buttonsList.addView(courseBtn);
        }
    }

    private void openCourse(String course) {
        // Hides any earlier summary while the new one loads; each tap starts its own fetch.
        loader2.setVisibility(View.VISIBLE);
        summaryView.setVisibility(View.GONE);
        CollectionReference studyMatSummary = myApplication.database.collection("study-material-summary-new");
        // The summary document's ID must equal the course name shown on the button.
        studyMatSummary.document(course).get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        loader2.setVisibility(View.GONE);
                        // Read as a string and passed straight to showSummary, which splits it, so
                        // the field must be present.
                        String summary = documentSnapshot.getString("summary");
                        showSummary(summary);
                    }else {
                        loader2.setVisibility(View.GONE);
                        Toast.makeText(StudyMaterialNotFoundActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                }).addOnFailureListener(e -> {
                    loader2.setVisibility(View.GONE);
                    Toast.makeText(StudyMaterialNotFoundActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                    finish();
                });
    }

    private void showSummary(String summary) {
        summaryView.setVisibility(View.VISIBLE);

        // The first child is the header row; it is saved, every row is removed, and it is
        // re-added, so opening another course replaces the rows instead of appending.
        View titles = tableLayout.getChildAt(0);

        tableLayout.removeAllViews();

        tableLayout.addView(titles);

        // Entries are "subject#flags": 5 notes flags, 5 assignment flags, then 4 PYQ flags; '0' means missing
        String[] subjectSummary = summary.split(",");

        // Each entry needs a '#' followed by at least 14 flag characters, or the indexing below
        // throws; for example Maths#11010001110110 gives notes ✓ ✓ ✗ ✓ ✗, assignments ✗ ✗ ✓ ✓ ✓
        // and PYQs ✗ ✓ ✓ ✗.
        for (String sub: subjectSummary) {
            String[] subjectDetail = sub.split("#");
            String subject = subjectDetail[0];
            String notes = "", assignment = "", pyqS = "";

            char[] array = subjectDetail[1].toCharArray();

            // Three spaces follow every mark except the last, so the five marks of a column stay
            // evenly spaced with no trailing gap.
            for (int i=0; i<5; i++) {
                if (array[i] == '0') {
                    notes += "\u2717";
                } else {
                    notes += "\u2713";
                }

                if (i<4) {
                    notes+="   ";
                }
              }

            for (int i=5; i<10; i++) {
                if (array[i] == '0') {
                    assignment += "\u2717";
                } else {
                    assignment += "\u2713";
                }

                if (i<9) {
                    assignment+="   ";
                }
            }

            // PYQ padding goes before each mark instead of after: seven spaces ahead of each of
            // the first three marks and ten ahead of the fourth, which pushes the last mark
            // further right.
            for (int i=10; i<14; i++) {

                if ( i<13 ) {
                    pyqS += "       ";
                } else {
                    pyqS += "          ";
                }

                if (array[i] == '0') {
                    pyqS += "\u2717";
                } else {
                    pyqS += "\u2713";
                }

            }

            // Inflated with no parent and cast directly, so the root of
            // item_study_material_summary must be a TableRow.
            TableRow summaryRow = (TableRow) LayoutInflater.from(StudyMaterialNotFoundActivity.this).inflate(R.layout.item_study_material_summary, null, false);

            TextView subjectTv = summaryRow.findViewById(R.id.subject);
            TextView notesTv = summaryRow.findViewById(R.id.notes);
            TextView assignmentTv = summaryRow.findViewById(R.id.assignment);
            TextView pyqTv = summaryRow.findViewById(R.id.pyqs);

            subjectTv.setText(subject);
            notesTv.setText(notes);
            assignmentTv.setText(assignment);
            pyqTv.setText(pyqS);
            tableLayout.addView(summaryRow);

        }




    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in assignVariables acts like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
