/*
 * Exercises the two image-bearing record tools, class ids 7 and 11, hosted by MAMasterLibrary on
 * the longtermgoals table. prepare() seeds the database with one user goal and a saved spinner
 * position before the host is built, so setup() opens straight onto that goal. A test-only
 * ContentProvider serves the picked picture. Shared jobs run once per tool, taking a lambda for
 * the tool's own step: add, rename and delete; description edit; image pick and clear; prompt
 * banner; email; hints. Further tests cover built-in row protection, duplicate titles, the record
 * cap, unreadable images and the prompt's font size, reading results back with direct SQL after
 * idling the main looper.
 */
package com.CalteLin.CalteLinLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.CalteLin.MoodSentry.MailApp;
import com.CalteLin.MoodSentry.MoodSentry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue #12: the image record tools, LongTermGoalsImageFragment (class id 7) and
 * RecordImageFragment (class id 11), each started in MAMasterLibrary on table longtermgoals.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageToolsTest {

    /**
     * The classID values passed to MAMasterLibrary: 7 for the goals image tool, 11 for the record
     * image tool.
     */
    private static final int GOALS = 7, RECORDS = 11;
    private static final String GOAL = "Run a marathon";
    /**
     * The only address PngProvider opens. Any other, such as the gone.png path used later, throws
     * FileNotFoundException, which is how an unreadable picture is produced.
     */
    private static final Uri IMAGE = Uri.parse("content://" + PngProvider.AUTHORITY + "/goal.png");

    private MAMasterLibrary host;

    /** Serves one 3x2 PNG made here, as a document picker's content address would. */
    public static class PngProvider extends ContentProvider {
        /**
         * Must be the authority registered in prepare(); IMAGE is built from it.
         */
        static final String AUTHORITY = "com.CalteLin.test.images";

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Refusing every other address lets the unreadable-image tests reach the host's
            // failure path.
            if (!IMAGE.equals(uri)) {
                throw new FileNotFoundException(uri.toString());
            }
            try {
                // Each call writes a new temp file, so every open gets its own complete PNG.
                File png = File.createTempFile("pick", ".png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    // A 3 by 2 ARGB bitmap; the tests check that width and height to prove the
                    // decoded image came from this provider.
                    Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return ParcelFileDescriptor.open(png, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                // openFile may only throw FileNotFoundException, so other I/O failures are
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        }

        /**
         * The other provider operations do nothing: creation reports success, queries return no
         * cursor, and writes change no rows.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A caller's intent: the classID and the longtermgoals arguments the fragments read. */
    private static Intent launch(int classId) {
        // Each extra key is filled from a longtermgoals string resource found by name, so the
        // fragments get the same values the app would pass.
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        Intent intent = new Intent(context, MAMasterLibrary.class).putExtra("classID", classId);
        String[][] keys = {{"itemid", "longtermgoalsitemid"}, {"spinnerid", "longtermgoalsspinnerid"},
                {"tablename", "longtermgoalstablename"}, {"titlename", "longtermgoalstitlename"},
                {"imagename", "longtermgoalsimage1"}, {"startname", "longtermgoalsstartdate"},
                {"endname", "longtermgoalsenddate"}, {"col1name", "longtermgoalscolumn1"},
                {"ms1name", "longtermgoalsmsbtn1"}, {"ms2name", "longtermgoalsmsbtn2"},
                {"ms3name", "longtermgoalsmsbtn3"}, {"ms4name", "longtermgoalsmsbtn4"},
                {"ms5name", "longtermgoalsmsbtn5"}, {"col1guide0", "longtermgoalsmsgs0"},
                {"col1guide1", "longtermgoalsmsgs1"}, {"col1guide2", "longtermgoalsmsgs2"},
                {"labels0", "longtermgoalslabels0"}, {"labels1", "longtermgoalslabels1"},
                {"labels2", "longtermgoalslabels2"}};
        for (String[] key : keys) {
            // getIdentifier returns 0 for an unknown name, and getString(0) throws
            // Resources.NotFoundException, so every name in the table must exist as a string.
            intent.putExtra(key[0], res.getString(res.getIdentifier(key[1], "string", context.getPackageName())));
        }
        return intent.putExtra("hintsarray", res.getStringArray(R.array.longtermgoalshints));
    }

    /**
     * Sets up the app's database, adds the user goal GOAL (index 2, after the two built-in rows)
     * with milestones, selects it, and starts the tool through MAMasterLibrary.
     */
    private ActivityController<MAMasterLibrary> prepare(Intent intent) {
        // Building MoodSentry first creates and seeds the database, so the goal inserted next
        // comes after the two built-in rows, at spinner index 2.
        MoodSentry home = Robolectric.buildActivity(MoodSentry.class).setup().get();
        ContentValues goal = new ContentValues();
        goal.put("title", GOAL);
        goal.put("ltgtext", "Train four times a week");
        // Dates are stored as year/month/day text with a one-based, unpadded month; the
        // date-picker test reads its starting month from these values.
        goal.put("ltgstart", "2030/1/2");
        goal.put("ltgend", "2030/6/30");
        for (int n = 1; n <= 5; n++) {
            goal.put("ms" + n + "title", "Step " + n);
        }
        // The connection is closed before the host opens its own.
        try (SQLiteDatabase db = database(home)) {
            db.insertOrThrow("longtermgoals", null, goal);
        }
        // Position 2 selects GOAL when the host first reads the spinner.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putInt("ltgSpinnerpos", 2).commit();
        // The provider is registered before the host exists, because a stored picture may be
        // opened during setup.
        Robolectric.setupContentProvider(PngProvider.class, PngProvider.AUTHORITY);
        // The controller is returned without setup, so a caller can still change rows or
        // preferences before the fragment reads them.
        ActivityController<MAMasterLibrary> controller = Robolectric.buildActivity(MAMasterLibrary.class, intent);
        host = controller.get();
        return controller;
    }

    private void open(int classId) {
        prepare(launch(classId)).setup();
    }

    private static SQLiteDatabase database(Context context) {
        // Opens the app's database file by path, read-write, as a new connection on each call.
        return SQLiteDatabase.openDatabase(context.getDatabasePath("moodsentry.sqlite").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
    }

    /** The value of column in the row titled title, or null if there is no such row. */
    private String stored(String title, String column) {
        try (SQLiteDatabase db = database(host);
             Cursor row = db.rawQuery("SELECT " + column + " FROM longtermgoals WHERE title=?", new String[] {title})) {
            // Only the first matching row is read.
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    private String text(int viewId) {
        return ((TextView) host.findViewById(viewId)).getText().toString();
    }

    private String selectedTitle() {
        return (String) ((Spinner) host.findViewById(R.id.viewSpinner0)).getSelectedItem();
    }

    private void menu(int itemId) {
        shadowOf(host).clickMenuItem(itemId);
        ShadowLooper.idleMainLooper();
    }

    private void click(int viewId) {
        host.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types text into the editor the host shows and saves it. */
    private void saveInEditor(String text) {
        ((EditText) host.findViewById(R.id.editTextText)).setText(text);
        click(R.id.editTextSaveBtn);
    }

    /** Two quick taps on the view's centre, sent through the window as a finger would. */
    private void doubleTap(int viewId) {
        View view = host.findViewById(viewId);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // getLocationInWindow gives window coordinates, which is what dispatching through the root
        // view expects.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Two presses 10 ms long, 100 ms apart, fall inside the usual double-tap timeout, so a
        // gesture detector on the view reports a double tap.
        for (long down : new long[] {t, t + 100}) {
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, x, y, 0));
        }
        // Idling runs posted gesture callbacks and any dialog or activity start they trigger.
        ShadowLooper.idleMainLooper();
    }

    private void assertMessage(int stringId) {
        // The newest dialog must be an AlertDialog that is still showing; the cast fails if the
        // latest dialog is of another kind.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(host.getString(stringId), shadowOf(dialog).getMessage().toString());
    }

    private Bitmap shownImage(int imageViewId) {
        // Assumes the view holds a BitmapDrawable; both a decoded picture and the text banner are
        // shown that way here.
        return ((BitmapDrawable) ((ImageView) host.findViewById(imageViewId)).getDrawable()).getBitmap();
    }

    /** The image view shows the prompt drawn as text, as TextBannerDrawable draws it. */
    private void assertBanner(int imageViewId, String prompt) {
        // sameAs compares size, config and pixels, so the banner must be drawn with exactly this
        // prompt text.
        assertTrue(shownImage(imageViewId).sameAs(new TextBannerDrawable(host).renderText(host, prompt)));
    }

    // ---- shared jobs: each runs for both tools --------------------------------------------

    /** Picks a record, adds one (title, then its description), renames it and deletes it. */
    private void pickAddRenameDelete(Runnable afterAdd) {
        ((Spinner) host.findViewById(R.id.viewSpinner0)).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(stored(selectedTitle(), "ltgtext"), text(R.id.viewCurrentText0));

        click(R.id.viewCreateNewRecord);
        // The first editor after the create button takes the title.
        saveInEditor("Learn Welsh");
        saveInEditor("Ten words a day");  // a new record opens its description editor at once
        assertEquals("Learn Welsh", selectedTitle());
        assertEquals("Ten words a day", stored("Learn Welsh", "ltgtext"));
        assertEquals("Ten words a day", text(R.id.viewCurrentText0));
        // Runs the tool's own checks while the new record is still selected.
        afterAdd.run();

        menu(R.id.menu_edit_title);
        saveInEditor("Learn Breton");
        assertEquals("Learn Breton", selectedTitle());
        assertEquals("Ten words a day", stored("Learn Breton", "ltgtext"));
        // Renaming updates the row in place, so no row keeps the old title.
        assertNull(stored("Learn Welsh", "title"));

        menu(R.id.menu_delete);
        assertNull(stored("Learn Breton", "title"));
        // After the delete, the selection falls back to GOAL, leaving the two built-in rows and
        // GOAL.
        assertEquals(GOAL, selectedTitle());
        assertEquals(3, ((Spinner) host.findViewById(R.id.viewSpinner0)).getCount());
    }

    private void editDescription(Runnable openEditor) {
        openEditor.run();
        // The editor opens with GOAL's stored description, because prepare selected GOAL.
        assertEquals("Train four times a week", text(R.id.editTextText));
        saveInEditor("Run every other day");
        assertEquals("Run every other day", stored(GOAL, "ltgtext"));
        assertEquals("Run every other day", text(R.id.viewCurrentText0));
    }

    /** A double tap on the image opens the document picker; the answer is stored and shown. */
    private void pickShowAndClearImage(int imageViewId) {
        doubleTap(imageViewId);
        IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
        // The double tap must start a document-open request for any image type through
        // startActivityForResult.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // Returning RESULT_OK with IMAGE and a read grant completes the pick. The host then stores
        // the address, keeps a persisted permission and decodes the picture through PngProvider.
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(IMAGE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        ShadowLooper.idleMainLooper();

        assertEquals(IMAGE.toString(), stored(GOAL, "ltgimage"));
        // The persisted grant list holds IMAGE, so the permission lasts past this result.
        assertEquals(IMAGE, host.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(3, shownImage(imageViewId).getWidth());
        assertEquals(2, shownImage(imageViewId).getHeight());

        menu(R.id.menu_clear_image);
        // Clearing stores an empty string, not null, and the image view falls back to the imgmsgs0
        // prompt.
        assertEquals("", stored(GOAL, "ltgimage"));
        assertBanner(imageViewId, host.getString(R.string.imgmsgs0));
    }

    /** Without an image the prompt shows as the image: with the title on built-in rows. */
    private void bannerWithoutImage(int imageViewId) {
        assertBanner(imageViewId, host.getString(R.string.imgmsgs0));
        // Shows that the banner check can fail: other text renders a different bitmap.
        assertFalse(shownImage(imageViewId).sameAs(new TextBannerDrawable(host).renderText(host, "Other text")));
        ((Spinner) host.findViewById(R.id.viewSpinner0)).setSelection(0);
        ShadowLooper.idleMainLooper();
        assertBanner(imageViewId, host.getString(R.string.imgmsgs1) + " " + selectedTitle());
    }

    /** Email goes out through a chooser, with the record's title in the subject. */
    private Intent email() {
        // MailApp.install makes a mail handler resolvable; the host then wraps the email intent in
        // a chooser.
        MailApp.install();
        menu(R.id.menu_email);
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject is the itemid string, the msg_separator0 string, then the title.
        assertEquals(host.getString(R.string.longtermgoalsitemid) + host.getString(R.string.msg_separator0) + GOAL,
                email.getStringExtra(Intent.EXTRA_SUBJECT));
        return email;
    }

    private void hints() {
        menu(R.id.menu_hints_fragment);
        String[] hints = host.getResources().getStringArray(R.array.longtermgoalshints);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each hint row's TextView must show the matching entry of longtermgoalshints, in order,
        // with nothing extra.
        ListAdapter rows = dialog.getListView().getAdapter();
        assertEquals(hints.length, rows.getCount());
        for (int i = 0; i < hints.length; i++) {
            assertEquals(hints[i], ((TextView) rows.getView(i, null, dialog.getListView())).getText().toString());
        }
    }

    // ---- LongTermGoalsImageFragment (class id 7) -----------------------------------------

    @Test
    public void goalsArePickedAddedRenamedAndDeleted() {
        open(GOALS);
        assertTrue(host.getFragmentManager().findFragmentById(R.id.tool_fragment_frame)
                instanceof LongTermGoalsImageFragment);
        // New image goals get the default titles "Milestone 1" through "Milestone 5", and the
        // third is shown in its row.
        pickAddRenameDelete(() -> {  // a new goal has the default milestone names
            for (int n = 1; n <= 5; n++) {
                assertEquals("Milestone " + n, stored("Learn Welsh", "ms" + n + "title"));
            }
            assertEquals("Milestone 3", text(R.id.longTermGoalsMS3Name));
        });
    }

    @Test
    public void goalDescriptionIsEditedInTheEditor() {
        open(GOALS);
        // For goals a customize button opens the description editor; records use a double tap on
        // the text.
        editDescription(() -> click(R.id.viewCustomize));
    }

    @Test
    public void goalImageIsPickedByDoubleTapShownAndCleared() {
        open(GOALS);
        pickShowAndClearImage(R.id.viewLTGImage1);
    }

    @Test
    public void goalWithoutImageShowsPromptAsImage() {
        open(GOALS);
        bannerWithoutImage(R.id.viewLTGImage1);
    }

    @Test
    public void goalDatesAreSetThroughTheDatePicker() {
        open(GOALS);
        // Each entry holds a view id, a year, a zero-based month and a day.
        int[][] fields = {{R.id.viewDate1, 2030, 2, 9}, {R.id.viewDate2, 2031, 11, 25}};
        for (int[] field : fields) {
            doubleTap(field[0]);
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // The stored months, first and sixth, open the picker at indices 0 and 5.
            assertEquals(field[0] == R.id.viewDate1 ? 0 : 5, picker.getDatePicker().getMonth());  // from the stored date
            picker.updateDate(field[1], field[2], field[3]);
            picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        // Month index 2 from the picker is stored as 3: the stored month is one-based and
        // unpadded.
        assertEquals("2030/3/9", stored(GOAL, "ltgstart"));
        assertEquals("2031/12/25", stored(GOAL, "ltgend"));
        assertEquals("2030/3/9", text(R.id.viewDate1));
        assertEquals("2031/12/25", text(R.id.viewDate2));
    }

    /** The milestone fragment that the step places in the frame, with its arguments. */
    private Bundle milestoneShown(Runnable step) {
        step.run();
        // The frame must hold a MilestoneFragment whose arguments name GOAL and longtermgoals; the
        // arguments are returned for more checks.
        Fragment shown = host.getFragmentManager().findFragmentById(R.id.tool_fragment_frame);
        assertTrue(shown instanceof MilestoneFragment);
        assertEquals(GOAL, shown.getArguments().getString("recordid"));
        assertEquals("longtermgoals", shown.getArguments().getString("tablename"));
        return shown.getArguments();
    }

    @Test
    public void milestoneRowOpensThatMilestone() {
        open(GOALS);
        // The seeded ms3title, "Step 3", is shown in the third milestone row.
        assertEquals("Step 3", text(R.id.longTermGoalsMS3Name));
        // MilestoneFragment and LongTermGoalsFragment count milestones from 0
        assertEquals(2, milestoneShown(() -> click(R.id.longTermGoalsItem3)).getInt("milestone"));
    }

    @Test
    public void reminderOpensItsGoalsMilestoneStraightAway() {
        // The reminder extras name goal 2 and milestone 4.
        ActivityController<MAMasterLibrary> controller = prepare(launch(GOALS)
                .putExtra("launchlongtermgoals", true).putExtra("longtermgoalnum", 2).putExtra("ltgmilestonenum", 4));
        // Setting the saved spinner position to 0 shows that the extras, not the saved position,
        // choose the goal: recordid is still GOAL.
        PreferenceManager.getDefaultSharedPreferences(host).edit().putInt("ltgSpinnerpos", 0).commit();
        assertEquals(4, milestoneShown(controller::setup).getInt("milestone"));
        // The host removes the launch flag from its intent once it has acted on it.
        assertFalse(host.getIntent().hasExtra("launchlongtermgoals"));
    }

    @Test
    public void goalIsEmailedWithDatesDescriptionAndMilestones() {
        open(GOALS);
        // The body lines are joined with the system line separator: start label and date, end
        // label and date, description label, description, then the five milestone names.
        assertEquals(String.join(System.getProperty("line.separator"),
                host.getString(R.string.longtermgoalslabels1) + " 2030/1/2",
                host.getString(R.string.longtermgoalslabels2) + " 2030/6/30",
                host.getString(R.string.longtermgoalslabels0), "Train four times a week",
                "Step 1", "Step 2", "Step 3", "Step 4", "Step 5"), email().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goalHintsAreShown() {
        open(GOALS);
        hints();
    }

    // ---- RecordImageFragment (class id 11) -----------------------------------------------

    @Test
    public void recordsArePickedAddedRenamedAndDeleted() {
        open(RECORDS);
        assertTrue(host.getFragmentManager().findFragmentById(R.id.tool_fragment_frame)
                instanceof RecordImageFragment);
        // Record tools have no milestones, so nothing more is checked after the add.
        pickAddRenameDelete(() -> { });
    }

    @Test
    public void recordDescriptionIsEditedInTheEditor() {
        open(RECORDS);
        // In the record tool the description editor opens by a double tap on the text itself.
        editDescription(() -> doubleTap(R.id.viewCurrentText0));
    }

    @Test
    public void recordImageIsPickedByDoubleTapShownAndCleared() {
        open(RECORDS);
        pickShowAndClearImage(R.id.viewImage1);
    }

    @Test
    public void recordWithoutImageShowsPromptAsImage() {
        open(RECORDS);
        bannerWithoutImage(R.id.viewImage1);
    }

    @Test
    public void recordIsEmailedWithItsDescription() {
        open(RECORDS);
        // A record's body is only the description label, a line separator and the description.
        assertEquals(host.getString(R.string.longtermgoalslabels0) + System.getProperty("line.separator")
                + "Train four times a week", email().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void recordHintsAreShown() {
        open(RECORDS);
        hints();
    }

    // ---- rules the jobs rest on ----------------------------------------------------------

    @Test
    public void builtInGoalsCannotBeRenamedDeletedOrImaged() {
        open(GOALS);
        ((Spinner) host.findViewById(R.id.viewSpinner0)).setSelection(1);
        ShadowLooper.idleMainLooper();
        String example = selectedTitle();
        menu(R.id.menu_edit_title);
        assertMessage(R.string.oopsnotice2);
        menu(R.id.menu_delete);
        assertMessage(R.string.oopsnotice0);
        doubleTap(R.id.viewLTGImage1);
        assertMessage(R.string.oopsnotice2);
        // No picker request was started for the built-in row.
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        // The built-in row is still stored under its title.
        assertEquals(example, stored(example, "title"));
    }

    @Test
    public void duplicateRecordTitleIsRefused() {
        open(RECORDS);
        click(R.id.viewCreateNewRecord);
        // GOAL already exists, so the new title is refused with duptitle.
        saveInEditor(GOAL);
        assertMessage(R.string.duptitle);
        try (SQLiteDatabase db = database(host)) {
            // The title still occurs exactly once.
            assertEquals(1, DatabaseUtils.queryNumEntries(db, "longtermgoals", "title=?", new String[] {GOAL}));
        }
    }

    @Test
    public void goalsStopAtTheirMaximum() {
        open(GOALS);
        // The cap is e raised to the NUM_ITEMS_FACTOR_5 value, truncated. Three rows exist at
        // indices 0 to 2, and n = 3 up to max - 1 adds the rest, so the table ends with max rows
        // and the newest at index max - 1.
        int max = (int) Math.exp(Double.parseDouble(host.getString(R.string.NUM_ITEMS_FACTOR_5)));
        for (int n = 3; n < max; n++) {
            click(R.id.viewCreateNewRecord);
            saveInEditor("Goal " + n);
            // Each new goal is given an empty description to finish its editors.
            saveInEditor("");
        }
        assertEquals(max - 1, ((Spinner) host.findViewById(R.id.viewSpinner0)).getSelectedItemPosition());
        click(R.id.viewCreateNewRecord);
        // One more create is refused with oopsnotice4, and the image fragment stays in the frame.
        assertMessage(R.string.oopsnotice4);
        assertTrue(host.getFragmentManager().findFragmentById(R.id.tool_fragment_frame)
                instanceof LongTermGoalsImageFragment);
    }

    @Test
    public void unreadableImageIsDroppedWithANotice() {
        // The picture address is changed before setup, so the first load already meets the
        // unreadable file.
        ActivityController<MAMasterLibrary> controller = prepare(launch(RECORDS));
        try (SQLiteDatabase db = database(host)) {
            ContentValues gone = new ContentValues();
            gone.put("ltgimage", "content://" + PngProvider.AUTHORITY + "/gone.png");
            db.update("longtermgoals", gone, "title=?", new String[] {GOAL});
        }
        controller.setup();
        assertTrue(ShadowToast.showedToast(host.getString(R.string.imgmsgs2)));
        // For a user row the host shows the imgmsgs2 toast and clears the stored address to "".
        assertEquals("", stored(GOAL, "ltgimage"));
    }

    /** A built-in record's picture that can't be opened: its prompt shows, and the stored path stays. */
    private void unreadableBuiltInImageShowsPrompt(int classId, int imageViewId) {
        ActivityController<MAMasterLibrary> controller = prepare(launch(classId));
        String gone = "content://" + PngProvider.AUTHORITY + "/gone.png", overview;
        try (SQLiteDatabase db = database(host)) {
            // The first row in _id order is a built-in row; its title is kept for the checks
            // below.
            overview = DatabaseUtils.stringForQuery(db, "SELECT title FROM longtermgoals ORDER BY _id LIMIT 1", null);
            ContentValues values = new ContentValues();
            values.put("ltgimage", gone);
            db.update("longtermgoals", values, "title=?", new String[] {overview});
        }
        // Position 0 makes the host open on that built-in row.
        PreferenceManager.getDefaultSharedPreferences(host).edit().putInt("ltgSpinnerpos", 0).commit();
        controller.setup();
        assertTrue(ShadowToast.showedToast(host.getString(R.string.imgmsgs2)));
        assertBanner(imageViewId, host.getString(R.string.imgmsgs1) + " " + overview);
        // Unlike a user row, the built-in row keeps the stored address while the imgmsgs1 prompt
        // with its title is shown.
        assertEquals(gone, stored(overview, "ltgimage"));
    }

    @Test
    public void unreadableBuiltInGoalImageShowsPrompt() {
        unreadableBuiltInImageShowsPrompt(GOALS, R.id.viewLTGImage1);
    }

    @Test
    public void unreadableBuiltInRecordImageShowsPrompt() {
        unreadableBuiltInImageShowsPrompt(RECORDS, R.id.viewImage1);
    }

    /** The prompt is drawn at the image font size, here on a screen of twice the base density. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void promptIsDrawnAtTheImageFontSize() {
        open(RECORDS);
        Bitmap banner = shownImage(R.id.viewImage1);
        // The top-left pixel is taken as the background; a row counts as inked if any pixel in it
        // differs.
        int background = banner.getPixel(0, 0), rows = 0;
        for (int y = 0; y < banner.getHeight(); y++) {
            for (int x = 0; x < banner.getWidth(); x++) {
                if (banner.getPixel(x, y) != background) {
                    rows++;
                    break;
                }
            }
        }
        float size = host.getResources().getDimension(R.dimen.font_image);
        // Text needs some ink and no more than one and a half times the font size in rows. For
        // example, a 40 px size would allow up to 60 inked rows.
        assertTrue(rows + " rows drawn for text of " + size + " px", rows > 0 && rows <= size * 1.5f);
    }
}
