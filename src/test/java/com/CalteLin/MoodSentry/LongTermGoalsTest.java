/*
 * Drives the goal screen through the real activity, in Robolectric, the way a user would: tapping
 * views, clicking menu items, typing into the editor and picking dates. It then checks both the
 * widgets and the rows in the app's SQLite file. The static helpers all read whichever fragment
 * sits in the selection frame at that moment, so each one acts on the screen the previous step
 * left showing. Every helper that triggers UI work idles the main looper afterwards, so fragment
 * transactions and dialogs have settled before the next step runs. MilestoneTest reuses these
 * helpers.
 */
package com.CalteLin.MoodSentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.CalteLin.CalteLinLibrary.EditTextFragment;
import com.CalteLin.CalteLinLibrary.HintsDialogFragment;
import com.CalteLin.CalteLinLibrary.LongTermGoalsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Issue #9, the goal screen: Thriving tools row 3 shows LongTermGoalsFragment on `longtermgoals`. */
@RunWith(RobolectricTestRunner.class)
public class LongTermGoalsTest {

    // ---- helpers shared with MilestoneTest ----

    /** First start of the app (prefs, seeded database), then Thriving tools, row 3. */
    static MSListThrivingTools openGoals() {
        // Starting the launcher activity first does the first-run setup, so the goal table already
        // holds the seeded overview and example rows when the tools list opens.
        Robolectric.buildActivity(MoodSentry.class).setup();
        MSListThrivingTools tools = Robolectric.buildActivity(MSListThrivingTools.class).setup().get();
        tools.findViewById(R.id.listToolsLaunchLtgs).performClick();
        // The click only queues the fragment transaction; idling runs it, so shown() finds the
        // goal fragment afterwards.
        ShadowLooper.idleMainLooper();
        return tools;
    }

    static Fragment shown(MSListThrivingTools tools) {
        // Always reads the fragment currently in the frame, so after a replace it returns the new
        // screen, not the one a caller saw earlier.
        return tools.getFragmentManager().findFragmentById(R.id.selection_fragment_frame);
    }

    static String text(MSListThrivingTools tools, int id) {
        return ((TextView) shown(tools).getView().findViewById(id)).getText().toString();
    }

