/*
 * Drives MoodSentry's thriving tools under Robolectric, from the home screen's launch row through
 * each tool's saving, email and hint menus. The helpers pair every click, spinner change or menu
 * pick with a run of the main looper, so that posted fragment transactions and dialogs are
 * finished before anything is asserted. Fragments are found by the frame that holds them, menus
 * are rebuilt from the activity for each pick, and results are read back from the app's own SQLite
 * file. Each test starts from a freshly built home activity, and shares nothing with the other
 * tests.
 */
package com.CalteLin.MoodSentry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.CalteLin.CalteLinLibrary.DailyGoalsFragment;
import com.CalteLin.CalteLinLibrary.EditTextFragment;
import com.CalteLin.CalteLinLibrary.ItemEditorFragment;
import com.CalteLin.CalteLinLibrary.ItemEditorFragment2;
import com.CalteLin.CalteLinLibrary.LongTermGoalsFragment;
import com.CalteLin.CalteLinLibrary.NearTermGoalsFragment;
import com.CalteLin.CalteLinLibrary.PrioritizationFragment;
import com.CalteLin.CalteLinLibrary.TimerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Issue #8: the thriving tools list, daily goals and prioritization (see ThrivingRecordsTest). */
@RunWith(RobolectricTestRunner.class)
public class ThrivingToolsTest {

    /**
     * The frame that holds the tools list: on one pane an opened tool or editor replaces the list
     * here, while on sw600dp-land the tool goes to tool_fragment_frame and the list stays.
     */
    static final int LIST = R.id.selection_fragment_frame;
    /** MoodSentry's home row 4, licensed, and the thriving tools it starts. */
    static ActivityController<MSListThrivingTools> startTools() {
        MoodSentry home = Robolectric.buildActivity(MoodSentry.class).setup().get();
        idle();
        // Set only after setup and idle, so the startup licence check, which the stub always
        // refuses, has already reported before the row is clicked.
        home.licensed = true;
        home.findViewById(R.id.mainLaunchThrivingTools).performClick();
        // Robolectric records the started intent without launching anything, so the next line
        // builds the tools activity itself from that same intent, extras included.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MSListThrivingTools.class.getName(), intent.getComponent().getClassName());
        ActivityController<MSListThrivingTools> tools =
                Robolectric.buildActivity(MSListThrivingTools.class, intent).setup();
        idle();
        return tools;
    }

    /** The thriving tools with the tool of the given list row open (one pane). */
    static MSListThrivingTools openTool(int rowId) {
        MSListThrivingTools tools = startTools().get();
        // Relies on the default one-pane layout, where the clicked tool replaces the list in LIST.
        click(tools, rowId);
        return tools;
    }

    static void idle() {
        // Runs everything queued on the main looper, such as fragment commits, dialog shows and
        // spinner callbacks, so callers see the finished state.
        ShadowLooper.idleMainLooper();
    }

    static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    static Fragment shown(Activity activity, int frameId) {
        // Gives whatever fragment currently sits in that frame, or null if the frame is empty.
        return activity.getFragmentManager().findFragmentById(frameId);
    }

    static String text(Activity activity, int viewId) {
        return ((EditText) activity.findViewById(viewId)).getText().toString();
    }

