/*
 * Drives the student's study material screen inside MainActivity. openStudyMaterial signs in,
 * starts the activity and taps the home tile. pick types a subject, waits for it among the
 * suggestions and taps it. The screen then downloads the subject's zip, saves its pages as files
 * and starts the page viewer with a page count and a title. History chips, the local cache
 * (emptied before each test), category choice, offline handling and a shutdown flag in shared
 * preferences are checked through what the screen shows and what it starts. zip, await and settle
 * are also used by the admin tab tests.
 */
package com.pelvobex.jueezy.studymaterial;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.pelvobex.jueezy.AppTestBase;
import com.pelvobex.jueezy.MainActivity;
import com.pelvobex.jueezy.MyApplication;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.StudyMaterialNotFoundActivity;
import com.pelvobex.jueezy.models.Subject;
import com.pelvobex.jueezy.pdfviewer.PDFViewingActivity;
import com.pelvobex.jueezy.utils.LocalDBHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The study material screen, opened from the home grid. */
public class StudyMaterialTest extends AppTestBase {

    private static final String EMAIL = "asha@example.com";
    private static final String SEM_FINAL = "Sem Final Previous Yr. Q. Papers";
    private MainActivity main;

    /** A zip as the file store holds it: pages "1.jpg" … "N.jpg". */
    static byte[] zip(int pages) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            for (int i = 1; i <= pages; i++) {
                zos.putNextEntry(new ZipEntry(i + ".jpg"));
                // Each page is a small 20x28 JPEG compressed straight into its zip entry at
                // quality 90.
                Bitmap.createBitmap(20, 28, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, zos);
                zos.closeEntry();
            }
        }
        return out.toByteArray();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times, idling the main looper and sleeping 10 ms each round, which gives
        // background work about 3 s of real time before the assertion fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void settle() {
        // Runs 300 ms of main-looper clock time, enough for the screen's delayed steps in these
        // tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Climbs from the given view to the nearest ancestor that has a click listener, since the
     * matched text may sit inside the clickable view.
     */
    static void click(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static void upload(String path, int pages) throws Exception {
        FirebaseStorage.getInstance().getReference().child(path).putBytes(zip(pages));
    }

    @Before
    public void emptyHistory() {
        // The local history and cache start empty, so chip counts and eviction begin from zero in
        // each test.
        LocalDBHelper.getInstance(app).deleteAll();
    }

    /** A signed-in student taps STUDY MATERIAL on the home grid. */
    private void openStudyMaterial() {
        saveStudentProfile(EMAIL);
        signIn(EMAIL);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The tile is found by its label, β included, and click climbs to its clickable parent.
        click(withText(main.getWindow().getDecorView(), "STUDY MATERIAL (β)"));
        settle();
    }

    private AutoCompleteTextView box() {
        return main.findViewById(R.id.search_subject);
    }

    private void type(String text) {
        // Focus is put on the box first, as when a user types into it.
        shadowOf(main).setCurrentFocus(box());
        box().setText(text);
        idle();
    }

    @SuppressWarnings("unchecked")
    private void pick(String name) throws Exception {
        type(name);
        ArrayAdapter<String> suggestions = (ArrayAdapter<String>) box().getAdapter();
        await(() -> suggestions.getPosition(name) >= 0);
        // Robolectric filters at once, so the box's clearing on a pick would shift the list under
        // the tap: the tap is made on the full list, as shown when the box is empty.
        click(main.findViewById(R.id.search_subject_clear));
        // The tap uses the position in the full list, found before clearing, and runs the same
        // listener a real pick would.
        box().getOnItemClickListener().onItemClick(null, null, suggestions.getPosition(name), 0);
        idle();
        Thread.sleep(2);
    }

    private void chooseCategory(int position) {
        ((Spinner) main.findViewById(R.id.cat_spinner)).setSelection(position);
        settle();
    }

    private View chip(String name) {
        View label = withText(main.findViewById(R.id.history), name);
        // A chip is the parent of its text label; null means no chip shows that subject.
        return label == null ? null : (View) label.getParent();
    }

    private Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    private File page(String folder, String file, int page) {
        // Pages are saved as folder/file_n.jpeg under the files dir; for example the third page of
        // eg1f in pyqs-fn is pyqs-fn/eg1f_3.jpeg.
        return new File(app.getFilesDir(), folder + "/" + file + "_" + page + ".jpeg");
    }

    @Test
    public void pickingASubjectDownloadsItsPagesAndOpensTheViewer() throws Exception {
        // Zips are fetched from pyqs-f, while the pages are saved under pyqs-fn.
        upload("pyqs-f/eg1f.zip", 5);
        openStudyMaterial();
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        assertEquals("Disclaimer", ((TextView) disclaimer.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The screen opens on the semester-final papers category.
        assertEquals(SEM_FINAL, ((Spinner) main.findViewById(R.id.cat_spinner)).getSelectedItem());

        pick("Engineering Graphics");

        Intent viewer = nextStarted();
        assertEquals(PDFViewingActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(5, viewer.getIntExtra("pages", 0));
        // The title is the category, " - ", then the subject.
        assertEquals(SEM_FINAL + " - Engineering Graphics", viewer.getStringExtra("name"));
        // The five decoded pages reach the viewer through the application object, not through the
        // intent.
        assertEquals(5, ((MyApplication) app).getPdfImages().size());
        for (int i = 1; i <= 5; i++) assertTrue(page("pyqs-fn", "eg1f", i).exists());
        assertEquals(View.VISIBLE, main.findViewById(R.id.history_root).getVisibility());
        assertTrue(chip("Engineering Graphics") != null);

        // The disclaimer pops up on the first visit only.
        openStudyMaterial();
        // Two visits, but only one dialog was shown in all.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void historyChipsOpenFromCacheFillTheBoxOrForgetTheSubject() throws Exception {
        upload("pyqs-f/eg1f.zip", 5);
        openStudyMaterial();
        pick("Engineering Graphics");
        nextStarted();
        // Removing the zip from storage proves that later opens come from the cache.
        FirebaseStorage.getInstance().getReference().child("pyqs-f/eg1f.zip").delete();

        // One tap opens the cached pages; nothing is downloaded.
        chip("Engineering Graphics").performClick();
        // The single tap is only acted on once this clock time passes; two taps inside it count as
        // a double tap.
        settle();
        assertEquals(PDFViewingActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A double tap only puts the name into the search box.
        chip("Engineering Graphics").performClick();
        chip("Engineering Graphics").performClick();
        settle();
        assertEquals("Engineering Graphics", box().getText().toString());
        assertNull(nextStarted());

        // A long press removes the chip and the pages, so the next pick downloads again.
        chip("Engineering Graphics").performLongClick();
        // With its only chip gone, the history row is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.history_root).getVisibility());
        assertFalse(page("pyqs-fn", "eg1f", 1).exists());
        pick("Engineering Graphics");
        // With the zip gone from storage and the cache cleared, the fresh download fails, so a
        // toast is shown and no viewer starts.
        assertEquals("Something went wrong!", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void theEleventhCachedSubjectEvictsTheOldestWithItsPages() throws Exception {
        openStudyMaterial();
        // Each pair is a spinner position and the string resource listing that category's subject
        // IDs, separated by semicolons.
        int[][] categories = {{4, R.string.pyqsf}, {0, R.string.notes}, {1, R.string.pyqs1}};
        String[] storeFolders = {"pyqs-f", "notes", "pyqs-1"};
        for (int c = 0; c < categories.length; c++) {
            chooseCategory(categories[c][0]);
            for (String id : app.getString(categories[c][1]).split(";")) {
                Subject subject = Subject.getObjectFromDocID(id);
                upload(storeFolders[c] + "/" + subject.getSubjectFileName() + ".zip", subject.getNoOfPages());
                pick(subject.getSubjectName());
                assertEquals(subject.getNoOfPages(), nextStarted().getIntExtra("pages", 0));
            }
        }
        // 4 + 4 + 3 subjects: the first one (em1f, 6 pages) went out with the eleventh.
        for (int i = 1; i <= 6; i++) assertFalse(page("pyqs-fn", "em1f", i).exists());
        // The later subjects keep their pages, checked here at their last page.
        assertTrue(page("pyqs-fn", "eg1f", 5).exists());
        assertTrue(page("notes-new", "em1", 12).exists());
        assertTrue(page("pyqs-1n", "pc1i1", 4).exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void searchLooksUpTheCategoryCollectionAndRefusesSlashAndOffline() throws Exception {
        FirebaseFirestore.getInstance().collection("pyqs-fn").document("Zoology-zo1f-2").set(Collections.emptyMap());
        FirebaseFirestore.getInstance().collection("notes-new").document("Zen Studies-zs1-2").set(Collections.emptyMap());
        FirebaseFirestore.getInstance().collection("pyqs-fn").document("Basic Electrical Engineering-bee1f-4").set(Collections.emptyMap());
        // Stored document IDs read name-ID-pages, so "Zoology-zo1f-2" offers Zoology with 2 pages.
        FirebaseFirestore.getInstance().collection("pyqs-fn").document("Engineering Zzz-ez1f-1").set(Collections.emptyMap());
        upload("pyqs-f/zo1f.zip", 2);
        upload("pyqs-f/bee1f.zip", 4);
        openStudyMaterial();

        // A bundled subject of this category starts with the text: no lookup is made.
        type("Engineering");
        // Engineering Zzz exists only in the remote collection, so its absence shows the lookup
        // was skipped.
        assertEquals(-1, ((ArrayAdapter<String>) box().getAdapter()).getPosition("Engineering Zzz"));

        // Zoology can come only from the lookup of the category's collection, since it is not
        // bundled.
        pick("Zoology");
        Intent viewer = nextStarted();
        assertEquals(SEM_FINAL + " - Zoology", viewer.getStringExtra("name"));
        assertEquals(2, viewer.getIntExtra("pages", 0));
        // A stored subject named as one of another category's bundled list is offered too.
        pick("Basic Electrical Engineering");
        // The page count, 4, is taken from the stored document, and its zip holds 4 pages.
        assertEquals(4, nextStarted().getIntExtra("pages", 0));
        // Zen Studies is stored only in notes-new, another category's collection, so it is not
        // offered here.
        type("Zen");
        assertEquals(-1, ((ArrayAdapter<String>) box().getAdapter()).getPosition("Zen Studies"));

        // A slash in the text is refused with a toast.
        type("CSE/1");
        assertEquals("Invalid search text!", ShadowToast.getTextOfLatestToast());

        click(main.findViewById(R.id.not_found));
        assertEquals(StudyMaterialNotFoundActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Offline, typing is refused, the box is cleared, and the not-found link shows the same
        // toast.
        goOffline();
        type("Eng");
        assertEquals("You are offline!", ShadowToast.getTextOfLatestToast());
        assertEquals("", box().getText().toString());
        ShadowToast.reset();
        click(main.findViewById(R.id.not_found));
        assertEquals("You are offline!", ShadowToast.getTextOfLatestToast());
        // Offline, a history tap is recorded but opens nothing, not even cached pages.
        chip("Zoology").performClick();
        settle();
        assertNull(nextStarted());
    }

    @Test
    public void aStoragePermissionErrorShutsTheScreenUntilTheConfigClearsIt() throws Exception {
        // Storage refuses this path, and the screen answers with a Temporarily Unavailable dialog.
        FirebaseStorage.denyForTests("pyqs-f/eg1f.zip");
        openStudyMaterial();
        pick("Engineering Graphics");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Temporarily Unavailable", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.shutdown).getVisibility());
        // The shutdown is persisted, so later visits start shut.
        assertTrue(app.getSharedPreferences("general", Context.MODE_PRIVATE).getBoolean("study-mat-shutdown", false));
        // No config document yet: the screen stays shut.
        openStudyMaterial();
        assertEquals(View.VISIBLE, main.findViewById(R.id.shutdown).getVisibility());

        // A config status of true keeps the screen shut.
        FirebaseFirestore.getInstance().collection("config").document("smShutdown").set(Collections.singletonMap("status", true));
        openStudyMaterial();
        assertEquals(View.VISIBLE, main.findViewById(R.id.shutdown).getVisibility());

        // A status of false reopens the screen and clears the stored flag.
        FirebaseFirestore.getInstance().collection("config").document("smShutdown").set(Collections.singletonMap("status", false));
        openStudyMaterial();
        assertEquals(View.GONE, main.findViewById(R.id.shutdown).getVisibility());
        assertFalse(app.getSharedPreferences("general", Context.MODE_PRIVATE).getBoolean("study-mat-shutdown", true));
    }
}
