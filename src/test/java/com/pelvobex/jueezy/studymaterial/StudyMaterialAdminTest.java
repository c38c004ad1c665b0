/*
 * Exercises a verified admin's study material tab against Firestore and Storage. openTab seeds
 * usedIds.txt, signs a student in, marks the admin as verified, starts AdminActivity and switches
 * to the tab, which must report that the used IDs loaded. pickZips answers the file chooser with
 * two zip URIs, and each becomes a row whose ID, alternate name and page count cell reads back.
 * confirmUpload and search drive the upload and delete flows. The tests then check Firestore
 * documents, stored files and local copies.
 */
package com.pelvobex.jueezy.studymaterial;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.pelvobex.jueezy.AppTestBase;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.admin.AdminActivity;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Collections;

import static com.pelvobex.jueezy.studymaterial.StudyMaterialTest.await;
import static com.pelvobex.jueezy.studymaterial.StudyMaterialTest.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The study material tab (S) of a verified admin. */
public class StudyMaterialAdminTest extends AppTestBase {

    private AdminActivity admin;

    private void openTab(String usedIds) {
        // usedIds.txt is a JSON array of strings such as "notes\\CN2020", each a collection and an
        // ID joined by a backslash.
        FirebaseStorage.getInstance().getReference().child("usedIds.txt").putBytes(usedIds.getBytes());
        saveStudentProfile("asha@example.com");
        signIn("asha@example.com");
        PreferenceRepository.setBoolean(app, AdminActivity.KEY_IS_ADMIN_VERIFIED, true);
        PreferenceRepository.getPrefs(app).edit().putString(AdminActivity.KEY_ADMIN_VERIFIED_FOR, "FS").apply();
        admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        idle();
        ((BottomNavigationView) admin.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.bottom_nav_study_mat);
        // 300 ms of clock time let the tab switch and its loading of used IDs finish before the
        // toast is read.
        settle();
        assertEquals("usedIds loaded!", ShadowToast.getTextOfLatestToast());
    }

