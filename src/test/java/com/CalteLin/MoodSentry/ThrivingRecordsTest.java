/*
 * Tests the near-term goals and task timer tools of the thriving screen, using static helpers from
 * ThrivingToolsTest to open tools, select rows, use menus, save through the editor and read or
 * write the database. The first two tests follow one record through its whole life: it is added
 * through the editor, its fields are edited and saved, it is renamed, emailed and deleted, and
 * every change is checked in the database. The other tests use row 1, the built-in example, to
 * show that protected rows refuse changes, that a taken title is refused and that no record is
 * added past the limit.
 */
package com.CalteLin.MoodSentry;

import static com.CalteLin.MoodSentry.ThrivingToolsTest.LIST;
import static com.CalteLin.MoodSentry.ThrivingToolsTest.click;
import static com.CalteLin.MoodSentry.ThrivingToolsTest.editorSave;
import static com.CalteLin.MoodSentry.ThrivingToolsTest.email;
import static com.CalteLin.MoodSentry.ThrivingToolsTest.execute;
import static com.CalteLin.MoodSentry.ThrivingToolsTest.hintsShown;
import static com.CalteLin.MoodSentry.ThrivingToolsTest.idle;
import static com.CalteLin.MoodSentry.ThrivingToolsTest.latestMessage;
import static com.CalteLin.MoodSentry.ThrivingToolsTest.menu;
import static com.CalteLin.MoodSentry.ThrivingToolsTest.openTool;
import static com.CalteLin.MoodSentry.ThrivingToolsTest.query;
import static com.CalteLin.MoodSentry.ThrivingToolsTest.select;
import static com.CalteLin.MoodSentry.ThrivingToolsTest.shown;
import static com.CalteLin.MoodSentry.ThrivingToolsTest.startTools;
import static com.CalteLin.MoodSentry.ThrivingToolsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.CalteLin.CalteLinLibrary.NearTermGoalsFragment;
import com.CalteLin.CalteLinLibrary.TimerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue #8: near-term goals and the task timer, tools whose records are named through the editor. */
@RunWith(RobolectricTestRunner.class)
public class ThrivingRecordsTest {

    /**
     * The ten goal fields in order: index i is stored in column ntgoal(i+1).
     */
    private static final int[] GOALS = {R.id.nearTermGoalsItem01, R.id.nearTermGoalsItem02,
            R.id.nearTermGoalsItem03, R.id.nearTermGoalsItem04, R.id.nearTermGoalsItem05,
            R.id.nearTermGoalsItem06, R.id.nearTermGoalsItem07, R.id.nearTermGoalsItem08,
            R.id.nearTermGoalsItem09, R.id.nearTermGoalsItem10};

    private static String selectedTitle(MSListThrivingTools tools) {
        // The title is read from the spinner's selected item; String.valueOf gives "null" if
        // nothing is selected.
        return String.valueOf(((Spinner) tools.findViewById(R.id.viewSpinner0)).getSelectedItem());
    }

