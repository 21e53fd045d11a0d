/*
 * Drives the five-column record tool (classID 5) inside MAMasterLibrary over the neartermgoals
 * table. A fresh MoodSentry is started before every test so the database and preferences exist
 * before the host opens. Each test opens the host through the shared MasterLibraryTest helpers,
 * then acts on the spinner, buttons, menu or editor. It checks both the shown text views and the
 * stored column, which is read back with direct SQL. Helpers that change the UI idle the main
 * looper so posted fragment swaps and dialogs have run before any assertion.
 */
package com.CalteLin.CalteLinLibrary;

import static com.CalteLin.CalteLinLibrary.MasterLibraryTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Spinner;

import com.CalteLin.MoodSentry.MoodSentry;
import com.CalteLin.MoodSentry.Taps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Issue #11: FiveWindowFragment, classID 5 of MAMasterLibrary, on five columns of neartermgoals. */
@RunWith(RobolectricTestRunner.class)
public class FiveWindowTest {

    private MoodSentry home;
    /**
     * Reassigned by open(), so a test that seeds rows or spinner preferences must do it before
     * calling open for the new host to read them.
     */
    private MAMasterLibrary host;

    @Before
    public void startApp() {
        // Setting up home first is what creates the database file and default preferences that the
        // library host reads on start.
        home = startHome();
    }

    private void open() {
        host = startLibrary(home, fiveWindowExtras(home));
    }

    private void pick(int index) {
        ((Spinner) host.findViewById(R.id.viewSpinner0)).setSelection(index);
        ShadowLooper.idleMainLooper();
    }

