/*
 * Lets the user pick a study-material category, find a subject by name and open its pages as
 * images in PDFViewingActivity. Subject names come from a semicolon-separated string resource per
 * category, topped up by Firestore document-ID lookups as the user types. Choosing a subject
 * records it in history, then either reopens pages already on disk or downloads the subject's zip
 * from Firebase Storage and unpacks it into a category folder under the app's files directory. The
 * subject field and selectedCatIndex are shared by every step, and selectedCatIndex decides the
 * Firestore collection, the storage folder and the local folder. LocalDBHelper keeps per-folder
 * history and a capped most-recently-used list, and files are deleted when their entry leaves that
 * list.
 */
package com.pelvobex.jueezy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.pelvobex.jueezy.models.Profile;
import com.pelvobex.jueezy.models.SavedSubjectMetaData;
import com.pelvobex.jueezy.models.Subject;
import com.pelvobex.jueezy.pdfviewer.PDFViewingActivity;
import com.pelvobex.jueezy.utils.LocalDBHelper;
import com.pelvobex.jueezy.utils.PreferenceRepository;
import com.pelvobex.jueezy.widgets.InstantAutoCompleteTextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static android.content.Context.MODE_PRIVATE;

/**
 * Screen for browsing and opening downloaded study material. It must be attached to MainActivity,
 * because the suggestion click casts its context to that class.
 */
public class StudyMaterialFragment extends Fragment {
    /**
     * Subject most recently chosen from a suggestion or a history tap; loadPDFForSubject,
     * showLoader, unpackZip, sendIntent and addToMRU all read it.
     */
    Subject subject;
    List<String> names = new ArrayList<>();
    ArrayAdapter<String> adapter, spinnerAdapter;
    InstantAutoCompleteTextView searchSubjectTv;
    FirebaseFirestore database;
    ImageButton searchClear;
    FlexboxLayout historyList;
    /**
     * Maps a display name to its Subject, so a name picked from the adapter can be resolved. A
     * later subject with the same name replaces the earlier one.
     */
    Map<String, Subject> subjects = new HashMap<>();
    ProgressBar suggestionsLoader;
    LocalDBHelper localDBHelper;
    LinearLayout loader;
    LinearLayout historyRoot;
    Spinner categoryTypeSpinner;
    private int selectedCatIndex;
    List<String> categories;
    Map<String, String> categoriesMap;
    MyApplication myApplication;
    ConnectivityManager connectivityManager;
    private MaterialButton disclaimerBtn, subjectNotFoundBtn;
    /**
     * The most-recently-used list is trimmed when it holds exactly this many entries, and the
     * oldest subject's page files are deleted.
     */
    int MAX_DOWNLOADED_FILES_LIMIT = 10;