    /** Picks an item from the options menu that the activity and its fragments build. */
    static void menu(Activity activity, int itemId) {
        RoboMenu menu = new RoboMenu(activity);
        // The menu is built anew on every call, so it holds the items that the currently shown
        // fragments add; assertNotNull then fails at once if the item isn't offered in that state.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem item = menu.findItem(itemId);
        assertNotNull(item);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    static String[] hintsShown() {
        // Hints are read as the list rows of the most recent dialog, in adapter order, so they can
        // be compared with a string array.
        ListAdapter hints = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        String[] shown = new String[hints.getCount()];
        for (int i = 0; i < shown.length; i++) shown[i] = (String) hints.getItem(i);
        return shown;
    }

    static String latestMessage() {
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    /** Types into the open text editor and saves. */
    static void editorSave(Activity activity, String newText) {
        // Checks that an editor has replaced the tool in LIST before typing into it.
        assertTrue(shown(activity, LIST) instanceof EditTextFragment);
        ((EditText) activity.findViewById(R.id.editTextText)).setText(newText);
        click(activity, R.id.editTextSaveBtn);
    }

    /** Emails through the menu, with a mail app installed; returns the mail handed to it. */
    static Intent email(Activity activity) {
        MailApp.install();
        menu(activity, R.id.menu_email);
        // The email menu starts a chooser that wraps the real mail intent, so the inner intent is
        // unwrapped from EXTRA_INTENT for subject and body checks.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static SQLiteDatabase database(Context context) {
        // Opens the file the app writes, by name, read-write; each helper opens and closes its own
        // handle in finally, so no connection stays open while the app runs.
        return SQLiteDatabase.openDatabase(
                context.getDatabasePath("moodsentry.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    static String query(Context context, String sql, String... args) {
        SQLiteDatabase db = database(context);
        try {
            // Gives the first column of the first row; a query that matches no row throws
            // SQLiteDoneException.
            return DatabaseUtils.stringForQuery(db, sql, args);
        } finally {
            db.close();
        }
    }

    static void execute(Context context, String sql, Object... args) {
        SQLiteDatabase db = database(context);
        try {
            db.execSQL(sql, args);
        } finally {
            db.close();
        }
    }

    @Test
    public void listRowsOpenTheirToolsBackReturnsToListMenuShowsHints() {
        MSListThrivingTools tools = startTools().get();
        menu(tools, R.id.menu_hints_activity);
        // Checked before any tool opens, so these are the list's own hints, not a tool's.
        assertArrayEquals(tools.getResources().getStringArray(R.array.thriving_tools_list_hints), hintsShown());

        int[] rows = {R.id.listToolsLaunchDGs, R.id.listToolsLaunchEvntPrp, R.id.listToolsLaunchIdlSlf,
                R.id.listToolsLaunchLtgs, R.id.listToolsLaunchNtgs, R.id.listToolsLaunchPrio,
                R.id.listToolsLaunchTskTmr};
        // Paired with rows by index: rows[i] must open opened[i].
        Class<?>[] opened = {DailyGoalsFragment.class, ItemEditorFragment2.class,
                ItemEditorFragment.class, LongTermGoalsFragment.class, NearTermGoalsFragment.class,
                PrioritizationFragment.class, TimerFragment.class};
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(tools);
        for (int i = 0; i < rows.length; i++) {
            // Cleared before each row so that every tool opens with no ad time stored, whatever
            // the previous pass left.
            prefs.edit().remove("launch_ad_time").commit();
            click(tools, rows[i]);
            // Exact class equality, not instanceof, tells ItemEditorFragment and
            // ItemEditorFragment2 apart even if one extends the other.
            assertEquals(opened[i], shown(tools, LIST).getClass());
            // The ad time may be set while the tool is open, before Back closes it.
            prefs.edit().putLong("launch_ad_time", 0).commit();
            tools.onBackPressed();
            idle();
            assertTrue(shown(tools, LIST) instanceof ThrivingToolsFragment);
        }
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void twoPanesOpenTheToolLastUsed() {
        ActivityController<MSListThrivingTools> first = startTools();
        assertTrue(shown(first.get(), LIST) instanceof ThrivingToolsFragment);
        // On a first start with two panes, Daily Goals fills the tool pane without any click.
        assertTrue(shown(first.get(), R.id.tool_fragment_frame) instanceof DailyGoalsFragment);
        click(first.get(), R.id.listToolsLaunchPrio);
        assertTrue(shown(first.get(), LIST) instanceof ThrivingToolsFragment);
        assertTrue(shown(first.get(), R.id.tool_fragment_frame) instanceof PrioritizationFragment);
        // The first activity is driven through destroy, so the second start must find
        // Prioritization from what was stored, not from a live instance.
        first.pause().stop().destroy();

        MSListThrivingTools again = startTools().get();
        assertTrue(shown(again, R.id.tool_fragment_frame) instanceof PrioritizationFragment);
    }

    @Test
    public void dailyGoalsShowUnlockChangeSaveEmailHints() {
        MSListThrivingTools tools = openTool(R.id.listToolsLaunchDGs);
        int[] boxes = {R.id.dailyGoalsAcmpBx10, R.id.dailyGoalsAcmpBx20, R.id.dailyGoalsAcmpBx30,
                R.id.dailyGoalsDoThsBx0, R.id.dailyGoalsLrnMrBx0, R.id.dailyGoalsImprvBx0, R.id.dailyGoalsCmmBx0};
        for (int i = 0; i < boxes.length; i++) {
            // Boxes follow row order by _id, so OFFSET i pairs box i with row i; for example i = 3
            // reads the fourth row and compares it with dailyGoalsDoThsBx0.
            assertEquals(query(tools, "SELECT goaltext FROM dailygoals ORDER BY _id LIMIT 1 OFFSET " + i),
                    text(tools, boxes[i]));
        }
        EditText improve = tools.findViewById(R.id.dailyGoalsImprvBx0);
        // Goals are locked until a double tap makes the box editable.
        assertFalse(improve.isFocusableInTouchMode());
        Taps.doubleTap(improve);
        assertTrue(improve.isFocusableInTouchMode());

        improve.setText("Listen before I answer.");
        click(tools, R.id.dailyGoalssavegoals0);
        assertEquals("Listen before I answer.", query(tools, "SELECT goaltext FROM dailygoals WHERE title='Improve'"));
        // This goal was not edited, so it shows that saving leaves the other goals at their stored
        // text.
        assertEquals("Take a 20-minute walk outside.",
                query(tools, "SELECT goaltext FROM dailygoals WHERE title='Accomplish 2'"));

        Intent mail = email(tools);
        assertEquals(tools.getString(R.string.goalsname), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body holds each label followed by a newline and its goal.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(
                tools.getString(R.string.goalslabels4) + "\nListen before I answer."));

        menu(tools, R.id.menu_hints_fragment);
        assertArrayEquals(tools.getResources().getStringArray(R.array.tools_dg_hints), hintsShown());
    }

    @Test
    public void prioritizationSwitchCustomizeThroughEditorEmailHints() {
        MSListThrivingTools tools = openTool(R.id.listToolsLaunchPrio);
        assertEquals("Deadlines due today and urgent problems.", text(tools, R.id.prioImmTxt0));
        // Position 1 is the Home set, as the email subject later confirms.
        select(tools, R.id.viewPriospinner0, 1);
        assertEquals("Health, safety and bills due today.", text(tools, R.id.prioImmTxt0));
        assertEquals("Errands and chores due this week.", text(tools, R.id.prioHighTxt0));

        click(tools, R.id.prioCstmzHgh0);
        // Loading the example fills the editor with the set's current text for that priority.
        menu(tools, R.id.menu_load_ex);
        assertEquals("Errands and chores due this week.", text(tools, R.id.editTextText));
        editorSave(tools, "Call the plumber.");
        assertTrue(shown(tools, LIST) instanceof PrioritizationFragment);
        assertEquals("Call the plumber.", text(tools, R.id.prioHighTxt0));
        // Only the customised priority changes; Immediate keeps its Home default.
        assertEquals("Health, safety and bills due today.", text(tools, R.id.prioImmTxt0));
        // The edit is stored in customhome because Home was selected when the editor opened.
        assertEquals("Call the plumber.", query(tools, "SELECT customhome FROM prioritizations WHERE title='High'"));

        select(tools, R.id.viewPriospinner0, 0);
        // The other set's High is unaffected by the Home customisation.
        assertEquals("Tasks due this week that others depend on.", text(tools, R.id.prioHighTxt0));

        // Switched back so that the emailed subject names Home.
        select(tools, R.id.viewPriospinner0, 1);
        Intent mail = email(tools);
        assertEquals(tools.getString(R.string.priosname) + tools.getString(R.string.msg_separator0) + "Home",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Call the plumber."));

        menu(tools, R.id.menu_hints_fragment);
        assertArrayEquals(tools.getResources().getStringArray(R.array.tools_prio_hints), hintsShown());
    }

    @Test
    public void prioritizationEmptyCustomTextShowsTheDefaultAgain() {
        MSListThrivingTools tools = openTool(R.id.listToolsLaunchPrio);
        // No spinner change here, so position 0 is in use, and its edit lands in customwork.
        click(tools, R.id.prioCstmzLw0);
        editorSave(tools, "Sort old photos.");
        assertEquals("Sort old photos.", text(tools, R.id.prioLwTxt0));
        click(tools, R.id.prioCstmzLw0);
        assertEquals("Sort old photos.", text(tools, R.id.editTextText));
        editorSave(tools, "");
        // An empty custom text is stored as an empty string, and the view falls back to the
        // default text.
        assertEquals("Nice-to-have tasks for quiet times.", text(tools, R.id.prioLwTxt0));
        assertEquals("", query(tools, "SELECT customwork FROM prioritizations WHERE title='Low'"));
    }
}