    static void click(MSListThrivingTools tools, int id) {
        shown(tools).getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void menu(MSListThrivingTools tools, int itemId) {
        shadowOf(tools).clickMenuItem(itemId);
        ShadowLooper.idleMainLooper();
    }

    /** Types into the shown EditTextFragment and saves. */
    static void save(MSListThrivingTools tools, String value) {
        Fragment editor = shown(tools);
        // Fails early if the step before did not open the text editor, for example when a refusal
        // alert appeared instead.
        assertTrue(editor instanceof EditTextFragment);
        ((EditText) editor.getView().findViewById(R.id.editTextText)).setText(value);
        editor.getView().findViewById(R.id.editTextSaveBtn).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Adds a goal (add button, title editor, then the description editor it opens). */
    static void addGoal(MSListThrivingTools tools, String title, String description) {
        click(tools, R.id.viewCreateNewRecord);
        save(tools, title);
        // The description editor is opened by the save of the title, so the two saves must come in
        // this order.
        save(tools, description);
    }

    /** Taps a date field and picks a date (month 1-12) in the DatePickerDialog. */
    static void pickDate(MSListThrivingTools tools, int fieldId, int year, int month, int day) {
        click(tools, fieldId);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker takes a zero-based month, so the one-based month is lowered by one;
        // pickDate(..., 2031, 3, 5) calls updateDate(2031, 2, 5), and the app then shows and
        // stores "2031/3/5" with no zero padding.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void selectGoal(MSListThrivingTools tools, int index) {
        Spinner spinner = shown(tools).getView().findViewById(R.id.viewSpinner0);
        // Index 0 of the spinner is the overview row and index 1 is the seeded example goal; added
        // goals follow after them.
        spinner.setSelection(index);
        ShadowLooper.idleMainLooper();
    }

    /** One cell of the app's database, the goal found by title. */
    static String cell(String column, String title) {
        // Each call opens the file read-only and closes it again, so it reads what the app has
        // committed by then.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("moodsentry.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The column name is joined into the SQL text, while the title is bound as a parameter; a
        // title that matches no row yields "(no row)", which the delete checks rely on.
        try (Cursor c = db.rawQuery("SELECT " + column + " FROM longtermgoals WHERE title=?",
                new String[]{title})) {
            return c.moveToFirst() ? c.getString(0) : "(no row)";
        } finally {
            db.close();
        }
    }

    /** The message of the alert shown since the last call, or null. */
    static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Resetting means the next call returns null unless a new alert has appeared, so several
        // refusals checked in a row each see only their own alert.
        ShadowAlertDialog.reset();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    // ---- one test a job ----

    /** Job 1: picking a goal shows its dates, description and five milestone names. */
    @Test
    public void pickGoalShowsItsDatesDescriptionAndMilestones() {
        MSListThrivingTools tools = openGoals();
        assertTrue(shown(tools) instanceof LongTermGoalsFragment);

        // Selects the seeded example goal, whose dates and milestone names come from the first-run
        // seed.
        selectGoal(tools, 1);

        assertEquals("2024/1/8", text(tools, R.id.viewDate1));
        assertEquals("2024/6/30", text(tools, R.id.viewDate2));
        assertEquals("Get fit enough to run a 5K race without stopping.",
                text(tools, R.id.viewCurrentText0));
        assertEquals("Walk daily", text(tools, R.id.longTermGoalsMS1Name));
        assertEquals("Race day", text(tools, R.id.longTermGoalsMS5Name));
        assertEquals("Start date:", text(tools, R.id.viewDateLbl1));
        View row = shown(tools).getView().findViewById(R.id.longTermGoalsItem3);
        assertTrue(row.getBackground() instanceof BitmapDrawable);
    }

    /** Job 2: add, describe, rename and delete a goal. */
    @Test
    public void addDescribeRenameAndDeleteGoal() {
        MSListThrivingTools tools = openGoals();

        // A new goal starts with default milestone names such as "Milestone 1" and shows its
        // description straight after saving.
        addGoal(tools, "Learn piano", "Play one song by summer.");
        assertEquals("Play one song by summer.", cell("ltgtext", "Learn piano"));
        assertEquals("Milestone 1", cell("ms1title", "Learn piano"));
        assertEquals("Play one song by summer.", text(tools, R.id.viewCurrentText0));

        click(tools, R.id.viewCustomize);
        save(tools, "Play two songs.");
        assertEquals("Play two songs.", cell("ltgtext", "Learn piano"));

        // Renaming keeps the row's description, and the spinner then selects the row under its new
        // title.
        menu(tools, R.id.menu_edit_title);
        save(tools, "Learn guitar");
        assertEquals("Play two songs.", cell("ltgtext", "Learn guitar"));
        assertEquals("Learn guitar",
                ((Spinner) shown(tools).getView().findViewById(R.id.viewSpinner0)).getSelectedItem());

        // After the delete, the selection falls back to the example goal at index 1.
        menu(tools, R.id.menu_delete);
        assertEquals("(no row)", cell("title", "Learn guitar"));
        assertEquals("Example: run a 5K",
                ((Spinner) shown(tools).getView().findViewById(R.id.viewSpinner0)).getSelectedItem());
    }

    /** Job 3: a tap on a date opens the picker; the date picked is stored and shown. */
    @Test
    public void startAndEndDatesComeFromThePicker() {
        MSListThrivingTools tools = openGoals();
        addGoal(tools, "Learn piano", "Play one song.");

        pickDate(tools, R.id.viewDate1, 2031, 3, 5);
        pickDate(tools, R.id.viewDate2, 2032, 12, 24);

        assertEquals("2031/3/5", text(tools, R.id.viewDate1));
        assertEquals("2032/12/24", text(tools, R.id.viewDate2));
        // The stored text uses the same unpadded year/month/day form as the label.
        assertEquals("2031/3/5", cell("ltgstart", "Learn piano"));
        assertEquals("2032/12/24", cell("ltgend", "Learn piano"));
    }

    /** Job 7 (goal screen): hints and email. */
    @Test
    public void hintsAndEmailOnTheGoalScreen() {
        MailApp.install();
        MSListThrivingTools tools = openGoals();
        selectGoal(tools, 1);

        // The hints dialog is found by the tag the goal screen adds it with.
        menu(tools, R.id.menu_hints_fragment);
        assertTrue(tools.getFragmentManager().findFragmentByTag("fragment_ma_one_window")
                instanceof HintsDialogFragment);

        menu(tools, R.id.menu_email);
        // The email goes out wrapped in a chooser, so the actual send intent is the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(tools).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject is the screen name followed by the selected goal's title, and the body
        // carries the labelled dates and the milestone names.
        assertEquals("Long-term goals - Example: run a 5K", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Start date: 2024/1/8") && body.contains("Race day"));
    }

    // ---- rules the jobs rest on ----

    /** The overview and example rows can't be renamed, deleted, re-described or re-dated. */
    @Test
    public void overviewAndExampleRowsAreProtected() {
        MSListThrivingTools tools = openGoals();
        selectGoal(tools, 1);

        // Each refusal is an alert whose message is one of the oops strings; latestMessage clears
        // it, so the next check starts empty.
        menu(tools, R.id.menu_delete);
        assertEquals(tools.getString(R.string.oopsnotice0), latestMessage());
        menu(tools, R.id.menu_edit_title);
        assertEquals(tools.getString(R.string.oopsnotice2), latestMessage());
        click(tools, R.id.viewDate1);
        assertEquals(tools.getString(R.string.oopsnotice3), latestMessage());
        click(tools, R.id.viewCustomize);
        assertEquals(tools.getString(R.string.oopsnotice3), latestMessage());

        // No editor or picker opened, and the example row's start date still holds its seeded
        // value.
        assertTrue(shown(tools) instanceof LongTermGoalsFragment);
        assertEquals("2024/1/8", cell("ltgstart", "Example: run a 5K"));
    }

    /** A new goal or a rename that repeats a title is refused. */
    @Test
    public void duplicateTitlesAreRefused() {
        MSListThrivingTools tools = openGoals();
        addGoal(tools, "Learn piano", "Play one song.");
        addGoal(tools, "Learn guitar", "Play one chord.");

        menu(tools, R.id.menu_edit_title);
        // Renaming "Learn guitar" to the title of the other goal is refused, and its description
        // stays on the unrenamed row.
        save(tools, "Learn piano");
        assertEquals(tools.getString(R.string.duptitle), latestMessage());
        assertEquals("Play one chord.", cell("ltgtext", "Learn guitar"));

        click(tools, R.id.viewCreateNewRecord);
        // A new title equal to the seeded overview row's title is refused as well, and no
        // description editor opens; the goal screen stays shown.
        save(tools, "Overview");
        assertEquals(tools.getString(R.string.duptitle), latestMessage());
        assertTrue(shown(tools) instanceof LongTermGoalsFragment);
    }

    /** No more goals than e^NUM_ITEMS_FACTOR_5 (11), overview and example included. */
    @Test
    public void goalCountIsCapped() {
        MSListThrivingTools tools = openGoals();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("moodsentry.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Two seeded rows plus the nine inserted here ("Goal 3" to "Goal 11") make eleven rows.
        for (int goal = 3; goal <= 11; goal++) {
            db.execSQL("INSERT INTO longtermgoals (title) VALUES (?)", new Object[]{"Goal " + goal});
        }
        db.close();
        // Leaving and reopening the screen rebuilds it after the direct inserts, so its goal list
        // includes them before the add button is tried.
        tools.onBackPressed();
        ShadowLooper.idleMainLooper();
        tools.findViewById(R.id.listToolsLaunchLtgs).performClick();
        ShadowLooper.idleMainLooper();

        click(tools, R.id.viewCreateNewRecord);
        assertEquals(tools.getString(R.string.oopsnotice4), latestMessage());
        assertTrue(shown(tools) instanceof LongTermGoalsFragment);
    }

    /** With no email app, email only says so. */
    @Test
    public void emailWithoutAnEmailAppOnlyWarns() {
        MSListThrivingTools tools = openGoals();
        // No MailApp.install here, so no activity answers the send intent and the app shows a
        // toast instead of a chooser.
        menu(tools, R.id.menu_email);
        assertEquals(tools.getString(R.string.msg_noemail), ShadowToast.getTextOfLatestToast());
    }
}