    @Nullable
    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @NonNull final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_study_material, container, false);
    }

    /**
     * assignVariables must run before init, because init uses the loader, buttons, connectivity
     * manager and application it sets.
     */
    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        assignVariables();
        init();
    }

    private void assignVariables() {
        connectivityManager = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        searchSubjectTv = getView().findViewById(R.id.search_faculty);
        loader = getView().findViewById(R.id.loader);
        // An empty listener makes the loader overlay consume taps, so the views underneath can't
        // be used while a download runs.
        loader.setOnClickListener(v -> {
        });
        database = FirebaseFirestore.getInstance();
        myApplication = (MyApplication) getContext().getApplicationContext();
        disclaimerBtn = getView().findViewById(R.id.disclaimer);
        subjectNotFoundBtn = getView().findViewById(R.id.not_found);

        TextView note = getView().findViewById(R.id.note);
        note.setText(Html.fromHtml(getString(R.string.study_material_notes)));
        note.setClickable(true);
        note.setMovementMethod(LinkMovementMethod.getInstance());

        // Logs one "study_material" event per view creation, with the saved name from the "status"
        // preferences or "anonymous" when none is stored.
        Bundle params = new Bundle();
        params.putString("person", getContext().getSharedPreferences("status", MODE_PRIVATE)
                .getString("name", "anonymous"));
        FirebaseAnalytics.getInstance(getContext()).logEvent("study_material", params);
    }

    /**
     * Used with isDoubleClicked and delayedOpen to tell a single tap on a history item from a double
     * tap.
     */
    final Handler handler = new Handler();
    boolean isDoubleClicked = false;
    /**
     * Builds the search box, category spinner and history, then checks the shutdown flag. These
     * first calls run while selectedCatIndex is still 0 ("Notes"), until the spinner listener
     * records a position.
     */
    private void init() {
        localDBHelper = LocalDBHelper.getInstance(getContext());
        searchSubjectTv = getView().findViewById(R.id.search_subject);
        suggestionsLoader = getView().findViewById(R.id.suggestion_loader);
        searchClear = getView().findViewById(R.id.search_subject_clear);
        searchClear.setOnClickListener(v -> {
            searchSubjectTv.setText("");
        });

        adapter = new ArrayAdapter<String>(getContext(),
                R.layout.item_autocomplete_suggestion, R.id.item, new ArrayList<>());
        searchSubjectTv.setAdapter(adapter);
        categoryTypeSpinner = getView().findViewById(R.id.cat_spinner);
        historyRoot = getView().findViewById(R.id.history_root);
        historyList = getView().findViewById(R.id.history);
        disclaimerBtn.setOnClickListener(v -> showDisclaimer());
        subjectNotFoundBtn.setOnClickListener(v -> sendSubjectNotFoundIntent());
        initAutocompleteTv();
        initCatSpinner();
        showHistory();
        updateLog();
        updateAdapter();
        // The flag is set only after a storage permission failure. A remote "smShutdown" config
        // document then decides whether the feature comes back or stays covered by the shutdown
        // overlay.
        if (!noIssues()) {
            loader.setVisibility(View.VISIBLE);
            myApplication.database.collection("config")
                    .document("smShutdown").get().addOnCompleteListener(
                    new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            loader.setVisibility(View.GONE);
                            // A failed fetch, a missing status field or a status of true all fall
                            // to the overlay, because Boolean.FALSE.equals is false for null and
                            // for true. Only an explicit false clears the stored flag.
                            if (task.isSuccessful() && Boolean.FALSE.equals(task.getResult().getBoolean("status"))) {
                                initAutocompleteTv();
                                initCatSpinner();
                                showHistory();
                                updateLog();
                                getContext().getSharedPreferences("general",
                                        MODE_PRIVATE).edit()
                                        .putBoolean("study-mat-shutdown", false).apply();
                            } else {
                                LinearLayout shutdown = getView()
                                        .findViewById(R.id.shutdown);
                                shutdown.setVisibility(View.VISIBLE);
                                // The empty listener lets the shutdown overlay swallow taps meant
                                // for the controls below it.
                                shutdown.setOnClickListener(v -> {
                                });
                            }
                        }
                    }
            );
        } else {
            initAutocompleteTv();
            initCatSpinner();
            showHistory();
            updateLog();
        }

        // The disclaimer opens by itself only on the first run; after that it opens only from its
        // button.
        if (!PreferenceRepository.isOneTimeDone(getContext(), "disclaimerShownOnce")) {
            showDisclaimer();
            PreferenceRepository.logOneTimeDone(getContext(), "disclaimerShownOnce");
        }

    }

    /**
     * Opening the not-found form needs a connection; offline the user gets a toast and nothing
     * opens.
     */
    private void sendSubjectNotFoundIntent() {
        if (!isConnected()) {
            Toast.makeText(getContext(), "You are offline!", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(getContext(), StudyMaterialNotFoundActivity.class);
        startActivity(intent);
    }

    private void showDisclaimer() {
        new AlertDialog.Builder(getContext())
                .setTitle("Disclaimer")
                .setMessage(Html.fromHtml(getString(R.string.disclaimer)))
                .show();
    }

    /**
     * True unless an earlier storage permission failure stored "study-mat-shutdown" as true in the
     * "general" preferences.
     */
    private boolean noIssues() {
        return !getContext().getSharedPreferences("general", MODE_PRIVATE)
                .getBoolean("study-mat-shutdown", false);
    }

    /**
     * Fires 200 ms after a single history tap unless a second tap cancels it. It opens whatever
     * subject holds at that moment.
     */
    final Runnable delayedOpen = () -> {
        loadPDFForSubject();
        isDoubleClicked = false;
    };

    private void initAutocompleteTv() {
        // Each change of text either looks up suggestions or, when offline, clears the box and
        // drops focus.
        searchSubjectTv.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The wipe below re-enters here with empty text, which needs neither the wipe nor
                // a lookup.
                if (s.length() == 0) return;
                if (!isConnected()) {
                    Toast.makeText(getContext(), "You are offline!", Toast.LENGTH_SHORT).show();
                    searchSubjectTv.setText("");
                    searchSubjectTv.clearFocus();
                } else loadSuggestions(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The box is cleared before the picked name is resolved through subjects, and the keyboard
        // is hidden using the activity's focused view before the pages are loaded.
        searchSubjectTv.setOnItemClickListener((parent, view, position, id) -> {
            searchSubjectTv.setText("");
            subject = subjects.get(adapter.getItem(position));
            InputMethodManager imm =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(((MainActivity) getContext()).getCurrentFocus().getWindowToken(), 0);
            loadPDFForSubject();
        });
    }

    /**
     * Rebuilds the chips for the current category's history from LocalDBHelper. It hides the whole
     * section when the list is empty, so a stale header is never shown.
     */
    private void showHistory() {
        List<Subject> history = localDBHelper.getHistory(getFolderName());
        historyList.removeAllViews();
        if (history.size() == 0) {
            historyRoot.setVisibility(View.GONE);
            return;
        } else historyRoot.setVisibility(View.VISIBLE);

        for (final Subject item : history
        ) {
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.
                    from(getContext()).inflate(R.layout.item_study_material_history, null, false);
            TextView tv = linearLayout.findViewById(R.id.subject);
            tv.setText(item.getSubjectName());
            historyList.addView(linearLayout);

            //Add listener
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isDoubleClicked) {
                        searchSubjectTv.setText(item.getSubjectName(), null);
                        isDoubleClicked = false;
                        handler.removeCallbacks(delayedOpen);
                    } else {
                        isDoubleClicked = true;
                        handler.postDelayed(delayedOpen, 200);
                    }
                    // Set on every tap, because delayedOpen reads the field when it fires 200 ms
                    // later.
                    subject = item;
                }
            });

            // A long press forgets the subject in both history and the MRU list, deletes its page
            // files for the current folder, and redraws the chips.
            linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    localDBHelper.removeFromHistory(getFolderName(), item.getSubjectFileName());
                    localDBHelper.removeFromMRU(getFolderName(), item.getSubjectFileName());
                    deleteFilesForSubject(new SavedSubjectMetaData(
                            item.getSubjectFileName(),
                            getFolderName(),
                            item.getNoOfPages()));
                    showHistory();
                    return true;
                }
            });
        }
    }

    /**
     * Each display label maps to a key that serves as the Firestore collection, the local folder
     * and the history/MRU folder. getStorageFolderName derives the storage folder from the same
     * key.
     */
    private void initCatSpinner() {
        categories = new ArrayList<>(Arrays.asList("Notes",
                "1st In-sem Previous Yr. Q. Papers",
                "2nd In-sem Previous Yr. Q. Papers",
                "3rd In-sem Previous Yr. Q. Papers",
                "Sem Final Previous Yr. Q. Papers"));

        categoriesMap = new HashMap<>();
        categoriesMap.put("Notes", "notes-new");
        categoriesMap.put("1st In-sem Previous Yr. Q. Papers", "pyqs-1n");
        categoriesMap.put("2nd In-sem Previous Yr. Q. Papers", "pyqs-2n");
        categoriesMap.put("3rd In-sem Previous Yr. Q. Papers", "pyqs-3n");
        categoriesMap.put("Sem Final Previous Yr. Q. Papers", "pyqs-fn");

        // Every item is enabled and coloured with the same enabled colour, whatever its position.
        spinnerAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, categories) {
            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setTextColor(getResources().getColor(R.color.spinnerItemEnabled));
                return view;
            }
        };
        categoryTypeSpinner.setAdapter(spinnerAdapter);
        // Position 4 is "Sem Final Previous Yr. Q. Papers", so that category is preselected.
        categoryTypeSpinner.setSelection(4);
        categoryTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedCatIndex = position;
                showHistory();
                updateLog();
                updateAdapter();
                searchSubjectTv.setHint("Type Subject here");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Replaces all suggestions with the built-in list for the current folder. An unknown folder
     * leaves both the adapter and the map empty.
     */
    private void updateAdapter() {
        subjects.clear();
        adapter.clear();
        String subjectsValue;
        switch (getFolderName()) {
            case "notes-new":
                subjectsValue = Html.fromHtml(getString(R.string.notes)).toString();
                break;
            case "pyqs-1n":
                subjectsValue = Html.fromHtml(getString(R.string.pyqs1)).toString();
                break;
            case "pyqs-2n":
                subjectsValue = Html.fromHtml(getString(R.string.pyqs2)).toString();
                break;
            case "pyqs-3n":
                subjectsValue = Html.fromHtml(getString(R.string.pyqs3)).toString();
                break;
            case "pyqs-fn":
                subjectsValue = Html.fromHtml(getString(R.string.pyqsf)).toString();
                break;
            default:
                return;
        }
        // Each semicolon-separated piece is a document ID that Subject.getObjectFromDocID turns
        // into a Subject. For example "A;B" yields two suggestions, one for each parsed subject
        // name.
        List<String> subList = new ArrayList<>(Arrays.asList(subjectsValue.split(";")));
        for (String docId : subList) {
            Subject subject = Subject.getObjectFromDocID(docId);
            adapter.add(subject.getSubjectName());
            subjects.put(subject.getSubjectName(), subject);
        }
        adapter.notifyDataSetChanged();
        // Re-filters against the text already in the box, so an open dropdown reflects the new
        // list.
        searchSubjectTv.filter();
    }

    /**
     * History is recorded before the connectivity check, so an offline attempt still lands in
     * history. Offline returns before the MRU check, so even pages already on disk aren't opened
     * without a connection.
     */
    private void loadPDFForSubject() {
        localDBHelper.addToHistory(getFolderName(), subject);
        showHistory();
        updateLog();
        if (!isConnected()) {
            Toast.makeText(getContext(), "You are offline!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Pages listed in the MRU are reused from disk, skipping the download.
        if (localDBHelper.mruAlreadyExists(getFolderName(), subject.getSubjectFileName())) {
            sendIntent();
            return;
        }

        showLoader();

        StorageReference storageReference = FirebaseStorage.getInstance().getReference();
        // getBytes fails when the object is larger than the given cap: 200 * 1024 * 1024 =
        // 209,715,200 bytes.
        storageReference.child(getStorageFolderName())
                .child(subject.getSubjectFileName() + ".zip")
                .getBytes(200 * 1024 * 1024)
                .addOnSuccessListener(this::unpackZip)
                .addOnFailureListener(e -> {
                    loader.setVisibility(View.GONE);
                    // A permission error is recognised only by this text in the exception message.
                    // It stores the shutdown flag, so the next init asks the config document
                    // before re-enabling the screen.
                    if (e.toString().contains("User does not have permission")) {
                        new AlertDialog.Builder(getContext())
                                .setTitle("Temporarily Unavailable")
                                .setMessage("This service has been shutdown due to some technical reason." +
                                        " We will let you know when it is back!")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LinearLayout shutdown = getView()
                                                .findViewById(R.id.shutdown);
                                        shutdown.setVisibility(View.VISIBLE);
                                        shutdown.setOnClickListener(v -> {
                                        });
                                    }
                                })
                                .setCancelable(false)
                                .show();

                        getContext().getSharedPreferences("general", MODE_PRIVATE).edit()
                                .putBoolean("study-mat-shutdown", true).apply();


                    } else {
                        Toast.makeText(getContext(), "Something went wrong!",
                                Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * @return name of folder on FB storage
     */
    private String getStorageFolderName() {
        // Derives the storage folder from the category key by plain substring replacement:
        // "notes-new" gives "notes", "pyqs-1n" gives "pyqs-1" and "pyqs-fn" gives "pyqs-f".
        return categoriesMap.get(categories.get(selectedCatIndex))
                .replace("notes-new", "notes")
                .replace("1n", "1")
                .replace("2n", "2")
                .replace("3n", "3")
                .replace("fn", "f");
    }

    /**
     * Shows the download overlay with an estimated size of pages × 80 / 1024, formatted to one
     * decimal place. For example, 64 pages gives "5.0". It also loads a banner ad, which is hidden
     * if it fails to load.
     */
    private void showLoader() {
        float size = subject.getNoOfPages() * 80.0f / 1024;

        loader.setVisibility(View.VISIBLE);
        TextView loadingText = getView().findViewById(R.id.loading_text);
        loadingText.setText(Html.fromHtml(getString(R.string.downloading,
                String.format("%.1f", size))));

        MobileAds.initialize(getContext(), "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = getView().findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                mAdView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * @return name of folder
     */
    private String getFolderName() {
        // The key for the spinner's current category, e.g. "pyqs-2n" for index 2. It names both
        // the Firestore collection and the local folder.
        return categoriesMap.get(categories.get(selectedCatIndex));
    }

    /**
     * For each file in zip, create an image file in app's package directory
     * and send intent to PDFViewingActivity along with total pages
     *
     * @param bytes - byte array of zip file to be unpacked
     */
    private void unpackZip(byte[] bytes) {
        // The download can finish after the fragment is detached; without a context there is no
        // files directory to write to.
        if (getContext() == null)
            return;
        InputStream is;
        ZipInputStream zis;
        try {
            String filename;
            is = new ByteArrayInputStream(bytes);
            zis = new ZipInputStream(is);
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                filename = ze.getName();

                File dir = new File(getContext().getFilesDir(), getFolderName());
                if (!dir.exists() && !dir.mkdirs()) {
                    Log.v("JU-eezy:SMF", "mkdir error");
                    Toast.makeText(myApplication, "ERROR AF-6upZ", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Entry names become "<subjectFile>_<entry>", with "jpg" replaced by "jpeg". Entry
                // "3.jpg" becomes "<subjectFile>_3.jpeg", the name sendIntent reads for page 3, so
                // the entries must be named 1.jpg up to the page count.
                File outFile = new File(dir, subject.getSubjectFileName()
                        + "_" + filename.replace("jpg", "jpeg"));
                // Any entry whose resolved path is not inside the category folder stops the
                // unpacking with an IOException, which lands in the catch below.
                if (!outFile.getCanonicalPath()
                        .startsWith(dir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Zip entry outside target folder: " + filename);
                }

                try (FileOutputStream fout =
                        new FileOutputStream(outFile)) {

                    // Copies the entry in 1024-byte chunks. The byte buffer is reset after each
                    // write, so every chunk is written exactly once.
                    while ((count = zis.read(buffer)) != -1) {
                        baos.write(buffer, 0, count);
                        fout.write(baos.toByteArray());
                        baos.reset();
                    }
                }

                zis.closeEntry();
            }
            // Opens the viewer only after every entry has been written. An IOException part way
            // through skips it and hides the loader.
            sendIntent();
            zis.close();

        } catch (IOException e) {
            loader.setVisibility(View.GONE);
            Toast.makeText(getContext(), "IOException", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Load the saved pages of the subject and send intent to PDFViewingActivity
     */
    private void sendIntent() {
        // Records the subject in the MRU list first, because this path is reached both after a
        // fresh download and for a cached subject.
        addToMRU();
        loader.setVisibility(View.GONE);
        List<Bitmap> bitmaps = new ArrayList<>();
        FileInputStream fis;
        File dir;
        try {
            dir = new File(Objects.requireNonNull(getContext()).getFilesDir(), getFolderName());
            // Decodes every page from "_1.jpeg" up to the page count into memory. If any page file
            // is missing, the viewer is not started and a FileNotFoundException toast is shown.
            for (int i = 1; i <= subject.getNoOfPages(); i++) {
                fis = new FileInputStream(
                        new File(dir, subject.getSubjectFileName() + "_" + i + ".jpeg"));
                bitmaps.add(BitmapFactory.decodeStream(new BufferedInputStream(fis)));
                fis.close();
            }

            // The bitmaps go through the application object rather than the intent; the intent
            // carries only the page count and a "category - subject" title.
            myApplication.setPdfImages(bitmaps);

            Intent intent = new Intent(getContext(), PDFViewingActivity.class);
            intent.putExtra("pages", subject.getNoOfPages());
            intent.putExtra("name", categories.get(selectedCatIndex) + " - " + subject.getSubjectName());
            startActivity(intent);

            // Two analytics events record the open: one keyed by the saved name, one by the
            // profile's email and name.
            Bundle params = new Bundle();
            params.putString("person", getContext().getSharedPreferences("status"
                    , MODE_PRIVATE).getString("name", "anonymous"));
            params.putString("file", subject.getSubjectFileName());
            FirebaseAnalytics.getInstance(getContext()).logEvent("study_material", params);
            Bundle params1 = new Bundle();
            Profile profile = PreferenceRepository.getProfile(getContext());
            params1.putString("person", profile.getEmail()+":"+profile.getName());
            params1.putString("file", subject.getSubjectFileName());
            FirebaseAnalytics.getInstance(getContext()).logEvent("study_material_new", params1);

        } catch (FileNotFoundException e) {
            Toast.makeText(getContext(), "FileNotFoundException", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (IOException e) {
            Toast.makeText(getContext(), "IOException", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Keeps the MRU list within MAX_DOWNLOADED_FILES_LIMIT. A new subject at the limit first
     * evicts the last entry in the list and deletes its page files.
     */
    private void addToMRU() {
        SavedSubjectMetaData meta = new SavedSubjectMetaData(subject.getSubjectFileName(),
                getFolderName(), subject.getNoOfPages());
        if (localDBHelper.mruAlreadyExists(getFolderName(), subject.getSubjectFileName())) {
            //already in mru so just move to top
            localDBHelper.addToMRU(meta);
            updateLog();
            return;
        }
        List<SavedSubjectMetaData> mruList = localDBHelper.getMRUs();
        // The check is for equality, so eviction happens only when the list holds exactly ten
        // entries at the time a subject is added.
        if (mruList.size() == MAX_DOWNLOADED_FILES_LIMIT) {
            SavedSubjectMetaData evicted = mruList.get(mruList.size() - 1);
            localDBHelper.removeFromMRU(evicted.getFolder(), evicted.getSubjectFileName());
            deleteFilesForSubject(evicted);
        }
        localDBHelper.addToMRU(meta);
        updateLog();
    }

    /**
     * Deletes the files "<name>_1.jpeg" to "<name>_N.jpeg" in the subject's own folder, which may
     * differ from the current category. The result of each delete is ignored.
     */
    private void deleteFilesForSubject(SavedSubjectMetaData subject) {
        if (getContext() == null)
            return;
        try {
            File dir = new File(getContext().getFilesDir(), subject.getFolder());
            for (int i = 1; i <= subject.getNoOfPages(); i++) {
                File file = new File(dir,
                        subject.getSubjectFileName() + "_" + i + ".jpeg");
                file.delete();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "ERROR AF-dFFS", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only Wi-Fi and mobile networks count. A device connected only some other way is treated as
     * offline.
     */
    private boolean isConnected() {
        NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (wifiNetwork != null && wifiNetwork.isConnected())
                || (mobileNetwork != null && mobileNetwork.isConnected());
    }

    /**
     * @param query - searchText
     */
    private void loadSuggestions(final String query) {
        // A slash in the text stops the lookup before it reaches the document-ID cursor.
        if (query.contains("/")) {
            Toast.makeText(getContext(), "Invalid search text!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isConnected()) {
            Toast.makeText(getContext(), "You are offline!", Toast.LENGTH_SHORT).show();
            searchSubjectTv.setText("");
            searchSubjectTv.clearFocus();
            try {
                if (getActivity() == null || getActivity().getCurrentFocus() == null) return;
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            } catch (NullPointerException e) {
                e.printStackTrace();
                Toast.makeText(getContext(), "ERROR AF-lS", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        suggestionsLoader.setVisibility(View.VISIBLE);
        boolean already = false;
        // No network request is made when any known name already starts with the query. For
        // example, after "Mat" matches, typing "Math" is answered from the local list.
        for (String name : subjects.keySet()) {
            if (name.startsWith(query)) {
                suggestionsLoader.setVisibility(View.INVISIBLE);
                already = true;
                break;
            }
        }
        if (!already) {
            // Asks for up to 15 documents whose IDs sort at or after the query in the current
            // category's collection. Results don't have to begin with the query; the text view's
            // own filter narrows them.
            database.collection(getFolderName()).orderBy(FieldPath.documentId())
                    .startAt(query).limit(15).get().addOnCompleteListener(
                    new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                for (DocumentSnapshot document : task.getResult()) {
                                    if (document.exists()) {
                                        Subject subject = Subject.getObjectFromDocID(document.getId());
                                        // Only names not already in the map are added, so repeated
                                        // lookups don't duplicate suggestions.
                                        if (!subjects.containsKey(subject.getSubjectName())) {
                                            adapter.add(subject.getSubjectName());
                                            names.add(subject.getSubjectName());
                                            subjects.put(subject.getSubjectName(), subject);
                                        }
                                        adapter.notifyDataSetChanged();
                                        searchSubjectTv.filter();
                                    }
                                }
                            }
                            // The spinner is hidden whether the query succeeded or failed.
                            suggestionsLoader.setVisibility(View.INVISIBLE);
                        }
                    }
            );
        }
    }

    private void updateLog() {
    }
}
