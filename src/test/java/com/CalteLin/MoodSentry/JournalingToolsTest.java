/*
 * Runs the same user-level checks on each journaling tool, one parameterised run per table. Each
 * run starts the tools list the way a user does: MoodSentry is built, its home row is clicked, and
 * the intent that click starts is used to build the list activity. A Tool bundles the view ids,
 * resource ids and column names that differ per table, and a Host holds the list activity with its
 * home row and hints; the static check methods take both, so ThrivingRecordToolsTest can reuse
 * them on its own screen. Helpers drive the UI through clicks, the options menu and the editor's
 * Save button, and idle the main looper after each step. Results are read back both from the
 * screen and from the database named in the preferences.
 */
package com.CalteLin.MoodSentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.CalteLin.CalteLinLibrary.EditorFragment;
import com.CalteLin.CalteLinLibrary.ItemEditorFragment;
import com.CalteLin.CalteLinLibrary.ItemEditorFragment2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Issue #7: the journaling tools, one run per fragment class, started as MoodSentry's row 3. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class JournalingToolsTest {

    /** A record tool as a person meets it: its list row, table, fields and strings. */
    static final class Tool {
        /**
         * Table the tool writes, which is also this run's parameter.
         */
        final String table;
        /**
         * Fragment class expected in the frame once the tool is open.
         */
        final Class<? extends Fragment> type;
        /**
         * row is the list view clicked to open the tool; itemId and spinnerId are string
         * resources, and the text of spinnerId is the preference key that keeps the selected
         * position; hints is an array resource; newRecord is the new-record button; chained is how
         * many field editors follow the title editor when a record is added.
         */
        final int row, itemId, spinnerId, hints, newRecord, chained;
        /**
         * fields show each column and buttons open each column's editor, matching columns index
         * for index.
         */
        final int[] fields, buttons;
        final String[] columns;

        Tool(String table, Class<? extends Fragment> type, int row, int itemId, int spinnerId,
                int hints, int chained, String... columns) {
            this.table = table;
            this.type = type;
            this.row = row;
            this.itemId = itemId;
            this.spinnerId = spinnerId;
            this.hints = hints;
            this.chained = chained;
            this.columns = columns;
            // A one-column tool has its own new-record button, text view and customise button.
            if (columns.length == 1) {
                newRecord = R.id.viewCreateNewRecord;
                fields = new int[] {R.id.viewCurrentText0};
                buttons = new int[] {R.id.viewCustomize};
            } else {
                newRecord = R.id.viewNewRecord;
                // Cuts the three fixed ids down to the column count, so a two-column tool gets
                // only Text1 and Text2, and index i always pairs with columns[i].
                fields = Arrays.copyOf(new int[] {R.id.viewCurrentText1, R.id.viewCurrentText2,
                        R.id.viewCurrentText3}, columns.length);
                buttons = Arrays.copyOf(new int[] {R.id.viewCustomizeText1, R.id.viewCustomizeText2,
                        R.id.viewCustomizeText3}, columns.length);
            }
        }
    }

    /** The activity a tool lives in and the home row (MoodSentry) that starts it. */
    static final class Host {
        final Class<? extends Activity> type;
        /**
         * homeRow is the MoodSentry view clicked to start the host; hints is the array the list's
         * hints item is expected to show.
         */
        final int homeRow, hints;

        Host(Class<? extends Activity> type, int homeRow, int hints) {
            this.type = type;
            this.homeRow = homeRow;
            this.hints = hints;
        }
    }

    /**
     * Host for every run here: the journaling list, started from MoodSentry's journaling row.
     */
    static final Host JOURNAL = new Host(MSListJournalingTools.class, R.id.mainLaunchJournalingTools,
            R.array.journaling_tools_list_hints);

    static Tool journalTool(String table) {
        // Any name not matched below gets the essays ids and column under its own table name, so
        // tables() must list only these three.
        switch (table) {
            case "autothoughts":
                return new Tool(table, ItemEditorFragment2.class, R.id.listToolsLaunchAutoTht,
                        R.string.autothoughtitemid, R.string.autothoughtspinnerid, R.array.autothoughthints, 3,
                        "situation", "thoughts", "counterthoughts");
            case "barriersbreakthroughs":
                return new Tool(table, EditorFragment.class, R.id.listToolsLaunchBrrBrk,
                        R.string.barriersbreakthroughsitemid, R.string.barriersbreakthroughsspinnerid,
                        R.array.barriersbreakthroughshints, 2, "barriertext", "breakthroughtext");
            default:
                return new Tool(table, ItemEditorFragment.class, R.id.listToolsLaunchEsys,
                        R.string.essaysitemid, R.string.essaysspinnerid, R.array.essayshints, 1, "essaytext");
        }
    }

    /**
     * name = "{0}" labels each run with its table name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> tables() {
        return Arrays.asList(new Object[][] {{"autothoughts"}, {"barriersbreakthroughs"}, {"essays"}});
    }


    private final Tool tool;

    public JournalingToolsTest(String table) {
        tool = journalTool(table);
    }

    // ---------------------------------------------------------------------------------------
    // Jobs 1-5, shared with ThrivingRecordToolsTest
    // ---------------------------------------------------------------------------------------

    /** Job 1: picking a record shows its fields; the position comes back when the tool reopens. */
    static void checkPick(Host host, Tool tool) {
        // The controller is kept so the activity can be ended below before the stored position is
        // read.
        ActivityController<? extends Activity> started = start(host);
        Activity a = open(started.get(), tool);
        // Position 1 is the second row by _id, so each field is compared with element 1 of its
        // column.
        pick(a, 1);
        for (int i = 0; i < tool.columns.length; i++) {
            assertEquals(column(a, tool.table, tool.columns[i]).get(1), text(a, tool.fields[i]));
        }
        started.pause().stop().destroy();
        // The default of -1 makes a missing preference fail the check instead of passing as some
        // real position.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(a)
                .getInt(a.getString(tool.spinnerId), -1));

        // A new host, started through a fresh MoodSentry launch, must reopen the tool at position
        // 1 and show that row's first field.
        Activity again = open(Robolectric.buildActivity(host.type, launch(host)).setup().get(), tool);
        assertEquals(1, spinner(again).getSelectedItemPosition());
        assertEquals(column(a, tool.table, tool.columns[0]).get(1), text(again, tool.fields[0]));
    }

    /** Job 2: Save in the editor stores and shows a field (button or double tap); Back keeps it. */
    static void checkEditField(Host host, Tool tool) {
        Activity a = open(start(host).get(), tool);
        // The new record is the third row, index 2, after the two packaged rows.
        add(a, tool, "Mine");
        int last = tool.columns.length - 1;

        // The first field's button opens the editor prefilled with the value stored by add.
        a.findViewById(tool.buttons[0]).performClick();
        idle();
        assertEquals("Mine 0", text(a, R.id.editTextText));
        save(a, "Edited");
        assertEquals("Edited", text(a, tool.fields[0]));
        assertEquals("Edited", column(a, tool.table, tool.columns[0]).get(2));

        // A double tap on the last field opens the same editor; the text typed there is then
        // abandoned with Back.
        Taps.doubleTap(a.findViewById(tool.fields[last]));
        ((EditText) a.findViewById(R.id.editTextText)).setText("Dropped");
        a.onBackPressed();
        idle();
        assertNull(a.findViewById(R.id.editTextText));
        // The last field should still hold its earlier value. For a one-column tool that field is
        // the one saved as "Edited"; a chained field keeps its "Mine i" from add; an unchained one
        // stays empty. For autothoughts last is 2 and chained is 3, giving "Mine 2"; for essays
        // last is 0, giving "Edited".
        String kept = last == 0 ? "Edited" : last < tool.chained ? "Mine " + last : "";
        assertEquals(kept, text(a, tool.fields[last]));
        assertEquals(kept, column(a, tool.table, tool.columns[last]).get(2));
    }

    /** Job 3: a new record takes a title, then its fields in turn; past the limit it is refused. */
    static void checkAdd(Host host, Tool tool) {
        Activity a = open(start(host).get(), tool);
        add(a, tool, "Mine");

        // Two packaged rows plus the new one.
        assertEquals(3, spinner(a).getCount());
        assertEquals("Mine", spinner(a).getSelectedItem());
        for (int i = 0; i < tool.columns.length; i++) {
            // Fields past the chained count get no editor during add and stay empty; for
            // barriersbreakthroughs chained is 2, so the two fields read "Mine 0" and "Mine 1".
            String expected = i < tool.chained ? "Mine " + i : "";
            assertEquals(expected, text(a, tool.fields[i]));
            assertEquals(expected, column(a, tool.table, tool.columns[i]).get(2));
        }

        // The row limit is e raised to NUM_ITEMS_FACTOR, truncated by the int cast; a factor of 2
        // would give 7.389, so 7.
        int limit = (int) Math.exp(Double.valueOf(a.getString(R.string.NUM_ITEMS_FACTOR)));
        // Back closes the tool in the one-pane layout, so it is opened again after the table is
        // filled.
        a.onBackPressed();
        idle();
        // Filling straight through SQL up to one below the limit makes the last add through the
        // app reach the limit exactly.
        fill(a, tool.table, limit - 1);
        add(open(a, tool), tool, "Last");
        assertEquals(limit, spinner(a).getCount());
        assertEquals("Last", spinner(a).getSelectedItem());
        // One more new record at the limit must show oopsnotice1, open no editor and add no row.
        a.findViewById(tool.newRecord).performClick();
        idle();
        assertEquals(a.getString(R.string.oopsnotice1), alert());
        assertNull(a.findViewById(R.id.editTextText));
        assertEquals(limit, column(a, tool.table, "title").size());
    }

    /** Job 4: rename and delete a record; the overview and example rows refuse edit, rename and delete. */
    static void checkRenameDeleteProtected(Host host, Tool tool) {
        Activity a = open(start(host).get(), tool);
        // Picks the row at the position given by the OVERVIEW_ID integer resource and keeps its
        // first field's text, to check later that nothing changed.
        pick(a, a.getResources().getInteger(R.integer.OVERVIEW_ID));
        String example = text(a, tool.fields[0]);
        // Customise, rename and delete on this row each end in their own notice alert and leave
        // the table at its two rows.
        a.findViewById(tool.buttons[0]).performClick();
        idle();
        assertEquals(a.getString(R.string.oopsnotice3), alert());
        menu(a, R.id.menu_edit_title);
        assertEquals(a.getString(R.string.oopsnotice2), alert());
        menu(a, R.id.menu_delete);
        assertEquals(a.getString(R.string.oopsnotice0), alert());
        assertNull(a.findViewById(R.id.editTextText));
        assertEquals(2, column(a, tool.table, "title").size());
        assertEquals(example, text(a, tool.fields[0]));

        add(a, tool, "Mine");
        // Rename opens the editor prefilled with the current title.
        menu(a, R.id.menu_edit_title);
        assertEquals("Mine", text(a, R.id.editTextText));
        save(a, "Renamed");
        assertEquals("Renamed", spinner(a).getSelectedItem());
        assertEquals("Renamed", column(a, tool.table, "title").get(2));

        // Deleting the user's record returns the list to the two packaged rows, with position 1
        // selected and the kept text shown.
        menu(a, R.id.menu_delete);
        assertEquals(2, spinner(a).getCount());
        assertEquals(1, spinner(a).getSelectedItemPosition());
        assertEquals(2, column(a, tool.table, "title").size());
        assertEquals(example, text(a, tool.fields[0]));
    }

    /** A screen recreated while a new record's title editor is open adds no second list; the record still saves. */
    static void checkRecreated(Host host, Tool tool) {
        ActivityController<? extends Activity> started = start(host);
        // Only the title editor is open when the activity is recreated.
        open(started.get(), tool).findViewById(tool.newRecord).performClick();
        idle();
        Activity a = started.recreate().get();
        idle();
        // Exactly one fragment: a second list fragment would mean both the restored one and a
        // newly added one are present.
        assertEquals(1, a.getFragmentManager().getFragments().size());
        // The editor is still open after recreation; saving the title and then each chained field
        // completes the record.
        save(a, "Mine");
        for (int i = 0; i < tool.chained; i++) {
            save(a, "Mine " + i);
        }
        assertNull(a.findViewById(R.id.editTextText));
        // Once the last editor closes, the tool fragment is the one in the selection frame.
        assertTrue(tool.type.isInstance(a.getFragmentManager().findFragmentById(R.id.selection_fragment_frame)));
        assertEquals("Mine", column(a, tool.table, "title").get(2));
        assertEquals("Mine 0", column(a, tool.table, tool.columns[0]).get(2));
    }

    /** Job 5: the list's hints, the tool's hints, and the record sent by email. */
    static void checkEmailAndHints(Host host, Tool tool) {
        Activity a = start(host).get();
        menu(a, R.id.menu_hints_activity);
        // The list's hints come from the host's array and the tool's hints from its own, in the
        // same order.
        assertEquals(Arrays.asList(a.getResources().getStringArray(host.hints)), hints());

        open(a, tool);
        menu(a, R.id.menu_hints_fragment);
        assertEquals(Arrays.asList(a.getResources().getStringArray(tool.hints)), hints());

        // With no mail app installed, the email item shows msg_noemail and starts no activity.
        menu(a, R.id.menu_email);
        assertEquals(a.getString(R.string.msg_noemail), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // After MailApp.install(), the email item starts a chooser that wraps a send intent for
        // the picked row.
        MailApp.install();
        pick(a, 1);
        menu(a, R.id.menu_email);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The subject is the tool's item label, then msg_separator0, then the row's title; the
        // body must contain the row's last column.
        assertEquals(a.getString(tool.itemId) + a.getString(R.string.msg_separator0)
                + column(a, tool.table, "title").get(1), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)
                .contains(column(a, tool.table, tool.columns[tool.columns.length - 1]).get(1)));
    }

    @Test
    public void pickShowsRecordAndKeepsPosition() {
        checkPick(JOURNAL, tool);
    }

    @Test
    public void editFieldSavesOrKeeps() {
        checkEditField(JOURNAL, tool);
    }

    @Test
    public void addRecordUpToLimit() {
        checkAdd(JOURNAL, tool);
    }

    @Test
    public void renameDeleteAndProtectedRows() {
        checkRenameDeleteProtected(JOURNAL, tool);
    }

    @Test
    public void emailAndHints() {
        checkEmailAndHints(JOURNAL, tool);
    }

    @Test
    public void recreatedScreenKeepsOneListAndItsEditorSaves() {
        checkRecreated(JOURNAL, tool);
    }

    /** Another screen showing a tool of the same class on another table leaves this tool's table alone. */
    @Test
    public void sameToolClassOnAnotherScreenKeepsItsOwnTable() {
        Activity a = open(start(JOURNAL).get(), tool);
        // The other tool of this class: event prep on the thriving screen, or costs and benefits
        // or observations on a second journaling screen.
        boolean thriving = tool.type == ItemEditorFragment2.class;
        // ItemEditorFragment2 is also the thriving screen's event-prep tool, and the other two
        // classes also serve other rows of a second journaling list; that other tool is opened
        // after this one.
        Activity other = start(thriving ? ThrivingRecordToolsTest.THRIVING : JOURNAL).get();
        other.findViewById(thriving ? R.id.listToolsLaunchEvntPrp
                : tool.type == EditorFragment.class ? R.id.listToolsLaunchCB : R.id.listToolsLaunchObs).performClick();
        idle();
        // Adding on the first screen must still write into this tool's table, at index 2.
        add(a, tool, "Mine");
        assertEquals("Mine", column(a, tool.table, "title").get(2));
        assertEquals("Mine 0", column(a, tool.table, tool.columns[0]).get(2));
    }

    /** Titles key the saves and deletes: an empty title adds nothing, a taken one is refused. */
    @Test
    public void emptyOrTakenTitlesAreRefused() {
        Activity a = open(start(JOURNAL).get(), tool);
        a.findViewById(tool.newRecord).performClick();
        idle();
        // An empty title adds no row, so the spinner stays at the two packaged rows.
        save(a, "");
        assertEquals(2, spinner(a).getCount());

        add(a, tool, "Mine");
        // Snapshot of the titles, to show that neither refused save below changes the table.
        List<String> titles = column(a, tool.table, "title");
        a.findViewById(tool.newRecord).performClick();
        idle();
        // A new record named like an existing one is refused with duptitle.
        save(a, "Mine");
        assertEquals(a.getString(R.string.duptitle), alert());
        menu(a, R.id.menu_edit_title);
        // Renaming to the first row's title is refused the same way, and no editor stays open.
        save(a, titles.get(0));
        assertEquals(a.getString(R.string.duptitle), alert());
        assertNull(a.findViewById(R.id.editTextText));
        assertEquals(titles, column(a, tool.table, "title"));
        // The selection stays on the record whose rename was refused.
        assertEquals("Mine", spinner(a).getSelectedItem());
    }

    /** Job 6, one pane: the tool replaces the list and Back returns to it. */
    @Test
    public void onePaneToolReplacesListUntilBack() {
        Activity a = open(start(JOURNAL).get(), tool);
        // In one pane the list row is gone while the tool fills selection_fragment_frame.
        assertNull(a.findViewById(tool.row));
        assertTrue(tool.type.isInstance(a.getFragmentManager().findFragmentById(R.id.selection_fragment_frame)));
        a.onBackPressed();
        idle();
        assertNotNull(a.findViewById(tool.row));
        // After Back the tool's spinner is gone as well.
        assertNull(a.findViewById(R.id.viewSpinner0));
    }

    /** Job 6, two panes: the list stays beside the tool, and the tool last used opens at start. */
    @Test
    @Config(qualifiers = "sw600dp-land")
    public void twoPanesKeepListAndReopenLastTool() {
        // The sw600dp-land qualifiers give the two-pane layout, where the tool goes into
        // tool_fragment_frame beside the list.
        ActivityController<? extends Activity> started = start(JOURNAL);
        Activity a = started.get();
        a.findViewById(tool.row).performClick();
        idle();
        assertNotNull(a.findViewById(tool.row));
        assertTrue(tool.type.isInstance(a.getFragmentManager().findFragmentById(R.id.tool_fragment_frame)));
        // Ending this activity and building a new host is expected to show the same tool again
        // without a click, titled gentitle, a space and the tool's item label.
        started.pause().stop().destroy();

        Activity again = Robolectric.buildActivity(MSListJournalingTools.class, launch(JOURNAL)).setup().get();
        idle();
        assertNotNull(again.findViewById(tool.row));
        Fragment shown = again.getFragmentManager().findFragmentById(R.id.tool_fragment_frame);
        assertTrue(tool.type.isInstance(shown));
        assertEquals(again.getString(R.string.gentitle) + " " + again.getString(tool.itemId), again.getTitle());
    }

    // ---------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** MoodSentry sets up the database and starts the host from its home row (licence passed). */
    static Intent launch(Host host) {
        MoodSentry home = Robolectric.buildActivity(MoodSentry.class).setup().get();
        // The licence flag is set before the home row is clicked.
        home.licensed = true;
        home.findViewById(host.homeRow).performClick();
        idle();
        // Robolectric records the started intent instead of running it, so it is checked to name
        // the host class and handed back for the caller to build.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(host.type.getName(), next.getComponent().getClassName());
        return next;
    }

    static ActivityController<? extends Activity> start(Host host) {
        // Building from MoodSentry's own intent gives the host whatever extras that launch puts on
        // it.
        ActivityController<? extends Activity> started = Robolectric.buildActivity(host.type, launch(host)).setup();
        // Runs fragment work posted during setup before the caller looks at views.
        idle();
        return started;
    }

    /** Taps the tool's row in the list. */
    static Activity open(Activity a, Tool tool) {
        a.findViewById(tool.row).performClick();
        idle();
        return a;
    }

    static void pick(Activity a, int position) {
        // The selection callback runs through the main looper, so fields show the row only after
        // the idle.
        spinner(a).setSelection(position);
        idle();
    }

    static Spinner spinner(Activity a) {
        return a.findViewById(R.id.viewSpinner0);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types into the open text editor and presses its Save button. */
    static void save(Activity a, String text) {
        ((EditText) a.findViewById(R.id.editTextText)).setText(text);
        // Save is clicked after the text is set, so the editor reads the new text.
        a.findViewById(R.id.editTextSaveBtn).performClick();
        idle();
    }

    /** Adds a record through the app: the title editor, then the editors it chains ("title i"). */
    static void add(Activity a, Tool tool, String title) {
        a.findViewById(tool.newRecord).performClick();
        idle();
        save(a, title);
        // Each chained editor gets the title plus its index, so "Mine" becomes "Mine 0", "Mine 1"
        // and so on; the check below fails if chained is lower than the number of editors the tool
        // opens.
        for (int i = 0; i < tool.chained; i++) {
            save(a, title + " " + i);
        }
        assertNull(a.findViewById(R.id.editTextText));
    }

    /** Builds the options menu as the activity shows it, then selects the item with this id. */
    static void menu(Activity a, int id) {
        // A PopupMenu only supplies an empty Menu; onCreatePanelMenu fills it with the activity's
        // items and its fragments' items.
        Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem item = menu.findItem(id);
        assertNotNull("menu item shown", item);
        // Selecting through onMenuItemSelected sends the item to the activity and then its
        // fragments, as a real tap would.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Message of the most recent alert dialog; it fails if none was shown.
        return shadowOf(dialog).getMessage().toString();
    }

    static List<String> hints() {
        ListAdapter adapter = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> shown = new ArrayList<>();
        // Items are expected to be Strings and are read in adapter order, which is the order the
        // dialog shows.
        for (int i = 0; i < adapter.getCount(); i++) shown.add((String) adapter.getItem(i));
        return shown;
    }

    static SQLiteDatabase database(Activity a) {
        // Opens, read-write, the database named by the db_name preference; callers must close it.
        String name = PreferenceManager.getDefaultSharedPreferences(a).getString("db_name", "");
        return SQLiteDatabase.openDatabase(a.getDatabasePath(name).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** One column of a table in _id order, as the tools read it. */
    static List<String> column(Activity a, String table, String column) {
        List<String> values = new ArrayList<>();
        // table and column are joined straight into the SQL, so they must be plain identifiers.
        try (SQLiteDatabase db = database(a);
                Cursor c = db.rawQuery("SELECT " + column + " FROM " + table + " ORDER BY _id", null)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    /** Adds plain rows until the table holds count rows. */
    static void fill(Activity a, String table, int count) {
        try (SQLiteDatabase db = database(a)) {
            // Counting first means only missing rows are added: a table already at count rows or
            // more gets nothing, and the titles "Filler n" start at the current count.
            for (int n = column(a, table, "title").size(); n < count; n++) {
                ContentValues row = new ContentValues();
                row.put("title", "Filler " + n);
                db.insert(table, null, row);
            }
        }
    }
}
