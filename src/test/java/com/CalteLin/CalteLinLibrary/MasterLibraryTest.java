/*
 * Starts MAMasterLibrary from a live MoodSentry for every library tool id and checks that it shows
 * the right fragment, takes an edit and stores it. Other tests cover milestones on a caller's own
 * table, reminder backup and restore, the contact fragment's email actions, and MAPreferences. The
 * package-level static helpers are shared with FiveWindowTest: they launch the host through the
 * app's own startActivity intent, seed and read the moodsentry.sqlite database with direct SQL,
 * drive the editor and menu, and unwrap chooser emails. A table of Tool entries pairs each classID
 * with its extras, its fragment type and one edit or picker. runTool works through each entry in
 * the order show, edit, pick, then the milestone jump for id 7.
 */
package com.CalteLin.CalteLinLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.CalteLin.MoodSentry.MailApp;
import com.CalteLin.MoodSentry.Taps;
import com.CalteLin.MoodSentry.MoodSentry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Issue #10: MAMasterLibrary hosts the library fragment its caller names; ContactUsFragment2; MAPreferences. */
@RunWith(RobolectricTestRunner.class)
public class MasterLibraryTest {

    /**
     * Passed as spinnerid by fiveWindowExtras; tests write a position under this key before
     * opening to choose the starting row.
     */
    static final String FIVE_SPINNER_KEY = "fiveWindowSpinnerpos";

    // ---- Helpers, shared with FiveWindowTest ----

    /** The app that calls the library: it sets the database preferences and seeds the database. */
    static MoodSentry startHome() {
        MoodSentry home = Robolectric.buildActivity(MoodSentry.class).setup().get();
        // Idling lets work MoodSentry posts during startup finish before the library reads the
        // database or preferences.
        ShadowLooper.idleMainLooper();
        return home;
    }

