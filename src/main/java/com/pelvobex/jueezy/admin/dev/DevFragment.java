/*
 * Developer screen, shown only to one signed-in account, with three tools: hiding its own tab
 * through a shared preference, uploading a floor map, and bulk-importing contacts from a CSV file.
 * Both upload tools open a file chooser, and onActivityResult routes the result by request code: 0
 * for a map, 1 for contacts. For a map, the file text and its parsed JSONObject are kept in
 * fileContent and fileJson. The building and floor come from the file name or a dialog, the text
 * is uploaded to Firebase Storage, and after upload updateRoomIndex turns each GeoJSON feature
 * into Room documents in the roomIndex collection in one batch. For contacts, each CSV line with
 * at least three cells becomes a Contact document keyed by its email.
 */
package com.pelvobex.jueezy.admin.dev;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.models.Contact;
import com.pelvobex.jueezy.models.Room;
import com.pelvobex.jueezy.utils.FileUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevFragment extends Fragment {

    private LinearLayout mainView, accessDeniedView;
    private FirebaseAuth firebaseAuth;
    /**
     * Raw text of the last chosen map file; onActivityResult sets it and uploadFile uploads it
     * unchanged.
     */
    private String fileContent;
    /**
     * Parsed form of fileContent. isJson sets it as a side effect, and updateRoomIndex reads it
     * after the upload.
     */
    JSONObject fileJson;
    /**
     * Features whose Category exactly matches one of these, case included, get no room index
     * entry.
     */
    private List<String> excludedCategories = new ArrayList<>(Arrays.asList("Entrance/Exit", "Stairs", "RestRoom", "Unknown", "Drinking Water", "Pathway", "Lift"));

    private FirebaseStorage storage;
    private FirebaseFirestore database;

    private Button submitMapBtn, hideDevBtn, uploadContactsBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dev, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // assignVariables calls getView(), which returns the inflated layout only from this point
        // on, so both calls must stay here rather than in onCreateView.
        assignVariables();
        checkForDevAccount();

    }

    /**
     * Only a signed-in user with the one fixed email gets the main view. In any other case nothing
     * changes, so the layout's default visibility remains.
     */
    private void checkForDevAccount() {

        FirebaseUser user = firebaseAuth.getCurrentUser();

        if (user == null)
            return;

        if (user.getEmail().equals("developer1@example.com")) {

            updateUiForAccessGranted();

        }

    }

    private void updateUiForAccessGranted() {

        mainView.setVisibility(View.VISIBLE);
        accessDeniedView.setVisibility(View.GONE);

    }

    private void assignVariables() {

        firebaseAuth = FirebaseAuth.getInstance();
        storage = FirebaseStorage.getInstance();
        database = FirebaseFirestore.getInstance();

        mainView = getView().findViewById(R.id.main);
        accessDeniedView = getView().findViewById(R.id.access_denied);
        submitMapBtn = getView().findViewById(R.id.submit_floor_map);
        submitMapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                submitMap();

            }
        });
        hideDevBtn = getView().findViewById(R.id.hide_dev);
        hideDevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideDev();

            }
        });
        uploadContactsBtn = getView().findViewById(R.id.upload_contacts);
        uploadContactsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                uploadContacts();

            }
        });

    }

    private void uploadContacts() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, "Choose CSV File"), 1);

    }

    /**
     * Writes dev=false to the "tabs" preferences with apply(), which saves asynchronously. Only
     * the hide button is removed from this screen now.
     */
    private void hideDev() {

        SharedPreferences preferences = getActivity().getSharedPreferences("tabs", getActivity().MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("dev", false);
        editor.apply();
        Toast.makeText(getContext(), "Done! Next time you won't see Dev tab.", Toast.LENGTH_SHORT).show();
        hideDevBtn.setVisibility(View.GONE);

    }

    /**
     * Request code 0 sends the picked file to the map branch of onActivityResult.
     */
    private void submitMap() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, "Choose JSON File"), 0);

    }

    /**
     * Returns whether the text parses as a JSON object, so a top-level array counts as invalid. On
     * success it also stores the parsed object in fileJson, which updateRoomIndex depends on.
     */
    private boolean isJson(String jsonString) {

        try {

            fileJson = new JSONObject(jsonString);

        } catch (JSONException ex) {

            return false;

        }

        return true;

    }

    /**
     * Prefills building and floor from a file name of the form "<building> - #<floor>.<ext>", then
     * shows a dialog where both can be edited. For example, a last path segment "Main -
     * #2.geojson" gives building "Main" and floor "2".
     */
    private void retrieveBuildingName(String selectedPath) {

        Uri uri = Uri.parse(selectedPath);
        String path = uri.getPath();
        // A path without '/' leaves result null, so no prefill happens and the dialog opens empty.
        int cut = path.lastIndexOf("/");
        String result = null;
        String buildingName = null;
        String floorNo = null;

        if (cut != -1) {
            result = path.substring(cut + 1);
        }

        if (result != null && result.contains(" - #")) {

            buildingName = result.substring(0, result.indexOf(" - #"));
            // Any '(' in the file name ends the whole map upload here, before the dialog is shown.
            if (result.indexOf("(") != -1) {

                Toast.makeText(getContext(), "Selected file was not completely edited!", Toast.LENGTH_SHORT).show();
                return;

            }
            // Floor is the text between the first '#' and the last '.', so "Main - #G1.json" gives
            // "G1".
            floorNo = result.substring(result.indexOf("#") + 1, result.lastIndexOf("."));

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Not cancelable, so the dialog closes only through submit, once both fields are filled.
        builder.setCancelable(false);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_admin_campus_guide_loading, null);
        builder.setView(view);

        AlertDialog dialog = builder.create();

        // Reuses the loading-dialog layout: hides its spinner section and shows the entry form.
        view.findViewById(R.id.cg_loading_view).setVisibility(View.GONE);
        view.findViewById(R.id.cg_building_entry_view).setVisibility(View.VISIBLE);
        EditText buildingEt = view.findViewById(R.id.cg_building_name);
        EditText floorEt = view.findViewById(R.id.cg_floor_no);

        if (buildingName != null) {

            buildingEt.setText(buildingName);
            floorEt.setText(floorNo);

        }

        dialog.show();

        // Empty entries keep the dialog open with a toast. Valid entries close it and upload under
        // the trimmed names, which may differ from the file name.
        view.findViewById(R.id.cg_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String bName = buildingEt.getText().toString().trim();
                String fNo = floorEt.getText().toString().trim();

                if (bName.length() == 0 || fNo.length() == 0) {

                    Toast.makeText(getContext(), "Please complete the entries first!", Toast.LENGTH_SHORT).show();
                    return;

                }

                dialog.dismiss();

                uploadFile(bName, fNo);

            }
        });

    }

    /**
     * Stores the file at mapData/<building> - #<floor>.geojson, for example mapData/Main -
     * #2.geojson. It first deletes any object at that path and reports when that delete succeeds,
     * meaning a file existed. The upload runs after the delete completes, whether or not the
     * delete succeeded.
     */
    private void uploadFile(final String buildingName, final String floorNo) {

        String path = "mapData/" + buildingName + " - #" + floorNo + ".geojson";
        final StorageReference storageReference = storage.getReference().child(path);

        Toast.makeText(getContext(), "Uploading file!", Toast.LENGTH_SHORT).show();
        storageReference.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                if (task.isSuccessful()) {

                    Toast.makeText(getContext(), "File already existed!", Toast.LENGTH_SHORT).show();

                }

                // Uploads fileContent's bytes in the platform default charset; the room index is
                // rebuilt only after the upload succeeds.
                storageReference.putBytes(fileContent.getBytes())
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {

                                // Handle unsuccessful uploads
                                Toast.makeText(getContext(), "Upload Failed: " + exception.toString(), Toast.LENGTH_SHORT).show();

                            }
                        })
                        .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                                updateRoomIndex(buildingName, floorNo);

                                Toast.makeText(getContext(), "File uploaded successfully as " + taskSnapshot.getMetadata().getName(), Toast.LENGTH_SHORT).show();

                            }
                        });

            }
        });

    }

    /**
     * Walks fileJson's "features" array and adds one or more Room documents to a single WriteBatch
     * for each feature outside the excluded categories, then commits them together. Document IDs
     * are <first letter of building>B<floor>-<feature id>, with a ".n" suffix when a feature
     * yields several names. For example, building "Main", floor "2" and id 14 give "MB2-14", and
     * the first alternate name gives "MB2-14.0". A JSONException, such as a feature missing
     * Category, Name or id, stops the loop before the commit, so nothing is written.
     */
    private void updateRoomIndex(String buildingName, String floorNo) {

        final CollectionReference roomIndex = database.collection("roomIndex");

        try {

            List<Room> rooms = new ArrayList<>();
            JSONArray jsonArray = fileJson.getJSONArray("features");
            WriteBatch writeBatch = database.batch();

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject location = ((JSONObject) jsonArray.get(i)).getJSONObject("properties");

                if (excludedCategories.contains(location.getString("Category"))) {

                    continue;

                }

                // A Name containing commas yields one Room per part, suffixed .0, .1 and so on.
                // The parts are not trimmed, so "Lab A, Lab B" gives "Lab A" and " Lab B".
                // Alternate names continue the same counter.
                if (location.getString("Name").indexOf(",") != -1) {

                    String[] names = location.getString("Name").split(",");
                    int a = 0;
                    for (String locationName : names) {

                        Room room = new Room(location.getInt("id"), locationName, location.getString("Category"), buildingName, floorNo);
                        rooms.add(room);
                        String docName = room.getBuildingName().charAt(0) + "B" + room.getFloorNo() + "-" + room.getId();
                        writeBatch.set(roomIndex.document(docName + "." + a), room);
                        a++;

                    }

                    // A feature without AltNames, or with an empty value, ends here.
                    if (!location.has("AltNames") || location.getString("AltNames").equals(""))
                        continue;

                    names = location.getString("AltNames").split(",");
                    for (String locationName : names) {

                        // Removes the titles Dr., Mr., Mrs., Ms. and Prof. wherever they appear,
                        // then trims, so " Dr. X" becomes "X".
                        locationName = locationName.replace("Dr. ", "");
                        locationName = locationName.replace("Mr. ", "");
                        locationName = locationName.replace("Mrs. ", "");
                        locationName = locationName.replace("Ms. ", "");
                        locationName = locationName.replace("Prof. ", "");

                        Room room = new Room(location.getInt("id"), locationName.trim(), location.getString("Category"), buildingName, floorNo);
                        rooms.add(room);
                        String docName = room.getBuildingName().charAt(0) + "B" + room.getFloorNo() + "-" + room.getId();
                        writeBatch.set(roomIndex.document(docName + "." + a), room);
                        a++;

                    }

                } else if (location.getString("Name").equals("Faculty Cabins")) {

                    // Reached only for a comma-free Name equal to "Faculty Cabins", which also
                    // requires a Faculties property; without it a JSONException stops the whole
                    // update. Each faculty becomes a Room named like "X (Faculty Cabin)". The
                    // alternate names that follow get no suffix and continue the same .n counter.
                    String[] faculties = location.getString("Faculties").split(",");
                    int a = 0;

                    for (String facultyName : faculties) {

                        facultyName = facultyName.replace("Dr. ", "");
                        facultyName = facultyName.replace("Mr. ", "");
                        facultyName = facultyName.replace("Mrs. ", "");
                        facultyName = facultyName.replace("Ms. ", "");
                        facultyName = facultyName.replace("Prof. ", "");

                        Room room = new Room(location.getInt("id"), facultyName.trim() + " (Faculty Cabin)", location.getString("Category"), buildingName, floorNo);
                        rooms.add(room);
                        String docName = room.getBuildingName().charAt(0) + "B" + room.getFloorNo() + "-" + room.getId();
                        writeBatch.set(roomIndex.document(docName + "." + a), room);
                        a++;

                    }

                    if (!location.has("AltNames") || location.getString("AltNames").equals(""))
                        continue;

                    faculties = location.getString("AltNames").split(",");

                    for (String facultyName : faculties) {

                        facultyName = facultyName.replace("Dr. ", "");
                        facultyName = facultyName.replace("Mr. ", "");
                        facultyName = facultyName.replace("Mrs. ", "");
                        facultyName = facultyName.replace("Ms. ", "");
                        facultyName = facultyName.replace("Prof. ", "");

                        Room room = new Room(location.getInt("id"), facultyName.trim(), location.getString("Category"), buildingName, floorNo);
                        rooms.add(room);
                        String docName = room.getBuildingName().charAt(0) + "B" + room.getFloorNo() + "-" + room.getId();
                        writeBatch.set(roomIndex.document(docName + "." + a), room);
                        a++;

                    }

                } else {

                    // A single-named feature keeps the bare ID with no suffix, and its alternate
                    // names start at .0, so the IDs never collide.
                    Room room = new Room(location.getInt("id"), location.getString("Name"), location.getString("Category"), buildingName, floorNo);
                    rooms.add(room);
                    String docName = room.getBuildingName().charAt(0) + "B" + room.getFloorNo() + "-" + room.getId();
                    writeBatch.set(roomIndex.document(docName), room);

                    if (!location.has("AltNames") || location.getString("AltNames").equals(""))
                        continue;
                    String[] names = location.getString("AltNames").split(",");
                    int a = 0;

                    for (String locationName : names) {

                        locationName = locationName.replace("Dr. ", "");
                        locationName = locationName.replace("Mr. ", "");
                        locationName = locationName.replace("Mrs. ", "");
                        locationName = locationName.replace("Ms. ", "");
                        locationName = locationName.replace("Prof. ", "");

                        room = new Room(location.getInt("id"), locationName.trim(), location.getString("Category"), buildingName, floorNo);
                        rooms.add(room);
                        docName = room.getBuildingName().charAt(0) + "B" + room.getFloorNo() + "-" + room.getId();
                        writeBatch.set(roomIndex.document(docName + "." + a), room);
                        a++;

                    }

                }

            }

            // The batch commits all collected entries together or none of them.
            writeBatch.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {

                    Toast.makeText(getContext(), "Room Index Updated!", Toast.LENGTH_SHORT).show();


                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {

                    Toast.makeText(getContext(), "Room Index Update Error: " + e.toString(), Toast.LENGTH_SHORT).show();

                }
            });

        } catch (JSONException e) {

            e.printStackTrace();
            Toast.makeText(getContext(), "Invalid JSON file!", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Request code 0 handles the map JSON and 1 the contacts CSV; a canceled chooser does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 0) {

            // RESULT_OK is a static constant, reached here through the activity instance.
            if (getActivity().RESULT_OK == resultCode) {

                Uri selectedFile = data.getData();
                // A null result from FileUtils is reported as an invalid file.
                fileContent = FileUtils.getStringFromFile(selectedFile.toString(), getContext());

                if (fileContent != null) {

                    if (isJson(fileContent)) {

                        // Passes the URI string along so the building and floor can be read from
                        // the file name.
                        retrieveBuildingName(selectedFile.toString());

                    } else {

                        Toast.makeText(getContext(), "Invalid File!", Toast.LENGTH_SHORT).show();

                    }

                } else {

                    Toast.makeText(getContext(), "Invalid File!", Toast.LENGTH_SHORT).show();

                }

            }

        }

        if(requestCode == 1) {

            if(getActivity().RESULT_OK == resultCode) {

                Uri selectedFile = data.getData();
                List<Contact> contactList = new ArrayList<>();
                WriteBatch writeBatch = database.batch();
                // try-with-resources closes both the reader and the stream, even when reading
                // throws.
                try (InputStream inputStream = getContext().getContentResolver().openInputStream(selectedFile);
                     BufferedReader reader = new BufferedReader(
                            new InputStreamReader(inputStream))) {

                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null) {

                        // Splits on every comma with no quote handling. Cells past the third are
                        // ignored, and lines with fewer than three cells, such as blank lines, are
                        // skipped. A header row with three or more cells would also be stored as a
                        // contact.
                        String[] cells = line.split(",");
                        if (cells.length < 3)
                            continue;
                        Contact contact = new Contact(cells[0], cells[1], "", "", cells[2]);
                        contactList.add(contact);
                        // Keyed by the Contact's email, so a repeated email in the file, or an
                        // existing document with that ID, is overwritten rather than duplicated.
                        writeBatch.set(database.collection("contacts").document(contact.getEmail()), contact);

                    }

                    // Only a successful commit shows a toast.
                    writeBatch.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                            Toast.makeText(getContext(), "Upload complete", Toast.LENGTH_SHORT).show();

                        }
                    });

                    Toast.makeText(getContext(), stringBuilder.toString(), Toast.LENGTH_SHORT).show();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Invalid File!", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Invalid File!", Toast.LENGTH_SHORT).show();
                }

            }

        }

    }

}
