/*
 * Lets an admin pick zip files, shows one editable row per file with a derived short id, alternate
 * names and entry count, and writes index documents for them to Firestore; it can also delete
 * entries by name or by id. Uploads go to the collection chosen in the first spinner (folder),
 * while deletion and search use the second spinner (folder2); each category maps to a collection
 * plus a companion collection with "Id" appended. The usedIds list holds "collection\id" strings,
 * is fetched from usedIds.txt in Firebase Storage when the view is created, and is rewritten there
 * and to a local file after each upload or id deletion. Picking files runs onActivityResult,
 * processData and viewItems; the upload button runs initUploading, renameZipsAndConfirm and, after
 * the dialog, uploadIndices.
 */
package com.pelvobex.jueezy.admin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.storage.FirebaseStorage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvobex.jueezy.MyApplication;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.StudyMaterialIndexAdapter;
import com.pelvobex.jueezy.models.IndexItem;
import com.pelvobex.jueezy.utils.AlternateNameHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

public class StudyMaterialAdminFragment extends Fragment {

    private LinearLayout mainView, openView, listView, loader;
    private RadioGroup typeRadioGroup;
    private Button selectBtn, uploadBtn, deleteBtn;
    /**
     * Picked zip uris in chooser order; processData and renameZipsAndConfirm index into it by
     * position, so row i of the list and uris.get(i) refer to the same file.
     */
    private List<Uri> uris;
    private StudyMaterialIndexAdapter adapter;
    /**
     * Every id already taken, stored as the collection name, a backslash and the id. It starts
     * empty and is replaced when the Storage download succeeds.
     */
    private List<String> usedIds;
    private MyApplication myApplication;
    /**
     * Built by initUploading as a copy of usedIds plus the new rows, then reduced to only the new
     * entries; uploadIndices adds it to usedIds once the batch commits.
     */
    private List<String> toBeUploadedIds;
    /**
     * folder is the upload target from the first spinner, folder2 the collection used for search
     * and deletion from the second spinner, and searchedName is set only when a suggestion is
     * picked from the dropdown.
     */
    private String folder, folder2, searchedName;
    private AutoCompleteTextView searchSubjectTv;
    private ImageButton searchClear;
    private ArrayAdapter<String> suggestionsAdapter;
    /**
     * Ids already added to the suggestions adapter; loadSuggestions uses it both to skip queries
     * and to avoid adding an id twice.
     */
    private List<String> names = new ArrayList<>();
    private List<String> categories;
    private Spinner categoryTypeSpinner, categoryTypeSpinner2;
    /**
     * Maps each category label shown in the spinners to its Firestore collection name, for example
     * "Notes" to "notes"; the same name with "Id" appended is the companion collection.
     */
    private Map<String, String> categoriesMap = new HashMap<>();


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_admin_study_mat, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views must be bound before init attaches listeners to them, and loadUsedIds comes
        // last so usedIds already holds an empty list while the download is pending.
        assignVars();
        init();
        loadUsedIds();
    }

    private void assignVars() {
        if (getView() == null || getContext() == null) return;
        mainView = getView().findViewById(R.id.main);
        openView = getView().findViewById(R.id.open);
        selectBtn = getView().findViewById(R.id.select);
        uploadBtn = getView().findViewById(R.id.upload);
        listView = getView().findViewById(R.id.list);
        loader = getView().findViewById(R.id.loader);
        categoryTypeSpinner = getView().findViewById(R.id.cat_spinner);
        categoryTypeSpinner2 = getView().findViewById(R.id.cat_spinner2);
        myApplication = (MyApplication) getContext().getApplicationContext();
        searchSubjectTv = getView().findViewById(R.id.search_faculty);
        searchClear = getView().findViewById(R.id.search_subject_clear);
        deleteBtn = getView().findViewById(R.id.delete);
        typeRadioGroup = getView().findViewById(R.id.type_radio);
        searchSubjectTv = getView().findViewById(R.id.search_subject);
    }

    private void init() {
        if (getView() == null || getContext() == null) return;
        // Starts in "Name" mode, so delete and suggestions work against the index collection until
        // the other radio button is chosen.
        typeRadioGroup.check(R.id.name_radio);
        selectBtn.setOnClickListener(v -> {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            i.setType("*/*");
            // Request code 0 is the value onActivityResult checks to recognise this chooser's
            // result.
            startActivityForResult(Intent.createChooser(i, "Choose zip files"), 0);
        });
        uploadBtn.setOnClickListener(v -> initUploading());
        searchClear.setOnClickListener(v -> searchSubjectTv.setText(""));
        deleteBtn.setOnClickListener(v -> {
            // searchedName is filled only by picking a suggestion, so text typed without picking
            // one does not count as a target.
            if (searchedName == null) {
                Toast.makeText(getContext(), "Empty name!", Toast.LENGTH_SHORT).show();
                return;
            }
            RadioButton r = getView().findViewById(typeRadioGroup.getCheckedRadioButtonId());
            // The mode is chosen by the radio button's label: "Name" removes one index document,
            // anything else removes an id together with all its names.
            if (r.getText().toString().equals("Name")) {
                deleteIndex();
            } else deleteFile();
        });
        suggestionsAdapter = new ArrayAdapter<>(getContext(), R.layout.item_autocomplete_suggestion, R.id.item, new ArrayList<>());
        searchSubjectTv.setAdapter(suggestionsAdapter);
        searchSubjectTv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String currText = s.toString();
                // An empty field triggers no lookup, since a query starting at "" would match
                // every document.
                if (!currText.equals("")) loadSuggestions(currText);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchSubjectTv.setOnItemClickListener((parent, view, position, id) -> searchedName = searchSubjectTv.getText().toString().trim());
        categories = new ArrayList<>(Arrays.asList("Notes", "1st In-sem Previous Yr. Q. Papers", "2nd In-sem Previous Yr. Q. Papers", "3rd In-sem Previous Yr. Q. Papers", "Sem Final Previous Yr. Q. Papers"));
        categoriesMap.put("Notes", "notes");
        categoriesMap.put("1st In-sem Previous Yr. Q. Papers", "pyqs-1");
        categoriesMap.put("2nd In-sem Previous Yr. Q. Papers", "pyqs-2");
        categoriesMap.put("3rd In-sem Previous Yr. Q. Papers", "pyqs-3");
        categoriesMap.put("Sem Final Previous Yr. Q. Papers", "pyqs-f");
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, categories);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, categories);
        categoryTypeSpinner.setAdapter(adapter1);
        categoryTypeSpinner2.setAdapter(adapter2);
        categoryTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the upload category rebuilds the rows, so each id field is checked
                // again against usedIds for the new collection.
                folder = categoriesMap.get(categories.get(position));
                processData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Sets the upload target directly so it matches the first category even before any
        // selection event arrives.
        folder = categoriesMap.get(categories.get(0));
        categoryTypeSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                folder2 = categoriesMap.get(categories.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void deleteFile() {
        // The loader stays visible until one of the three asynchronous steps fails or deleteId
        // finishes its Storage write.
        loader.setVisibility(View.VISIBLE);
        WriteBatch batch = myApplication.database.batch();
        // The id document in the companion collection is read first, because its noOfPages field
        // is part of every index document key that must be removed.
        myApplication.database.collection(folder2 + "Id").document(searchedName).get().addOnSuccessListener(documentSnapshot -> {
            if (!documentSnapshot.exists()) {
                loader.setVisibility(View.GONE);
                Toast.makeText(getContext(), "ERROR : Document doesn't exists!", Toast.LENGTH_SHORT).show();
                return;
            }
            String noOfPages = documentSnapshot.getString("noOfPages");
            batch.delete(myApplication.database.collection(folder2 + "Id").document(searchedName));
            myApplication.database.collection(folder2 + "Id").document(searchedName).collection("names").get().addOnSuccessListener(queryDocumentSnapshots -> {
                for (DocumentSnapshot nameSnapshot : queryDocumentSnapshots.getDocuments()) {
                    // This rebuilds the key format used at upload, name-id-pages. For example,
                    // name "DS U1", id "DSU1" and 12 pages give the document "DS U1-DSU1-12" in
                    // folder2.
                    String base = "-" + searchedName + "-" + noOfPages;
                    if (nameSnapshot.exists()) {
                        batch.delete(myApplication.database.collection(folder2).document(nameSnapshot.getId() + base));
                        batch.delete(myApplication.database.collection(folder2 + "Id").document(searchedName).collection("names").document(nameSnapshot.getId()));
                    }
                }
                // Every delete is queued in one batch, so the id document, its names and its index
                // documents are removed together or not at all; only after that is the id released
                // in usedIds.
                batch.commit().addOnSuccessListener(aVoid -> {
                    deleteId(searchedName);
                }).addOnFailureListener(e -> {
                    loader.setVisibility(View.GONE);
                    Toast.makeText(getContext(), "ERROR: " + e.toString(), Toast.LENGTH_SHORT).show();
                });
            }).addOnFailureListener(e -> {
                loader.setVisibility(View.GONE);
                Toast.makeText(getContext(), "ERROR : " + e.toString(), Toast.LENGTH_SHORT).show();
            });
        }).addOnFailureListener(e -> {
            loader.setVisibility(View.GONE);
            Toast.makeText(getContext(), "ERROR : " + e.toString(), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Frees "folder2\id" so the id can be reused, saves the list locally first, then uploads it to
     * Storage and hides the loader whichever way that upload ends.
     */
    private void deleteId(String id) {
        if (usedIds == null) return;
        usedIds.remove(folder2 + "\\" + id);
        saveUsedIdsLocally();
        FirebaseStorage.getInstance().getReference().child("usedIds.txt").putBytes(new Gson().toJson(usedIds).getBytes()).addOnFailureListener(e -> {
            loader.setVisibility(View.GONE);
            Toast.makeText(getContext(), "Failed to save usedIds. file saved locally!", Toast.LENGTH_SHORT).show();
        }).addOnSuccessListener(taskSnapshot -> {
            loader.setVisibility(View.GONE);
            Toast.makeText(getContext(), "Deletion successful!", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Removes only the single index document whose key was picked; the id document, its names
     * subcollection and usedIds stay as they are.
     */
    private void deleteIndex() {
        Toast.makeText(getContext(), "Deleting index...", Toast.LENGTH_SHORT).show();
        myApplication.database.collection(folder2).document(searchedName).delete()
                .addOnSuccessListener(aVoid -> Toast.makeText(getContext(), "Deletion successful!", Toast.LENGTH_SHORT).show())
                .addOnFailureListener(e -> Toast.makeText(getContext(), "ERROR : Deletion failed : " + e.toString(), Toast.LENGTH_SHORT).show());
    }

    private void initUploading() {
        List<String> indices = new ArrayList<>();
        Map<String, List<String>> idNamesMap = new HashMap<>();
        // Starting from a copy of usedIds means the contains check below catches ids already
        // stored and also ids repeated between rows of this list.
        toBeUploadedIds = new ArrayList<>(usedIds);
        for (int i = 0; i < listView.getChildCount(); ++i) {
            View child = listView.getChildAt(i);
            // Each row is read back from its views, so any edits made to the id, alternate names
            // or page count are what get uploaded.
            String fileName = ((TextView) child.findViewById(R.id.file_name)).getText().toString().trim().replace(".zip", "");
            String id = ((TextView) child.findViewById(R.id.id)).getText().toString().trim();
            String altNames = ((TextView) child.findViewById(R.id.alt_names)).getText().toString().trim().replace(", ", ",");
            String noOfPages = ((TextView) child.findViewById(R.id.no_of_pages)).getText().toString().trim();
            // The page count is put into the key so uploadIndices can split it back out at the
            // last "-", which leaves an id that contains "-" whole.
            String dbId = id + "-" + noOfPages;
            // base holds the file name and the alternate-names text joined by ";", and splitting
            // on ";" gives one index per part. With file "Data Structures U1", id "DSU1", alt "DS
            // U1" and 12 pages, the indices are "Data Structures U1-DSU1-12" and "DS U1-DSU1-12",
            // and idNamesMap maps "DSU1-12" to both names.
            String base = altNames.equals("") ? fileName : fileName + ";" + altNames;
            if (toBeUploadedIds.contains(folder + "\\" + id)) {
                Toast.makeText(getContext(), "ERROR: ID duplicity for " + fileName, Toast.LENGTH_SHORT).show();
                // One duplicate stops the whole upload before anything is copied or written.
                return;
            }
            toBeUploadedIds.add(folder + "\\" + id);
            String[] splits = base.split(";");
            for (String name : splits) {
                indices.add(String.format("%s-%s-%s", name, id, noOfPages));
                if (idNamesMap.containsKey(dbId))
                    idNamesMap.get(dbId).add(name);
                else idNamesMap.put(dbId, new ArrayList<>(Collections.singletonList(name)));
            }
        }
        // What remains is only the new entries, in row order, which renameZipsAndConfirm pairs
        // with the uris by position.
        toBeUploadedIds.removeAll(usedIds);
        renameZipsAndConfirm(toBeUploadedIds, indices, idNamesMap);
    }

    private void renameZipsAndConfirm(List<String> toBeUploadedIds, List<String> indices, Map<String, List<String>> idNamesMap) {
        // Each selected zip is written to the app's external "files" directory under its new id,
        // for example "DSU1.zip", with the collection prefix stripped from the entry.
        for (int i = 0; i < toBeUploadedIds.size(); ++i) {
            String folderAndId = toBeUploadedIds.get(i);
            Uri zipUri = uris.get(i);
            try (InputStream inputStream = getContext().getContentResolver().openInputStream(zipUri)) {
                byte[] bytes = getBytes(inputStream);
                File zipFile = new File(getContext().getExternalFilesDir("files"), folderAndId.replace(folder + "\\", "") + ".zip");
                try (FileOutputStream fos = new FileOutputStream(zipFile)) {
                    fos.write(bytes);
                }
            } catch (IOException e) {
                Toast.makeText(getContext(), "ERROR copying zips : " + e.toString(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                // A failed copy stops here, so the confirmation dialog is never shown and nothing
                // is uploaded.
                return;
            }
        }
        // The dialog lists every index key for the target collection; only the UPLOAD button goes
        // on to the write, and dismissing it leaves Firestore and usedIds untouched.
        new AlertDialog.Builder(getContext()).setTitle("Confirm Indices for " + folder).setMessage(indices.toString()).setPositiveButton("UPLOAD", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                uploadIndices(indices, idNamesMap);
            }
        }).setCancelable(true).show();
    }

    private void uploadIndices(List<String> indices, Map<String, List<String>> idNamesMap) {
        loader.setVisibility(View.VISIBLE);
        // Giving the loader a click listener makes it take taps, so the views beneath it cannot be
        // used while the batch runs.
        loader.setOnClickListener(v -> {
        });
        WriteBatch batch = myApplication.database.batch();
        /*
            1. upload basic doc of name for each index
            2. upload basic doc of id for :each id, noOfPages
            3. upload each name for each id
        */
        for (String index : indices)
            batch.set(myApplication.database.collection(folder).document(index), new HashMap<>());
        for (Map.Entry<String, List<String>> entry : idNamesMap.entrySet()) {
            // Splitting at the last "-" recovers the id and the page count from the map key; for
            // "DS-1-12" the id is "DS-1" and the page count is "12".
            String id = entry.getKey().substring(0, entry.getKey().lastIndexOf("-"));
            String noOfPages = entry.getKey().substring(entry.getKey().lastIndexOf("-") + 1);
            Map<String, Object> idFields = new HashMap<>();
            // The page count is stored as a string, and deleteFile reads it back with getString to
            // rebuild the index keys.
            idFields.put("noOfPages", noOfPages);
            batch.set(myApplication.database.collection(folder + "Id").document(id), idFields);
            for (String name : entry.getValue())
                batch.set(myApplication.database.collection(folder + "Id").document(id).collection("names").document(name), new HashMap<>());
        }
        batch.commit().addOnSuccessListener(aVoid -> {
            loader.setVisibility(View.GONE);
            // usedIds grows only after the commit succeeds, so a failed batch leaves the ids free
            // to upload again.
            usedIds.addAll(toBeUploadedIds);
            saveUsedIds();
            Toast.makeText(getContext(), "Upload successful!", Toast.LENGTH_SHORT).show();
        }).addOnFailureListener(e -> {
            loader.setVisibility(View.GONE);
            Toast.makeText(getContext(), "ERROR: " + e.toString(), Toast.LENGTH_SHORT).show();
        });
    }

    private void loadUsedIds() {
        usedIds = new ArrayList<>();
        // The download accepts up to 200 MB. On success the parsed JSON list replaces the empty
        // placeholder; on failure the placeholder stays, so duplicate checks only cover ids typed
        // in this list.
        FirebaseStorage.getInstance().getReference().child("usedIds.txt").getBytes(200 * 1024 * 1024).addOnSuccessListener(bytes -> {
            // The callback can arrive after the fragment has been detached, and then there is no
            // context for the toast.
            if (getContext() == null) return;
            usedIds = new Gson().fromJson(new String(bytes), new TypeToken<List<String>>() {
            }.getType());
            Toast.makeText(getContext(), "usedIds loaded!", Toast.LENGTH_SHORT).show();
        }).addOnFailureListener(e -> {
            if (getContext() == null) return;
            Toast.makeText(getContext(), "ERROR: Failed loading usedIds! : " + e.toString(), Toast.LENGTH_SHORT).show();
        });
    }

    private void saveUsedIds() {
        saveUsedIdsLocally();
        // The local copy is written first, so the list survives on the device even if the Storage
        // upload fails.
        FirebaseStorage.getInstance().getReference().child("usedIds.txt").putBytes(new Gson().toJson(usedIds).getBytes()).addOnFailureListener(e -> Toast.makeText(getContext(), "Failed to save usedIds. file saved locally!", Toast.LENGTH_SHORT).show()).addOnSuccessListener(taskSnapshot -> Toast.makeText(getContext(), "usedIds saved successfully!", Toast.LENGTH_SHORT).show());
    }

    private void saveUsedIdsLocally() {
        try {
            // The file goes in the app's external "meta-data" directory and is overwritten with
            // the whole list as a JSON array.
            File usedIdsLocal = new File(getContext().getExternalFilesDir("meta-data"), "usedIds.txt");
            FileOutputStream fos = new FileOutputStream(usedIdsLocal);
            fos.write(new Gson().toJson(usedIds).getBytes());
            fos.close();
        } catch (IOException e) {
            Toast.makeText(getContext(), "ERROR saving usedIds locally : " + e.toString(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                openView.setVisibility(View.GONE);
                mainView.setVisibility(View.VISIBLE);
                uris = new ArrayList<>();
                // Several picked files arrive as ClipData and a single file arrives as the
                // intent's data uri; either way uris keeps the order in which they were picked.
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); ++i)
                        uris.add(data.getClipData().getItemAt(i).getUri());
                } else {
                    uris.add(data.getData());
                }
                Toast.makeText(getContext(), uris.size() + " items selected!", Toast.LENGTH_SHORT).show();
                processData();
            } else
                Toast.makeText(getContext(), "Nothing selected!", Toast.LENGTH_SHORT).show();
        }
    }

    private void processData() {
        // File names are expected in the form "Subject#Rest.zip". The part before "#" is looked up
        // for an alternate name, and "#" is turned into a space for display and for the id.
        AlternateNameHelper alternateNameHelper = AlternateNameHelper.getInstance().init();
        List<String> fileNames = getFileNames(uris);
        List<IndexItem> items = new ArrayList<>();
        for (int i = 0; i < uris.size(); ++i) {
            String fileName = fileNames.get(i);
            // The page count is the number of entries in the zip, so each file is read in full
            // here.
            int noOfPages = getNoOfPages(uris.get(i));
            String id = getIdForFileName(fileName.replace("#", " "));
            String[] splits = fileName.split("#");
            String alternateName = alternateNameHelper.getAltNameFor(splits[0]);
            if (alternateName != null) {
                // If the helper gives "DS" for "Data Structures", the file "Data
                // Structures#U1.zip" gets the alternate name "DS U1" and the id "DSU1".
                String finalAlt = alternateName + " " + splits[1].replace(".zip", "");
                items.add(new IndexItem(fileName.replace("#", " "), id, new ArrayList<>(Collections.singletonList(finalAlt)), noOfPages));
            } else {
                items.add(new IndexItem(fileName.replace("#", " "), id, new ArrayList<>(), noOfPages));
            }
        }
        viewItems(items);
    }

    private void viewItems(List<IndexItem> items) {
        // The list is rebuilt from scratch on each call, so any edits made in earlier rows are
        // lost when the category or the selection changes.
        listView.removeAllViews();
        for (IndexItem i : items) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            LinearLayout child = (LinearLayout) layoutInflater.inflate(R.layout.item_study_material_index, null, false);
            TextView fileNameTv = child.findViewById(R.id.file_name);
            TextView idTv = child.findViewById(R.id.id);
            TextView altNamesTv = child.findViewById(R.id.alt_names);
            TextView noOfPagesTv = child.findViewById(R.id.no_of_pages);
            TextInputLayout idTvRoot = child.findViewById(R.id.id_root);
            // The watcher is attached before setText, so the derived id is checked against usedIds
            // as soon as the row is built, and again on every edit.
            idTv.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    /*
                    if id is already present in usedIds for the current folder
                    then display the error text
                    */
                    String id = s.toString();
                    // The check uses the current upload collection, so the same id can be free in
                    // one category and taken in another.
                    if (usedIds.contains(folder + "\\" + id))
                        idTvRoot.setError("Already exists");
                    else idTvRoot.setError("");
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            fileNameTv.setText(i.getFileName());
            idTv.setText(i.getShortName());
            StringBuilder altName = new StringBuilder();
            altName.append("");
            for (int j = 0; j < i.getAltNames().size(); ++j) {
                altName.append(i.getAltNames().get(j));
                // Alternate names are joined with "," and no spaces; initUploading also collapses
                // ", " into ",", so edits typed with a space after commas read the same way.
                if (j < i.getAltNames().size() - 1) altName.append(",");
            }
            altNamesTv.setText(altName.toString());
            noOfPagesTv.setText(i.getNoOfPages() + "");
            listView.addView(child);
        }
    }

    private String getIdForFileName(String fileName) {
        // The short id takes the first letter of each word. Tokens matching the patterns below are
        // kept whole, and so is any token that uppercasing leaves unchanged, such as digits. For
        // example, "Data Structures U1 2019" gives DSU12019. Two spaces in a row give an empty
        // token, which adds nothing.
        String[] splits = fileName.replace(".zip", "").split(" ");
        StringBuilder id = new StringBuilder();
        for (String split : splits) {
            if (split.isEmpty()) continue;
            // A leading "(" is dropped, and the token then gives only its next character, skipping
            // the whole-token checks below; for example, "(Theory)" gives "T".
            if (split.charAt(0) == '(')
                split = split.substring(1);
            else if ((split.charAt(0) == 'U' && split.length() == 2) ||
                    (split.charAt(0) == '2' && split.length() == 4) ||
                    (split.charAt(0) == 'I' && split.length() < 3) ||
                    (split.charAt(0) == 'A' && split.length() == 2) ||
                    (split.charAt(0) == 'v' && split.length() == 2) ||
                    (split.toUpperCase().equals(split))
            ) {
                id.append(split);
                continue;
            }
            id.append(split.charAt(0));
        }
        return id.toString();
    }

    /*
        1. get inputstream from uri
        2. get all the bytes
        3. create another inputstream with the bytes
        4. create ZipInputStream from the inputstream
        5. loop through the inputstream & increment count
     */
    private synchronized int getNoOfPages(Uri uri) {
        int count = 0;
        // The whole file is copied into memory before the entries are walked. On an IOException
        // the count reached so far is returned, which is 0 if the file could not be opened.
        try (InputStream inputStream = getContext().getContentResolver().openInputStream(uri)) {
            byte[] bytes = getBytes(inputStream);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ZipInputStream zipInputStream = new ZipInputStream(bais);
            count = 0;
            while (zipInputStream.getNextEntry() != null) {
                count++;
                zipInputStream.closeEntry();
            }
            zipInputStream.close();

        } catch (IOException e) {
            Toast.makeText(getContext(), "Error: " + e.toString(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        return count;
    }

    private void loadSuggestions(String text) {
        boolean isCached = false;
        for (String name : names) {
            // If any id already cached contains the typed text, no query is made and the adapter
            // filters the cached ids.
            if (name.contains(text)) {
                isCached = true;
                break;
            }
        }
        RadioButton r = getView().findViewById(typeRadioGroup.getCheckedRadioButtonId());
        if (isCached) return;
        else {
            if (r.getText().toString().equals("Name")) {
                // Documents are ordered by id and read from the typed text onwards, 20 at most, so
                // results are the ids that sort at or after the text, not only those that begin
                // with it.
                myApplication.database.collection(folder2).orderBy(FieldPath.documentId())
                        .startAt(text).limit(20)
                        .get()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                    if (documentSnapshot.exists()) {
                                        String id = documentSnapshot.getId();
                                        if (!names.contains(id)) {
                                            suggestionsAdapter.add(id);
                                            names.add(id);
                                        }
                                        suggestionsAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
            } else
                myApplication.database.collection(folder2 + "Id")
                        .orderBy(FieldPath.documentId())
                        .startAt(text)
                        .limit(20)
                        .get()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                    if (documentSnapshot.exists()) {
                                        String id = documentSnapshot.getId();
                                        if (!names.contains(id)) {
                                            suggestionsAdapter.add(id);
                                            names.add(id);
                                        }
                                        suggestionsAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
        }
    }

    public List<String> getFileNames(List<Uri> uris) {
        List<String> fileNames = new ArrayList<>();
        for (Uri uri : uris) {
            String result = null;
            // For content uris the display name comes from the provider; if there is none, or for
            // other schemes, the last segment of the uri path is used.
            if (uri.getScheme().equals("content")) {
                Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
            if (result == null) {
                result = uri.getPath();
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            }
            // Names are added in the same order as the uris, so index i in both lists refers to
            // the same file.
            fileNames.add(result);
        }
        return fileNames;
    }

    /**
     * Reads until end of stream in 1 KB chunks and returns everything read; the caller owns the
     * stream and closes it.
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

}