    private Uri zipFile(String name, int pages) throws Exception {
        // The zip's file name carries the subject, with # marking the break: "Operating Systems#U1
        // 2019.zip" is shown as "Operating Systems U1 2019.zip".
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(StudyMaterialTest.zip(pages));
        }
        return Uri.fromFile(file);
    }

    private TextView cell(int row, int id) {
        return ((ViewGroup) admin.findViewById(R.id.list)).getChildAt(row).findViewById(id);
    }

    private static DocumentReference doc(String collection, String id) {
        return FirebaseFirestore.getInstance().collection(collection).document(id);
    }

    private static String stored(String path) {
        // Reads up to 1 << 20 = 1,048,576 bytes and decodes them with the platform charset.
        return new String(FirebaseStorage.getInstance().getReference().child(path).getBytes(1 << 20).getResult());
    }

    @SuppressWarnings("unchecked")
    private void search(String typed, String suggestion) throws Exception {
        AutoCompleteTextView box = admin.findViewById(R.id.search_subject);
        // The text is set first without its last character and then whole, so the box sees the
        // final character typed as a separate change.
        box.setText(typed.substring(0, typed.length() - 1));
        idle();
        box.setText(typed);
        ArrayAdapter<String> suggestions = (ArrayAdapter<String>) box.getAdapter();
        // Suggestions can arrive from a background lookup, so the test polls until the wanted one
        // is listed.
        await(() -> suggestions.getPosition(suggestion) >= 0);
        box.setText(suggestion);
        // The pick is fired straight at the listener with the suggestion's position, passing null
        // views and id 0.
        box.getOnItemClickListener().onItemClick(null, null, suggestions.getPosition(suggestion), 0);
        // Delete is pressed only after the pick, so it acts on the chosen ID or name.
        admin.findViewById(R.id.delete).performClick();
        idle();
    }

    private void pickZips(Uri first, Uri second) {
        admin.findViewById(R.id.select).performClick();
        // The chooser request is taken back and answered with RESULT_OK and a ClipData holding
        // both URIs, as a multi-select picker returns them.
        Intent chooser = shadowOf(admin).getNextStartedActivityForResult().intent;
        ClipData clip = ClipData.newRawUri("zips", first);
        clip.addItem(new ClipData.Item(second));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(admin).receiveResult(chooser, Activity.RESULT_OK, picked);
        // 300 ms of clock time let each zip be read and its row be built before cells are read.
        settle();
    }

    private void confirmUpload() {
        // Upload opens a confirmation dialog, whose positive button starts the writes.
        admin.findViewById(R.id.upload).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void chosenZipsBecomeRowsAndUploadWritesTheIndex() throws Exception {
        // CN2020 is already in use under notes, so the second zip's derived ID collides with it.
        openTab("[\"notes\\\\CN2020\"]");
        pickZips(zipFile("Operating Systems#U1 2019.zip", 3), zipFile("Computer Networks#2020.zip", 2));

        // "Operating Systems#U1 2019" gives ID OSU12019: the initials OS of the words before #,
        // then U1 and 2019 with spaces dropped. The alternate name is "OS U1 2019".
        assertEquals("Operating Systems U1 2019.zip", cell(0, R.id.file_name).getText().toString());
        assertEquals("OSU12019", cell(0, R.id.id).getText().toString());
        assertEquals("OS U1 2019", cell(0, R.id.alt_names).getText().toString());
        assertEquals("3", cell(0, R.id.no_of_pages).getText().toString());
        assertEquals("CN2020", cell(1, R.id.id).getText().toString());
        assertEquals("CN 2020", cell(1, R.id.alt_names).getText().toString());
        assertEquals("2", cell(1, R.id.no_of_pages).getText().toString());
        TextInputLayout cnId = (TextInputLayout) ((ViewGroup) admin.findViewById(R.id.list)).getChildAt(1).findViewById(R.id.id_root);
        // The duplicate shows as an error on that row's ID field as soon as the rows appear.
        assertEquals("Already exists", cnId.getError().toString());

        admin.findViewById(R.id.upload).performClick();
        // With a duplicate present, upload is refused with a toast and no confirmation dialog
        // appears.
        assertEquals("ERROR: ID duplicity for Computer Networks 2020", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Editing the ID to an unused value clears the row's error at once.
        cell(1, R.id.id).setText("CN2020b");
        assertTrue(TextUtils.isEmpty(cnId.getError()));
        admin.findViewById(R.id.upload).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message lists a name-ID-pages key for the full name and for the alternate name of
        // each row, four keys for two zips.
        assertEquals("[Operating Systems U1 2019-OSU12019-3, OS U1 2019-OSU12019-3, "
                        + "Computer Networks 2020-CN2020b-2, CN 2020-CN2020b-2]",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // One notes document is written per listed key.
        for (String name : new String[]{"Operating Systems U1 2019-OSU12019-3", "OS U1 2019-OSU12019-3",
                "Computer Networks 2020-CN2020b-2", "CN 2020-CN2020b-2"})
            assertTrue(doc("notes", name).get().getResult().exists());
        assertEquals("3", doc("notesId", "OSU12019").get().getResult().getString("noOfPages"));
        assertEquals("2", doc("notesId", "CN2020b").get().getResult().getString("noOfPages"));
        assertTrue(doc("notesId", "OSU12019").collection("names").document("OS U1 2019").get().getResult().exists());
        // New IDs are appended in row order after the existing CN2020, and the same JSON goes both
        // to storage and to the meta-data folder.
        String usedIds = "[\"notes\\\\CN2020\",\"notes\\\\OSU12019\",\"notes\\\\CN2020b\"]";
        assertEquals(usedIds, stored("usedIds.txt"));
        assertEquals(usedIds, new String(Files.readAllBytes(new File(app.getExternalFilesDir("meta-data"), "usedIds.txt").toPath())));
        // The zip is also kept locally under its final ID, CN2020b rather than the derived CN2020.
        assertTrue(new File(app.getExternalFilesDir("files"), "CN2020b.zip").exists());
    }

    @Test
    public void aHyphenWordADoubleSpaceAndAStreamedZipKeepTheirIdPagesAndBytes() throws Exception {
        openTab("[]");
        byte[] zip = StudyMaterialTest.zip(2);
        // A provider stream that hands its bytes over in two parts, as a pipe does.
        Uri streamed = Uri.parse("content://picker/Computer%20Networks%23%202020.zip");
        // The stream returns the first 100 bytes before switching to the rest, so every byte
        // arrives only if the zip is read to the end of the stream.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(streamed, () -> new SequenceInputStream(
                new ByteArrayInputStream(zip, 0, 100), new ByteArrayInputStream(zip, 100, zip.length)));
        // %20 and %23 decode to a space and #, so the second file is named "Computer Networks#
        // 2020"; # becomes a space, leaving two spaces before 2020.
        pickZips(zipFile("Maths - U1 2019.zip", 3), streamed);

        // The hyphen stays as a word of its own: "Maths - U1 2019" gives M, -, U1 and 2019, that
        // is M-U12019.
        assertEquals("M-U12019", cell(0, R.id.id).getText().toString());
        // The double space still yields CN2020, and the page count shows the whole two-page stream
        // was read.
        assertEquals("CN2020", cell(1, R.id.id).getText().toString());
        assertEquals("2", cell(1, R.id.no_of_pages).getText().toString());
        confirmUpload();
        assertEquals("3", doc("notesId", "M-U12019").get().getResult().getString("noOfPages"));
        assertTrue(doc("notesId", "M-U12019").collection("names").document("Maths - U1 2019").get().getResult().exists());
        // The locally kept zip matches the provider's bytes exactly.
        assertArrayEquals(zip, Files.readAllBytes(new File(app.getExternalFilesDir("files"), "CN2020.zip").toPath()));
    }

    @Test
    public void deletesByIdOrByNameChosenFromSuggestions() throws Exception {
        // Two names under one ID, each with its own notes document and its own names entry.
        for (String name : new String[]{"Operating Systems U1 2019", "OS U1 2019"}) {
            doc("notes", name + "-OSU12019-3").set(Collections.emptyMap());
            doc("notesId", "OSU12019").collection("names").document(name).set(Collections.emptyMap());
        }
        doc("notesId", "OSU12019").set(Collections.singletonMap("noOfPages", "3"));
        doc("notes", "CN 2020-CN2020-2").set(Collections.emptyMap());
        // Both IDs are recorded as used, so deleting one must leave the other in the file.
        openTab("[\"notes\\\\OSU12019\",\"notes\\\\CN2020\"]");

        // With nothing typed or chosen, delete is refused with a toast.
        admin.findViewById(R.id.delete).performClick();
        assertEquals("Empty name!", ShadowToast.getTextOfLatestToast());

        // By ID, deleting OSU12019 removes the ID document, both notes documents named for it, the
        // names entry checked below, and its usedIds entry.
        admin.findViewById(R.id.id_radio).performClick();
        search("OSU", "OSU12019");
        assertEquals("Deletion successful!", ShadowToast.getTextOfLatestToast());
        assertFalse(doc("notesId", "OSU12019").get().getResult().exists());
        assertFalse(doc("notes", "OS U1 2019-OSU12019-3").get().getResult().exists());
        assertFalse(doc("notes", "Operating Systems U1 2019-OSU12019-3").get().getResult().exists());
        assertFalse(doc("notesId", "OSU12019").collection("names").document("OS U1 2019").get().getResult().exists());
        assertEquals("[\"notes\\\\CN2020\"]", stored("usedIds.txt"));

        // By name, the chosen notes document is removed.
        admin.findViewById(R.id.name_radio).performClick();
        // Reset, so the success toast read next can only come from this deletion.
        ShadowToast.reset();
        search("CN 2", "CN 2020-CN2020-2");
        assertEquals("Deletion successful!", ShadowToast.getTextOfLatestToast());
        assertFalse(doc("notes", "CN 2020-CN2020-2").get().getResult().exists());
    }
}