    @Test
    public void nearTermGoalsPickAddUnlockSaveRenameEmailDeleteHints() {
        MSListThrivingTools tools = openTool(R.id.listToolsLaunchNtgs);
        // Index 1 selects the built-in example row.
        select(tools, R.id.viewSpinner0, 1);
        assertEquals("Example: run a 5K", selectedTitle(tools));
        assertEquals("Buy good running shoes.", text(tools, R.id.nearTermGoalsItem01));
        assertEquals("Sign up for a race.", text(tools, R.id.nearTermGoalsItem04));

        // Add opens the editor for a title. Saving returns to the goals fragment with the new
        // record selected and its fields empty.
        menu(tools, R.id.menu_add);
        editorSave(tools, "Learn Spanish");
        assertTrue(shown(tools, LIST) instanceof NearTermGoalsFragment);
        assertEquals("Learn Spanish", selectedTitle(tools));
        assertEquals("", text(tools, R.id.nearTermGoalsItem01));

        EditText first = tools.findViewById(R.id.nearTermGoalsItem01);
        // The goal fields stay locked until the edit-record button is clicked.
        assertFalse(first.isFocusableInTouchMode());
        click(tools, R.id.viewEditRecord);
        assertTrue(first.isFocusableInTouchMode());
        for (int i = 0; i < GOALS.length; i++) {
            ((EditText) tools.findViewById(GOALS[i])).setText("Step " + (i + 1));
        }
        click(tools, R.id.viewSaveRecord);
        for (int i = 1; i <= GOALS.length; i++) {
            // Saving writes "Step i" into ntgoal1 through ntgoal10.
            assertEquals("Step " + i, query(tools, "SELECT ntgoal" + i + " FROM neartermgoals WHERE title=?", "Learn Spanish"));
        }

        menu(tools, R.id.menu_edit_title);
        assertEquals("Learn Spanish", text(tools, R.id.editTextText));
        // Renaming keeps the record's data, so ntgoal10 is still found under the new title.
        editorSave(tools, "Speak Spanish");
        assertEquals("Speak Spanish", selectedTitle(tools));
        // The screen title becomes gentitle, a space and the tool's item id.
        assertEquals(tools.getString(R.string.gentitle) + " " + tools.getString(R.string.neartermgoalsitemid),
                tools.getTitle().toString());
        assertEquals("Step 10", query(tools, "SELECT ntgoal10 FROM neartermgoals WHERE title=?", "Speak Spanish"));

        Intent mail = email(tools);
        assertEquals(tools.getString(R.string.neartermgoalsitemid) + tools.getString(R.string.msg_separator0)
                + "Speak Spanish", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body ends with the last two goals joined by a newline.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Step 9\nStep 10"));

        // After the delete, the example row is selected again.
        menu(tools, R.id.menu_delete);
        assertEquals("0", query(tools, "SELECT count(*) FROM neartermgoals WHERE title=?", "Speak Spanish"));
        assertEquals("Example: run a 5K", selectedTitle(tools));
        assertEquals("Buy good running shoes.", text(tools, R.id.nearTermGoalsItem01));

        menu(tools, R.id.menu_hints_fragment);
        assertArrayEquals(tools.getResources().getStringArray(R.array.neartermgoalshints), hintsShown());
    }

    @Test
    public void taskTimerPickAddNotesPlanStartStopRenameEmailDeleteHints() {
        MSListThrivingTools tools = openTool(R.id.listToolsLaunchTskTmr);
        select(tools, R.id.viewSpinner0, 1);
        assertEquals("Example: clean the kitchen", selectedTitle(tools));
        assertEquals("0h 45m", text(tools, R.id.viewTime1));
        assertEquals("1h 10m", text(tools, R.id.viewTime2));

        // A new task takes two editor saves, first its title and then its planned text;
        // customizing text 2 then sets the actual text.
        click(tools, R.id.viewNewRecord);
        editorSave(tools, "Laundry");
        editorSave(tools, "Wash, dry and fold.");
        assertTrue(shown(tools, LIST) instanceof TimerFragment);
        assertEquals("Laundry", selectedTitle(tools));
        assertEquals("Wash, dry and fold.", text(tools, R.id.viewCurrentText1));
        click(tools, R.id.viewCustomizeText2);
        editorSave(tools, "Two loads.");
        assertEquals("Two loads.", text(tools, R.id.viewCurrentText2));
        assertEquals("Wash, dry and fold.", query(tools, "SELECT plannedtext FROM tasktimer WHERE title='Laundry'"));
        assertEquals("Two loads.", query(tools, "SELECT actualtext FROM tasktimer WHERE title='Laundry'"));

        // Picking 1 hour 5 minutes shows "1h 05m", with minutes padded to two digits, and stores
        // planhour 1 and planminute 5.
        click(tools, R.id.viewTime1);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(1, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1h 05m", text(tools, R.id.viewTime1));
        assertEquals("1", query(tools, "SELECT planhour FROM tasktimer WHERE title='Laundry'"));
        assertEquals("5", query(tools, "SELECT planminute FROM tasktimer WHERE title='Laundry'"));

        // Seconds since the epoch, the same unit as starttime, which must fall within 5 seconds of
        // the start click.
        long now = System.currentTimeMillis() / 1000;
        click(tools, R.id.startStopBtn);
        assertEquals("Stop", ((Button) tools.findViewById(R.id.startStopBtn)).getText().toString());
        assertEquals("Stop", query(tools, "SELECT button FROM tasktimer WHERE title='Laundry'"));
        long started = Long.parseLong(query(tools, "SELECT starttime FROM tasktimer WHERE title='Laundry'"));
        assertTrue(started >= now && started <= now + 5);

        // Started 1 h 30 m ago, with 45 m already recorded: reopen the tool and stop.
        execute(tools, "UPDATE tasktimer SET starttime=?, actualminute=45 WHERE title='Laundry'", started - 5430);
        // Leaving and reopening the tool makes it read the changed row from the database before
        // stop is clicked.
        tools.onBackPressed();
        idle();
        click(tools, R.id.listToolsLaunchTskTmr);
        assertEquals("Laundry", selectedTitle(tools));
        click(tools, R.id.startStopBtn);
        assertEquals("Start", ((Button) tools.findViewById(R.id.startStopBtn)).getText().toString());
        // 5430 s is 90 minutes; adding the recorded 45 gives 135 minutes, shown as "2h 15m" and
        // stored as actualhour 2 and actualminute 15.
        assertEquals("2h 15m", text(tools, R.id.viewTime2));
        assertEquals("2", query(tools, "SELECT actualhour FROM tasktimer WHERE title='Laundry'"));
        assertEquals("15", query(tools, "SELECT actualminute FROM tasktimer WHERE title='Laundry'"));

        menu(tools, R.id.menu_edit_title);
        editorSave(tools, "Laundry day");
        assertEquals("Laundry day", selectedTitle(tools));
        Intent mail = email(tools);
        assertEquals(tools.getString(R.string.tasktimeritemid) + tools.getString(R.string.msg_separator0)
                + "Laundry day", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The email body includes the planned time.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("1h 05m"));

        menu(tools, R.id.menu_delete);
        assertEquals("0", query(tools, "SELECT count(*) FROM tasktimer WHERE title='Laundry day'"));
        assertEquals("Example: clean the kitchen", selectedTitle(tools));

        menu(tools, R.id.menu_hints_fragment);
        assertArrayEquals(tools.getResources().getStringArray(R.array.tasktimerhints), hintsShown());
    }

    @Test
    public void builtInTasksCannotBeTimedPlannedRenamedOrDeleted() {
        MSListThrivingTools tools = openTool(R.id.listToolsLaunchTskTmr);
        select(tools, R.id.viewSpinner0, 1);
        // On the built-in task, start and plan time both give oopsnotice3, renaming gives
        // oopsnotice2 and deleting gives oopsnotice0, and the row's button stays "Start".
        click(tools, R.id.startStopBtn);
        assertEquals(tools.getString(R.string.oopsnotice3), latestMessage());
        assertEquals("Start", query(tools, "SELECT button FROM tasktimer WHERE _id=2"));
        click(tools, R.id.viewTime1);
        assertEquals(tools.getString(R.string.oopsnotice3), latestMessage());
        menu(tools, R.id.menu_edit_title);
        assertEquals(tools.getString(R.string.oopsnotice2), latestMessage());
        menu(tools, R.id.menu_delete);
        assertEquals(tools.getString(R.string.oopsnotice0), latestMessage());
        assertEquals("2", query(tools, "SELECT count(*) FROM tasktimer"));
    }

    @Test
    public void builtInGoalsStayLockedAndTakenNamesAreRefused() {
        MSListThrivingTools tools = openTool(R.id.listToolsLaunchNtgs);
        select(tools, R.id.viewSpinner0, 1);
        // Built-in goals cannot be unlocked: the notice shows and the first field stays
        // unfocusable.
        click(tools, R.id.viewEditRecord);
        assertEquals(tools.getString(R.string.oopsnotice3), latestMessage());
        assertFalse(tools.findViewById(R.id.nearTermGoalsItem01).isFocusableInTouchMode());

        menu(tools, R.id.menu_add);
        // A title already in use is refused with duptitle, and no row is added.
        editorSave(tools, "Example: run a 5K");
        assertEquals(tools.getString(R.string.duptitle), latestMessage());
        assertEquals("2", query(tools, "SELECT count(*) FROM neartermgoals"));
    }

    @Test
    public void noTaskIsAddedPastTheLimit() {
        MSListThrivingTools tools = startTools().get();
        // Inserts Task 3 to Task 33, 31 rows, before the tool opens, so it sees 33 tasks with the
        // two seeded ones. Adding is then refused with oopsnotice1, no editor opens, and the timer
        // stays shown.
        for (int i = 3; i <= 33; i++) {
            execute(tools, "INSERT INTO tasktimer (title, plannedtext, actualtext) VALUES (?, '', '')", "Task " + i);
        }
        click(tools, R.id.listToolsLaunchTskTmr);
        click(tools, R.id.viewNewRecord);
        assertEquals(tools.getString(R.string.oopsnotice1), latestMessage());
        assertTrue(shown(tools, LIST) instanceof TimerFragment);
    }
}