    private String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown yet; otherwise the newest alert's message, which may
        // be one left over from an earlier step in the same test.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private String ntg(String column, String title) {
        // The value of one column in the neartermgoals row with that title, or null when no row
        // has it.
        return stored(home, "neartermgoals", column, title);
    }

    @Test
    public void pickingARecordShowsItsFiveFields() {
        open();
        assertTrue(shown(host) instanceof FiveWindowFragment);
        Spinner spinner = (Spinner) host.findViewById(R.id.viewSpinner0);
        // Before a test adds rows, only the two built-in rows exist, so the spinner holds two
        // titles.
        assertEquals(2, spinner.getCount());
        // The fifth label comes from the extras: fiveWindowExtras puts labels4 as "Step " + (5 -
        // 1), giving "Step 4".
        assertEquals("Step 4", text(host, R.id.viewText4Description));

        // Index 1 is the second built-in row; its five columns fill viewCurrentText0 through
        // viewCurrentText4, with longtermgoal in the first field.
        pick(1);
        assertEquals("Example: run a 5K", text(host, R.id.viewCurrentText0));
        assertEquals("Buy good running shoes.", text(host, R.id.viewCurrentText1));
        assertEquals("Sign up for a race.", text(host, R.id.viewCurrentText4));
    }

    @Test
    public void editedFieldIsSavedInItsColumnByButtonOrDoubleTap() {
        // addRowLike copies the last row, so the new user row at index 2 carries that row's column
        // values; this is why field 3 shows the example's text.
        addRowLike(home, "neartermgoals", "My plan");
        // Saving spinner position 2 under the tool's spinnerid key makes the host open on the new
        // row.
        prefs(home).edit().putInt(FIVE_SPINNER_KEY, 2).commit();
        open();
        assertEquals("Find a beginner running plan.", text(host, R.id.viewCurrentText3));

        // The customize button for field 3 replaces the fragment with EditTextFragment. The
        // guidance there starts with the neartermgoalsmsgs0 string followed by the record title.
        host.findViewById(R.id.viewCustomizeText3).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(host) instanceof EditTextFragment);
        assertTrue(text(host, R.id.editTextGuidance).startsWith(home.getString(R.string.neartermgoalsmsgs0) + " My plan"));
        saveInEditor(host, "Run twice a week");
        assertTrue(shown(host) instanceof FiveWindowFragment);
        assertEquals("Run twice a week", text(host, R.id.viewCurrentText3));
        // Field index 3 maps to ntgoal3, the fourth of the five columns named in the extras.
        assertEquals("Run twice a week", ntg("ntgoal3", "My plan"));

        // A double tap on a shown field opens the same editor as its customize button.
        Taps.doubleTap(host.findViewById(R.id.viewCurrentText4));
        assertTrue(shown(host) instanceof EditTextFragment);
        saveInEditor(host, "Race in May");
        assertEquals("Race in May", text(host, R.id.viewCurrentText4));
        assertEquals("Race in May", ntg("ntgoal4", "My plan"));
    }

    @Test
    public void newRecordRunsTitleAndFieldEditorsThenRenameAndDelete() {
        open();
        // A new record takes six editor saves in a row: first the title, then one per column in
        // column order.
        host.findViewById(R.id.viewNewRecord).performClick();
        ShadowLooper.idleMainLooper();
        saveInEditor(host, "Trip");
        String[] fields = {"Pack", "Book", "Ask", "Plan", "Go"};
        for (String field : fields) {
            assertTrue(shown(host) instanceof EditTextFragment);
            saveInEditor(host, field);
        }
        assertTrue(shown(host) instanceof FiveWindowFragment);
        assertEquals("Trip", ((Spinner) host.findViewById(R.id.viewSpinner0)).getSelectedItem());
        assertEquals("Go", text(host, R.id.viewCurrentText4));
        // The first field is stored in longtermgoal and the last in ntgoal4, which confirms the
        // order of the editors.
        assertEquals("Pack", ntg("longtermgoal", "Trip"));
        assertEquals("Go", ntg("ntgoal4", "Trip"));

        // The rename editor opens pre-filled with the current title; the other columns stay with
        // the renamed row.
        menu(host, R.id.menu_edit_title);
        assertEquals("Trip", text(host, R.id.editTextText));
        saveInEditor(host, "Journey");
        assertEquals("Journey", ((Spinner) host.findViewById(R.id.viewSpinner0)).getSelectedItem());
        assertEquals("Go", ntg("ntgoal4", "Journey"));

        // After the delete, only the two built-in rows are left in the spinner.
        menu(host, R.id.menu_delete);
        assertNull(ntg("title", "Journey"));
        assertEquals(2, ((Spinner) host.findViewById(R.id.viewSpinner0)).getCount());
    }

    @Test
    public void overviewRowsAreProtectedAndTitlesUniqueAndLimited() {
        // On open the spinner shows row 0, a built-in row. Delete, rename and field edits are each
        // refused with their own notice, and the row count stays 2.
        open();
        menu(host, R.id.menu_delete);
        assertEquals(home.getString(R.string.oopsnotice0), alert());
        menu(host, R.id.menu_edit_title);
        assertEquals(home.getString(R.string.oopsnotice2), alert());
        host.findViewById(R.id.viewCustomizeText0).performClick();
        assertEquals(home.getString(R.string.oopsnotice3), alert());
        assertEquals(2, ((Spinner) host.findViewById(R.id.viewSpinner0)).getCount());

        // A title equal to a built-in one is refused with duptitle, and the host goes back to
        // FiveWindowFragment without adding a row.
        menu(host, R.id.menu_add);
        saveInEditor(host, "Example: run a 5K");
        assertEquals(home.getString(R.string.duptitle), alert());
        assertTrue(shown(host) instanceof FiveWindowFragment);

        // The row cap is e raised to the NUM_ITEMS_FACTOR value, truncated to int. With rows 0 and
        // 1 built in, adding i = 2 up to limit - 1 leaves exactly limit rows, so the next add is
        // refused.
        int limit = (int) Math.exp(Double.parseDouble(home.getString(R.string.NUM_ITEMS_FACTOR)));
        for (int i = 2; i < limit; i++) addRowLike(home, "neartermgoals", "Plan " + i);
        // Reopening makes a new host that counts the rows just added.
        open();
        menu(host, R.id.menu_add);
        assertEquals(home.getString(R.string.oopsnotice1), alert());
        assertTrue(shown(host) instanceof FiveWindowFragment);
    }

    @Test
    public void recordIsEmailedAndHintsShow() {
        open();
        pick(1);
        Intent mail = emailFromMenu(host);
        // The subject is the itemid string, " - ", then the selected title.
        assertEquals(home.getString(R.string.neartermgoalsitemid) + " - " + "Example: run a 5K",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // In the body, each label is followed on the next line by its stored value; the body text
        // is the failure message.
        assertTrue(body, body.contains("Step 4\n" + "Sign up for a race."));

        // The hints dialog's first row is the first entry of neartermgoalshints.
        assertEquals(home.getResources().getStringArray(R.array.neartermgoalshints)[0], hintsFromMenu(host));
    }
}
