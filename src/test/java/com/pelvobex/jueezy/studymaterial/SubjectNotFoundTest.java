/*
 * Runs StudyMaterialNotFoundActivity under Robolectric against Firestore data that each test
 * writes first. Course names in study-material-names-new become buttons, and a tapped course's
 * summary in study-material-summary-new fills the tick table. Data must be written before open(),
 * which saves a profile, builds the screen and idles.
 */
package com.pelvobex.jueezy.studymaterial;

import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.pelvobex.jueezy.AppTestBase;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.StudyMaterialNotFoundActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The subject-not-found screen, as the study material screen's button opens it. */
public class SubjectNotFoundTest extends AppTestBase {

    private static final String CSE = "B.Tech. CSE";

    /**
     * The profile is saved before the activity is built, and idle() lets the loads the screen
     * starts on creation finish before anything is asserted.
     */
    private StudyMaterialNotFoundActivity open() {
        saveStudentProfile("asha@example.com");
        StudyMaterialNotFoundActivity screen = Robolectric.buildActivity(StudyMaterialNotFoundActivity.class).setup().get();
        idle();
        return screen;
    }

    private static void course(String name) {
        FirebaseFirestore.getInstance().collection("study-material-names-new").document(name).set(Collections.singletonMap("n", 1));
    }

    /**
     * Row 0 of the table is the header, so data rows start at 1.
     */
    private static String cell(TableLayout table, int row, int id) {
        return ((TextView) table.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void aCourseButtonShowsItsTickTable() {
        course(CSE);
        course("BCA");
        // Each subject is name#14 digits: five for notes, five for assignment and four for pyqs,
        // with 1 shown as ✓ and 0 as ✗. Maths gives 11011, 00000 and 1101.
        FirebaseFirestore.getInstance().collection("study-material-summary-new").document(CSE)
                .set(Collections.singletonMap("summary", "Maths#11011000001101,Physics#00000111110000"));
        StudyMaterialNotFoundActivity screen = open();
        ViewGroup buttons = screen.findViewById(R.id.buttons_list);
        assertEquals(2, buttons.getChildCount());
        assertEquals(CSE, ((TextView) buttons.getChildAt(0)).getText().toString());
        assertEquals("BCA", ((TextView) buttons.getChildAt(1)).getText().toString());

        TableLayout table = screen.findViewById(R.id.table);
        for (int tap = 0; tap < 2; tap++) {
            buttons.getChildAt(0).performClick();
            idle();
            // The header row stays; a second tap replaces the rows instead of adding more.
            assertEquals(3, table.getChildCount());
        }
        assertEquals("Maths", cell(table, 1, R.id.subject));
        assertEquals("✓   ✓   ✗   ✓   ✓", cell(table, 1, R.id.notes));
        assertEquals("✗   ✗   ✗   ✗   ✗", cell(table, 1, R.id.assignment));
        // The pyqs cell has its own wider spacing, unlike the notes and assignment cells.
        assertEquals("       ✓       ✓       ✗          ✓", cell(table, 1, R.id.pyqs));
        assertEquals("Physics", cell(table, 2, R.id.subject));
        assertEquals("✗   ✗   ✗   ✗   ✗", cell(table, 2, R.id.notes));
        assertEquals("✓   ✓   ✓   ✓   ✓", cell(table, 2, R.id.assignment));
        assertEquals("       ✗       ✗       ✗          ✗", cell(table, 2, R.id.pyqs));
    }

    @Test
    public void anEmptyCourseListOrAMissingSummaryClosesTheScreen() {
        // With no course written the list is empty, so the screen toasts and finishes at once.
        StudyMaterialNotFoundActivity screen = open();
        assertEquals("Something went wrong!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        // Reset so the next toast check cannot pass on the toast left from the first open.
        ShadowToast.reset();
        course(CSE);
        // The course exists but has no summary document, so the failure shows only after its
        // button is tapped.
        screen = open();
        assertFalse(screen.isFinishing());
        ((ViewGroup) screen.findViewById(R.id.buttons_list)).getChildAt(0).performClick();
        idle();
        assertEquals("Something went wrong!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