    /** Starts MAMasterLibrary from the app with the given extras, as the README's example does. */
    static MAMasterLibrary startLibrary(MoodSentry home, Bundle extras) {
        Intent intent = new Intent(home, MAMasterLibrary.class);
        intent.putExtras(extras);
        // Starting through home records the intent on its shadow, so the host is built from
        // exactly the intent the app sent.
        home.startActivity(intent);
        MAMasterLibrary host = Robolectric.buildActivity(MAMasterLibrary.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return host;
    }

    /** The README's classID 5 example: five text columns of neartermgoals. */
    static Bundle fiveWindowExtras(Context c) {
        Bundle b = new Bundle();
        b.putInt("classID", 5);
        b.putString("itemid", "Near-term goals");
        b.putString("spinnerid", FIVE_SPINNER_KEY);
        b.putString("tablename", "neartermgoals");
        b.putString("titlename", "title");
        b.putInt("newitems", 6);
        b.putStringArray("hintsarray", c.getResources().getStringArray(R.array.neartermgoalshints));
        String[] columns = {"longtermgoal", "ntgoal1", "ntgoal2", "ntgoal3", "ntgoal4"};
        for (int n = 1; n <= 5; n++) {
            b.putString("col" + n + "name", columns[n - 1]);
            // Labels run "Long-term goal", then "Step 1" to "Step 4" for labels1 to labels4.
            b.putString("labels" + (n - 1), n == 1 ? "Long-term goal" : "Step " + (n - 1));
            // Every column gets the same three guidance pieces.
            b.putString("col" + n + "guide0", "Write a near-term goal for");
            b.putString("col" + n + "guide1", "(up to");
            b.putString("col" + n + "guide2", "characters).");
        }
        return b;
    }

    static SharedPreferences prefs(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    private static SQLiteDatabase db(Context c) {
        return SQLiteDatabase.openDatabase(c.getDatabasePath("moodsentry.sqlite").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
    }

    /** Adds a user row: a copy of the table's last row under a new title. */
    static void addRowLike(Context c, String table, String title) {
        SQLiteDatabase db = db(c);
        try {
            StringBuilder cols = new StringBuilder();
            Cursor info = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (info.moveToNext()) {
                String name = info.getString(1);
                if (!name.equals("_id") && !name.equals("title")) cols.append(", ").append(name);
            }
            info.close();
            // On an empty table the SELECT yields no row, so nothing is inserted.
            db.execSQL("INSERT INTO " + table + " (title" + cols + ") SELECT ?" + cols + " FROM " + table
                    + " ORDER BY _id DESC LIMIT 1", new Object[]{title});
        } finally {
            // The connection is closed even when the SQL throws.
            db.close();
        }
    }

    static String stored(Context c, String table, String column, String title) {
        SQLiteDatabase db = db(c);
        try {
            // Only the first row with that title is read; null means no such row.
            Cursor q = db.rawQuery("SELECT " + column + " FROM " + table + " WHERE title=?", new String[]{title});
            String value = q.moveToFirst() ? q.getString(0) : null;
            q.close();
            return value;
        } finally {
            db.close();
        }
    }

    private static String storedAt(Context c, String table, String column, int row) {
        SQLiteDatabase db = db(c);
        try {
            // Rows count from 0 in _id order. stringForQuery throws SQLiteDoneException when the
            // offset passes the last row.
            return DatabaseUtils.stringForQuery(db,
                    "SELECT " + column + " FROM " + table + " ORDER BY _id LIMIT 1 OFFSET " + row, null);
        } finally {
            db.close();
        }
    }

    static Fragment shown(Activity a) {
        return a.getFragmentManager().findFragmentById(R.id.tool_fragment_frame);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void saveInEditor(Activity a, String s) {
        ((EditText) a.findViewById(R.id.editTextText)).setText(s);
        a.findViewById(R.id.editTextSaveBtn).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }

    private static Intent sentMail(Activity a) {
        // Takes the next recorded started activity, which must be a chooser, and returns the email
        // intent wrapped in it.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** With a mail app installed, the menu's Email item: the mail intent inside the chooser. */
    static Intent emailFromMenu(Activity a) {
        MailApp.install();
        menu(a, R.id.menu_email);
        return sentMail(a);
    }

    /** The menu's Hints item: the first hint shown. */
    static String hintsFromMenu(Activity a) {
        menu(a, R.id.menu_hints_fragment);
        // The newest alert is the hints list; its first item is returned.
        AlertDialog hints = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hints.isShowing());
        return (String) hints.getListView().getAdapter().getItem(0);
    }

    // ---- Each classID with the arguments the app gives its fragment ----

    private static void put(Bundle b, Context c, String key, String name) {
        // Names with no string resource give id 0 and are skipped, so one helper serves tools
        // whose string sets differ.
        int id = c.getResources().getIdentifier(name, "string", c.getPackageName());
        if (id != 0) b.putString(key, c.getString(id));
    }

    /** The keys the app's tool lists put, from the strings named after the tool (prefix + key). */
    private static Bundle toolExtras(Context c, int classID, String prefix) {
        // Each key is filled from a string named prefix plus a suffix. For prefix "rems", itemid
        // comes from "remsitemid" and startname from "remsstartdate". col2guide0 to col2guide2
        // come from remsmsgs3 to remsmsgs5, by 3 * (2 - 1) + k.
        Bundle b = new Bundle();
        b.putInt("classID", classID);
        for (String key : new String[]{"itemid", "spinnerid", "tablename", "titlename", "buttonname",
                "ltgname", "colrootname"}) {
            put(b, c, key, prefix + key);
        }
        put(b, c, "startname", prefix + "startdate");
        put(b, c, "endname", prefix + "enddate");
        put(b, c, "imagename", prefix + "image1");
        // When prefix + "titleroot" exists, it replaces the titlename value put from prefix +
        // "titlename" above.
        put(b, c, "titlename", prefix + "titleroot");
        put(b, c, "colallroot", prefix + "columnallroot");
        for (int n = 1; n <= 5; n++) {
            put(b, c, "col" + n + "name", prefix + "column" + n);
            put(b, c, "col" + n + "root", prefix + "column" + n + "root");
            put(b, c, "col" + n + "hrname", prefix + "columnhr" + n);
            put(b, c, "col" + n + "minname", prefix + "columnmin" + n);
            put(b, c, "ms" + n + "name", prefix + "msbtn" + n);
            for (int k = 0; k < 3; k++) put(b, c, "col" + n + "guide" + k, prefix + "msgs" + (3 * (n - 1) + k));
            put(b, c, "labels" + (n - 1), prefix + "labels" + (n - 1));
        }
        // The hints array is optional and added only when the resource exists.
        int hints = c.getResources().getIdentifier(prefix + "hints", "array", c.getPackageName());
        if (hints != 0) b.putStringArray("hintsarray", c.getResources().getStringArray(hints));
        return b;
    }

    /** A classID, its extras, and one edit: a button, the field showing it, where it is stored. */
    private static class Tool {
        final int classID;
        final Bundle extras;
        Class<? extends Fragment> type;
        /**
         * A button of 0 means the tool has no edit step, and a picker of 0 means no picker step.
         */
        int button, field, save;
        String table, column, pickColumn;
        /**
         * row is the _id-ordered index that storedAt reads; the test also writes it as the tool's
         * spinner position.
         */
        int row, picker;
        boolean pickByDoubleTap;

        Tool(int classID, Bundle extras, Class<? extends Fragment> type) {
            this.classID = classID;
            this.extras = extras;
            this.type = type;
        }

        /** save == 0: the button opens the text editor; otherwise the field is typed in and save clicked. */
        Tool edit(int button, int field, int save, String table, String column, int row) {
            this.button = button; this.field = field; this.save = save;
            this.table = table; this.column = column; this.row = row;
            return this;
        }

        /** A date or time picker opened from the view, stored in the column. */
        Tool pick(int picker, boolean byDoubleTap, String column) {
            this.picker = picker; this.pickByDoubleTap = byDoubleTap; this.pickColumn = column;
            return this;
        }
    }

    private static Bundle classOnly(int classID) {
        Bundle b = new Bundle();
        b.putInt("classID", classID);
        return b;
    }

    private static Tool[] tools(Context c) {
        // The editor tool gets its text, guidance and limits straight from the caller; runTool
        // checks the text and guidance.
        Bundle editor = classOnly(4);
        editor.putString("edittext", "Caller's text");
        editor.putStringArray("editdefarray", new String[]{"Caller's text"});
        editor.putStringArray("editcustarray", new String[]{"Caller's text"});
        editor.putInt("exmplindex", -1);
        editor.putString("editguidance", "Caller's guidance");
        editor.putInt("inputlimit", 100);
        editor.putInt("editviewlines", 3);

        Bundle milestone = toolExtras(c, 8, "ltgmilestones");
        // Milestone 0 of the user row "Mine", editable. tablename replaces whatever toolExtras
        // found.
        milestone.putString("recordid", "Mine");
        milestone.putInt("milestone", 0);
        milestone.putBoolean("ok2edit", true);
        milestone.putString("tablename", "longtermgoals");

        Bundle reminders = toolExtras(c, 13, "rems");
        // Reminder 1 matches the row 1 that the reminders Tool entry edits.
        reminders.putInt("remindernum", 1);
        reminders.putBoolean("enablemsmain", false);
        reminders.putInt("numViews", 1);

        Bundle exps = toolExtras(c, 16, "exps");
        // itemid is replaced from expsname. Columns 1 and 2 take their default, custom and
        // guidance strings from the mani and miti names.
        put(exps, c, "itemid", "expsname");
        for (String[] col : new String[][]{{"1", "mani"}, {"2", "miti"}}) {
            put(exps, c, "col" + col[0] + "default", "exps" + col[1] + "default");
            put(exps, c, "col" + col[0] + "custom", "exps" + col[1] + "custom");
            for (int k = 0; k < 3; k++) put(exps, c, "col" + col[0] + "guide" + k, "exps" + col[1] + "msgs" + k);
        }
        // The experience hints come from MoodSentry's own R class.
        exps.putStringArray("hintsarray", c.getResources().getStringArray(com.CalteLin.MoodSentry.R.array.myexp_hints));
        exps.putInt("numViews", 1);

        Bundle eventPrep = toolExtras(c, 14, "eventprep");
        // Only the event-prep extras carry a newitems value, here 3.
        eventPrep.putInt("newitems", 3);

        // Tables edited at row 2 get the "Mine" row that the test adds after their two built-in
        // rows; the others use seeded rows 0 or 1.
        return new Tool[]{
                new Tool(1, classOnly(1), ContactUsFragment.class),
                new Tool(2, classOnly(2), ContactUsFragment2.class),
                new Tool(3, classOnly(3), DailyGoalsFragment.class).edit(R.id.dailyGoalseditgoals0,
                        R.id.dailyGoalsAcmpBx10, R.id.dailyGoalssavegoals0, "dailygoals", "goaltext", 0),
                new Tool(4, editor, EditTextFragment.class),
                new Tool(5, fiveWindowExtras(c), FiveWindowFragment.class).edit(R.id.viewCustomizeText0,
                        R.id.viewCurrentText0, 0, "neartermgoals", "longtermgoal", 2),
                new Tool(6, toolExtras(c, 6, "longtermgoals"), LongTermGoalsFragment.class).edit(
                        R.id.viewCustomize, R.id.viewCurrentText0, 0, "longtermgoals", "ltgtext", 2),
                new Tool(7, toolExtras(c, 7, "longtermgoals"), LongTermGoalsImageFragment.class).edit(
                        R.id.viewCustomize, R.id.viewCurrentText0, 0, "longtermgoals", "ltgtext", 2)
                        .pick(R.id.viewDate1, true, "ltgstart"),
                new Tool(8, milestone, MilestoneFragment.class).edit(R.id.viewCustomizeText1,
                        R.id.viewCurrentText1, 0, "longtermgoals", "ms1text", 2)
                        .pick(R.id.viewDate1, false, "ms1date"),
                new Tool(9, toolExtras(c, 9, "neartermgoals"), NearTermGoalsFragment.class).edit(
                        R.id.viewEditRecord, R.id.nearTermGoalsItem01, R.id.viewSaveRecord, "neartermgoals", "ntgoal1", 2),
                new Tool(10, toolExtras(c, 10, "idealself"), ItemEditorFragment.class).edit(
                        R.id.viewCustomize, R.id.viewCurrentText0, 0, "idealself", "idealselftext", 2),
                new Tool(11, toolExtras(c, 11, "longtermgoals"), RecordImageFragment.class).edit(
                        R.id.viewCustomize, R.id.viewCurrentText0, 0, "longtermgoals", "ltgtext", 2),
                new Tool(12, classOnly(12), PrioritizationFragment.class).edit(
                        R.id.prioCstmzImm0, R.id.prioImmTxt0, 0, "prioritizations", "customwork", 0),
                new Tool(13, reminders, RemindersFragment.class).edit(
                        R.id.remsRemCustBtn, R.id.remsReminderTxt, 0, "reminders", "customtext", 1)
                        .pick(R.id.remsLaunchTime, false, "launchhr"),
                new Tool(14, eventPrep, ItemEditorFragment2.class).edit(
                        R.id.viewCustomizeText1, R.id.viewCurrentText1, 0, "eventprep", "pastexptext", 2),
                new Tool(15, toolExtras(c, 15, "barriersbreakthroughs"), EditorFragment.class).edit(
                        R.id.viewCustomizeText1, R.id.viewCurrentText1, 0, "barriersbreakthroughs", "barriertext", 2),
                new Tool(16, exps, TwoWindowFragment.class).edit(
                        R.id.myExpsCustManiBtn, R.id.myExpsManiText, 0, "experiences", "manicustom", 0),
                new Tool(17, toolExtras(c, 17, "tasktimer"), TimerFragment.class).edit(
                        R.id.viewCustomizeText1, R.id.viewCurrentText1, 0, "tasktimer", "plannedtext", 2)
                        .pick(R.id.viewTime1, false, "planhour"),
        };
    }

    /** Shows the tool, makes its edit (and picks a date or time), and checks what is shown and stored. */
    private static void runTool(MoodSentry home, Tool tool) {
        MAMasterLibrary host = startLibrary(home, tool.extras);
        // On failure the message shows the fragment actually in the frame.
        assertTrue(String.valueOf(shown(host)), tool.type.isInstance(shown(host)));
        assertTrue(shown(host).getView() != null);
        String edited = "Edit " + tool.classID;
        // The editor tool returns to a ClassIdFragment after its save.
        if (tool.classID == 4) {
            assertEquals("Caller's text", text(host, R.id.editTextText));
            assertEquals("Caller's guidance", text(host, R.id.editTextGuidance));
            saveInEditor(host, edited);
            assertTrue(shown(host) instanceof ClassIdFragment);
        }
        if (tool.button != 0) {
            host.findViewById(tool.button).performClick();
            ShadowLooper.idleMainLooper();
            // A save of 0 means the button opens EditTextFragment. Otherwise the field is typed in
            // directly and the tool's own save button is clicked, as for classIDs 3 and 9.
            if (tool.save == 0) {
                assertTrue(String.valueOf(shown(host)), shown(host) instanceof EditTextFragment);
                saveInEditor(host, edited);
                assertTrue(tool.type.isInstance(shown(host)));
            } else {
                ((EditText) host.findViewById(tool.field)).setText(edited);
                host.findViewById(tool.save).performClick();
                ShadowLooper.idleMainLooper();
            }
            // The shown and stored values must both be "Edit " plus the id, for example "Edit 6"
            // in ltgtext at row 2.
            assertEquals(edited, text(host, tool.field));
            assertEquals(edited, storedAt(home, tool.table, tool.column, tool.row));
        }
        if (tool.picker != 0) {
            // Keeping the previous dialog lets the check below tell that a new picker opened.
            Dialog before = ShadowDialog.getLatestDialog();
            View picker = host.findViewById(tool.picker);
            if (tool.pickByDoubleTap) Taps.doubleTap(picker); else picker.performClick();
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue("no picker opened", dialog != before && dialog.isShowing());
            // Month index 0 with day 15 is stored as "2031/1/15" with a one-based month. A time of
            // 7:45 stores only the hour, "7", in the hour column.
            if (dialog instanceof DatePickerDialog) ((DatePickerDialog) dialog).updateDate(2031, 0, 15);
            else ((TimePickerDialog) dialog).updateTime(7, 45);
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            String expected = dialog instanceof DatePickerDialog ? "2031/1/15" : "7";
            assertEquals(expected, storedAt(home, tool.table, tool.pickColumn, tool.row));
        }
        if (tool.classID == 7) {
            // The fifth milestone row opens MilestoneFragment with its spinner at index 4.
            host.findViewById(R.id.longTermGoalsItem5).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(shown(host) instanceof MilestoneFragment);
            assertEquals(4, ((android.widget.Spinner) host.findViewById(R.id.viewSpinner1)).getSelectedItemPosition());
        }
    }

    /** Names a missing layout or menu, which other branches add. */
    private static String describe(Throwable t) throws IllegalAccessException {
        // Looks at every public int in R.layout and R.menu and names the resource whose id, as
        // "#0x" plus hex, ends the throwable's message. Otherwise it returns the throwable text.
        for (Class<?> type : new Class<?>[]{R.layout.class, R.menu.class}) {
            for (java.lang.reflect.Field res : type.getFields()) {
                if (String.valueOf(t.getMessage()).endsWith("#0x" + Integer.toHexString(res.getInt(null)))) {
                    return "missing " + type.getSimpleName() + " " + res.getName();
                }
            }
        }
        return String.valueOf(t);
    }

    @Test
    public void everyClassIdShowsItsFragmentWithTheCallersArgumentsAndTakesAnEdit() throws Exception {
        MoodSentry home = startHome();
        // Adds a "Mine" user row to each table whose tool edits row 2.
        for (String table : new String[]{"longtermgoals", "neartermgoals", "idealself", "eventprep",
                "barriersbreakthroughs", "tasktimer"}) {
            addRowLike(home, table, "Mine");
        }
        // Each tool's row is written as its spinner position, so every tool opens on the row it
        // edits; classID 6's spinnerid key gets 2.
        SharedPreferences.Editor spinners = prefs(home).edit();
        for (Tool tool : tools(home)) {
            String key = tool.extras.getString("spinnerid");
            if (key != null) spinners.putInt(key, tool.row);
        }
        spinners.commit();

        // Failures are collected rather than stopping at the first, so the final assertion lists
        // every failing id with a reason.
        StringBuilder failed = new StringBuilder();
        for (Tool tool : tools(home)) {
            try {
                runTool(home, tool);
            } catch (Throwable t) {
                failed.append("\nclassID ").append(tool.classID).append(": ").append(describe(t));
            }
        }
        assertEquals("", failed.toString());
    }

    /** Milestones on a caller's table whose column roots differ from the app's: title and text save there. */
    @Test
    public void milestoneSavesTitleAndTextInTheCallersColumns() {
        MoodSentry home = startHome();
        // Adds six TEXT columns per step n, step1name through step5updated, 30 in all beside _id
        // and title.
        StringBuilder columns = new StringBuilder("_id INTEGER PRIMARY KEY, title TEXT");
        for (int n = 1; n <= 5; n++) {
            for (String root : new String[]{"name", "note", "progress", "due", "remind", "updated"}) {
                columns.append(", step").append(n).append(root).append(" TEXT");
            }
        }
        SQLiteDatabase db = db(home);
        db.execSQL("CREATE TABLE plans (" + columns + ")");
        // Three rows, with "Mine" third at index 2.
        db.execSQL("INSERT INTO plans (title) VALUES ('Overview'), ('Example'), ('Mine')");
        // Every row gets step names "Step 1" to "Step 5".
        for (int n = 1; n <= 5; n++) db.execSQL("UPDATE plans SET step" + n + "name = 'Step " + n + "'");
        db.close();

        Bundle milestone = toolExtras(home, 8, "ltgmilestones");
        milestone.putString("recordid", "Mine");
        milestone.putBoolean("ok2edit", true);
        milestone.putString("tablename", "plans");
        // colallroot "step" with titlename "name" gives the title column step1name for the first
        // milestone; col1root "note" gives step1note.
        String[][] roots = {{"colallroot", "step"}, {"titlename", "name"}, {"col1root", "note"},
                {"col2root", "progress"}, {"col3root", "due"}, {"col4root", "remind"}, {"col5root", "updated"}};
        for (String[] root : roots) milestone.putString(root[0], root[1]);
        MAMasterLibrary host = startLibrary(home, milestone);

        // The menu rename edits the milestone's title, not the record title.
        menu(host, R.id.menu_edit_title);
        saveInEditor(host, "Find a teacher");
        host.findViewById(R.id.viewCustomizeText1).performClick();
        ShadowLooper.idleMainLooper();
        saveInEditor(host, "Ask at the music school.");
        assertEquals("Find a teacher", stored(home, "plans", "step1name", "Mine"));
        assertEquals("Ask at the music school.", stored(home, "plans", "step1note", "Mine"));
        assertEquals("Ask at the music school.", text(host, R.id.viewCurrentText1));
    }

    /** Restore in the reminders tool (class id 13) shows the restored reminder, and saves start from it. */
    @Test
    public void remindersRestoreShowsTheRestoredReminder() {
        MoodSentry home = startHome();
        Bundle reminders = toolExtras(home, 13, "rems");
        reminders.putInt("remindernum", 1);
        MAMasterLibrary host = startLibrary(home, reminders);
        // Storage is marked mounted before the backup.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        menu(host, R.id.menu_backup);
        // The toggle after the backup changes row 1's button column to "On", so a restore has
        // something to undo.
        host.findViewById(R.id.remsRemOnOffBtn).performClick();
        assertEquals("On", storedAt(home, "reminders", "button", 1));

        menu(host, R.id.menu_restore);
        // Restore brings back the "Off" saved in the backup, both in the table and on the button.
        assertEquals("Off", storedAt(home, "reminders", "button", 1));
        assertEquals("Off", text(host, R.id.remsRemOnOffBtn));
        // The next toggle starts from the restored "Off" and gives "On".
        host.findViewById(R.id.remsRemOnOffBtn).performClick();
        assertEquals("On", storedAt(home, "reminders", "button", 1));
    }

    @Test
    public void contactButtonsAndDoubleTapsEmailTheirAddressesAndHintsShow() {
        MoodSentry home = startHome();
        MAMasterLibrary host = startLibrary(home, classOnly(2));
        assertEquals(home.getString(R.string.cntctustitle), host.getTitle().toString());
        assertEquals(home.getString(R.string.emailsupporttext), text(host, R.id.viewEmailSupportText));

        // Before MailApp is installed, no handler resolves: the toast shows msg_noemail and no
        // activity is started.
        host.findViewById(R.id.viewEmailBlog).performClick();
        assertEquals(home.getString(R.string.msg_noemail), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(host).getNextStartedActivity());

        MailApp.install();
        // Each entry holds a button, its text view and the address string; a click and a double
        // tap must both email that address.
        int[][] channels = {{R.id.viewEmailInfo, R.id.viewEmailInfoText, R.string.msemailinfo},
                {R.id.viewEmailSupport, R.id.viewEmailSupportText, R.string.msemailsupport},
                {R.id.viewEmailBlog, R.id.viewEmailBlogText, R.string.msemailblog}};
        for (int[] channel : channels) {
            String address = home.getString(channel[2]);
            host.findViewById(channel[0]).performClick();
            assertEquals(address, sentMail(host).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            Taps.doubleTap(host.findViewById(channel[1]));
            assertEquals(address, sentMail(host).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        }

        assertEquals(home.getResources().getStringArray(R.array.cntct_hints)[0], hintsFromMenu(host));
    }

    @Test
    public void preferencesShowVibrateAndStoreItsChange() {
        MAPreferences prefsScreen = Robolectric.buildActivity(MAPreferences.class).setup().get();
        ShadowLooper.idleMainLooper();
        // MAPreferences shows its PreferenceFragment in android.R.id.content.
        PreferenceFragment fragment = (PreferenceFragment)
                prefsScreen.getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference vibrate = (CheckBoxPreference) fragment.findPreference("Vibrate_OnOff");
        assertEquals(prefsScreen.getString(com.CalteLin.MoodSentry.R.string.vibrate_title), vibrate.getTitle().toString());
        boolean before = vibrate.isChecked();

        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // Clicking the first list row toggles the vibrate checkbox.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        // before is the default, so the check fails if the key was never stored.
        assertEquals(!before, prefs(prefsScreen).getBoolean("Vibrate_OnOff", before));
    }
}
