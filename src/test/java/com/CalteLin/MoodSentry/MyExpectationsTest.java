/*
 * Robolectric tests drive the home activity into the expectations tool and then into its text
 * editor, checking the shown text, the SQLite rows and the saved spinner position. Each test calls
 * start() first, then uses openTool and openEditor to click through, and shown() to find the
 * fragment that now fills the tool's frame. The database helpers open the app's own file on a
 * separate connection and close it again, so assertions read only what the app has committed.
 * close() runs after every test, so each test must call start() before it ends.
 */
package com.CalteLin.MoodSentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.CalteLin.CalteLinLibrary.EditTextFragment;
import com.CalteLin.CalteLinLibrary.HintsDialogFragment;
import com.CalteLin.CalteLinLibrary.TwoWindowFragment;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Issue #5: the My expectations tool (TwoWindowFragment) and the text editor (EditTextFragment). */
@RunWith(RobolectricTestRunner.class)
public class MyExpectationsTest {

    /**
     * Set by start() and used by close() to end the activity's lifecycle after each test.
     */
    private ActivityController<MoodSentry> controller;
    private MoodSentry activity;

    private void start() {
        controller = Robolectric.buildActivity(MoodSentry.class).setup();
        activity = controller.get();
        // Set after setup so that the home rows act on clicks; StartTest shows that they start
        // nothing when unlicensed.
        activity.licensed = true;
        // Runs the work that creation posted to the main looper, such as dialogs and fragment
        // transactions, before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the home row "My expectations". */
    private void openTool() {
        // The click commits a fragment transaction that runs only when the looper is idled, so the
        // idle call is needed before any view of the tool can be found.
        activity.findViewById(R.id.mainLaunchMyExp).performClick();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void close() {
        // If a test never called start(), controller is null and this line throws.
        controller.pause().stop().destroy();
    }

    /** The fragment in the frame that tools use: the list's frame on one pane. */
    private Fragment shown() {
        // On one pane the layout has no tool frame, so a tool replaces the list in the selection
        // frame. On two panes the tool frame exists and holds the tool.
        int frame = activity.findViewById(R.id.tool_fragment_frame) != null
                ? R.id.tool_fragment_frame : R.id.selection_fragment_frame;
        return activity.getFragmentManager().findFragmentById(frame);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The options menu as the activity and its fragments build it. */
    private Menu optionsMenu() {
        // Filled by the activity's own panel callback, so items added by attached fragments appear
        // too; tests use it to check that an item exists before they click it.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    private void menu(int id) {
        // Idling afterwards lets any dialog or transaction started by the item take effect before
        // the assertions run.
        shadowOf(activity).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }

    private void openEditor() {
        activity.findViewById(R.id.myExpsCustManiBtn).performClick();
        ShadowLooper.idleMainLooper();
        // Failing here means the edit button did not replace the tool, which stops later typing
        // from going to the wrong view.
        assertTrue(shown() instanceof EditTextFragment);
    }

    private void saveInEditor(String s) {
        ((EditText) activity.findViewById(R.id.editTextText)).setText(s);
        // After the idle, the editor has been popped and the tool is shown again, as the editor
        // tests assert.
        activity.findViewById(R.id.editTextSaveBtn).performClick();
        ShadowLooper.idleMainLooper();
    }

    private SQLiteDatabase db() {
        // Opened read-write because one test updates a row before it opens the tool; every caller
        // closes it.
        return SQLiteDatabase.openDatabase(activity.getDatabasePath("moodsentry.sqlite").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
    }

    private String stored(String column, String title) {
        SQLiteDatabase db = db();
        try {
            // The column name is joined into the SQL, so only fixed column names are passed in;
            // the title is bound. A NULL cell comes back as null, which the back-button test
            // relies on, and a missing row makes stringForQuery throw.
            return DatabaseUtils.stringForQuery(db,
                    "SELECT " + column + " FROM experiences WHERE title=?", new String[]{title});
        } finally {
            db.close();
        }
    }

    private String title(int row) {
        // Rows 0 and 1 are the two rows seeded into each table on first start, as StartTest counts
        // them.
        return row == 0 ? "Overview" : "Example: stress";
    }

    @Test
    public void spinnerPicksExperienceShowsCustomOrDefaultAndKeepsPosition() {
        start();
        SQLiteDatabase db = db();
        // The custom mitigation for the example row is written before the tool opens, so the tool
        // can only show it by reading it from the database.
        ContentValues cv = new ContentValues();
        cv.put("miticustom", "My coping");
        db.update("experiences", cv, "title=?", new String[]{title(1)});
        db.close();
        openTool();

        Spinner spinner = (Spinner) activity.findViewById(R.id.myExpsSpinner0);
        // The spinner shows the two seeded rows.
        assertEquals(2, spinner.getCount());
        assertTrue(spinner.getBackground() instanceof BitmapDrawable); // ArrowGradientDrawable's bar
        assertEquals(activity.getString(R.string.expslabels0), text(R.id.myExpsManiLbl));
        assertEquals("Describe how a mood shows up in your body, thoughts and actions.", text(R.id.myExpsManiText));

        // Row 1 has no custom manifestation, so its default text shows, while its mitigation shows
        // the stored custom text in place of the default.
        spinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("A racing heart, a tight chest and worry about small things.", text(R.id.myExpsManiText));
        assertEquals("My coping", text(R.id.myExpsMitiText));

        // Pausing makes the tool write its spinner index under the expsspinnerid key; here that
        // index is 1, the row selected above.
        controller.pause().resume();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt(activity.getString(R.string.expsspinnerid), 0));
    }

    @Test
    public void editButtonOpensEditorAndSaveStoresCustomText() {
        start();
        openTool();
        openEditor();
        // The guidance starts with the manifestation message followed by the title of the row
        // being edited, here "Overview".
        assertTrue(text(R.id.editTextGuidance).startsWith(
                activity.getString(R.string.expsmanimsgs0) + " " + title(0)));

        saveInEditor("My own text");
        // Saving returns to the tool, which shows the new text at once and has stored it in
        // manicustom for row 0.
        assertTrue(shown() instanceof TwoWindowFragment);
        assertEquals("My own text", text(R.id.myExpsManiText));
        assertEquals("My own text", stored("manicustom", title(0)));
    }

    @Test
    public void doubleTapOpensEditorAndBackLeavesWithoutSaving() {
        start();
        openTool();
        View miti = activity.findViewById(R.id.myExpsMitiText);
        // A double tap on the mitigation text opens the editor for mitigation, as the
        // expsmitimsgs0 guidance shows, not for manifestation.
        Taps.doubleTap(miti);
        assertTrue(shown() instanceof EditTextFragment);
        assertTrue(text(R.id.editTextGuidance).startsWith(activity.getString(R.string.expsmitimsgs0)));

        ((EditText) activity.findViewById(R.id.editTextText)).setText("Not saved");
        // Back discards the typed text: the default mitigation still shows and miticustom stays
        // NULL.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof TwoWindowFragment);
        assertEquals("Describe what helps you ease that mood before it grows.", text(R.id.myExpsMitiText));
        assertNull(stored("miticustom", title(0)));
    }

    @Test
    public void editorMenuLoadsExampleRevertsClearsAndShowsHints() {
        start();
        openTool();
        openEditor();
        saveInEditor("Mine");
        // The editor is reopened after one save so that reload has a stored value, "Mine", that
        // differs from the example text.
        openEditor();
        assertNotNull(optionsMenu().findItem(R.id.menu_load_ex));
        EditText field = (EditText) activity.findViewById(R.id.editTextText);
        assertEquals("Mine", field.getText().toString());

        // Load example puts in the default text, reload brings back the stored "Mine", and clear
        // empties the field; these items change only the field, since no save follows them.
        menu(R.id.menu_load_ex);
        assertEquals("Describe how a mood shows up in your body, thoughts and actions.", field.getText().toString());
        menu(R.id.menu_reload);
        assertEquals("Mine", field.getText().toString());
        menu(R.id.menu_clear);
        assertEquals("", field.getText().toString());
        menu(R.id.menu_hints_fragment);
        // The editor's hints dialog is found by the tag it is added under.
        assertTrue(activity.getFragmentManager().findFragmentByTag("fragment_ma_edit_text")
                instanceof HintsDialogFragment);
    }

    @Test
    public void keyboardHidesGuidanceAndSaveButton() {
        start();
        openTool();
        openEditor();
        View main = activity.findViewById(R.id.editTextMain);
        View guidance = activity.findViewById(R.id.editTextGuidance);
        View save = activity.findViewById(R.id.editTextSaveBtn);
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // The width is fixed, so only the height changes between the two measure calls.
        int width = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        assertNotNull(guidance.getParent()); // the real layout pass found no keyboard

        // The window shrinks to half the display: MAEditTextLayout reports the keyboard.
        main.measure(width, View.MeasureSpec.makeMeasureSpec(height / 2, View.MeasureSpec.EXACTLY));
        assertNull(guidance.getParent());
        assertNull(save.getParent());

        // Measuring again at full height puts them back: the guidance as the first child of
        // editTextBody and the save button inside editTextBottom.
        main.measure(width, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        assertEquals(guidance, ((ViewGroup) activity.findViewById(R.id.editTextBody)).getChildAt(0));
        assertEquals(activity.findViewById(R.id.editTextBottom), save.getParent());
    }

    @Test
    public void toolMenuEmailsHintsBacksUpRestoresAndShowsDetails() {
        start();
        openTool();
        assertNotNull(optionsMenu().findItem(R.id.menu_email));
        // Installed before the email item is clicked; the contact test shows that without it no
        // activity starts.
        MailApp.install();

        menu(R.id.menu_email);
        // The started intent wraps the send intent in EXTRA_INTENT, which is why it is unwrapped
        // here.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The subject is the tool name, " - " and the title of the selected row, row 0. The body
        // carries row 0's default mitigation text.
        assertEquals(activity.getString(R.string.expsname) + " - " + title(0),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Describe what helps you ease that mood before it grows."));

        menu(R.id.menu_hints_fragment);
        assertTrue(activity.getFragmentManager().findFragmentByTag("fragment_ma_two_window_fxd")
                instanceof HintsDialogFragment);

        // Backup is checked with storage reported as mounted. It writes
        // mood_apps/moodsentry.sqlite under external storage and shows dbmsg4; restore then shows
        // dbmsg5.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        menu(R.id.menu_backup);
        assertEquals(activity.getString(R.string.dbmsg4), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "mood_apps/moodsentry.sqlite").exists());
        menu(R.id.menu_restore);
        assertEquals(activity.getString(R.string.dbmsg5), ShadowToast.getTextOfLatestToast());

        menu(R.id.menu_details);
        // The details item opens the msdetails address with ACTION_VIEW.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, details.getAction());
        assertEquals(activity.getString(R.string.msdetails), details.getDataString());
    }

    /** A menu item once swapped the tool's open database helper for an unopened one. */
    @Test
    public void saveAfterToolMenuItemStillStores() {
        // Opening and dismissing the tool's hints dialog comes before the save, and the save must
        // still reach the database afterwards.
        start();
        openTool();
        menu(R.id.menu_hints_fragment);
        ((HintsDialogFragment) activity.getFragmentManager()
                .findFragmentByTag("fragment_ma_two_window_fxd")).dismiss();
        ShadowLooper.idleMainLooper();
        openEditor();
        saveInEditor("After hints");
        assertEquals("After hints", stored("manicustom", title(0)));
    }

    @Test
    public void onePaneToolReplacesListAndBackReturns() {
        start();
        openTool();
        assertTrue(shown() instanceof TwoWindowFragment);
        // On one pane the tool is on the back stack, so back pops it and the home list shows
        // again.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof MainFragment);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void twoPanesShowToolBesideList() {
        start();
        openTool();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.tool_fragment_frame)
                instanceof TwoWindowFragment);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.selection_fragment_frame)
                instanceof MainFragment);
        openEditor();
        saveInEditor("Wide");
        assertTrue(shown() instanceof TwoWindowFragment);
        assertEquals("Wide", text(R.id.myExpsManiText));
    }
}
