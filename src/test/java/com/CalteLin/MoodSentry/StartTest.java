/*
 * Tests what happens when MoodSentry starts: the EULA dialog, first-start database seeding, the
 * licence refusal, the home rows and the one- and two-pane layouts. start() builds the activity
 * and idles the main looper. dialogWith looks through Robolectric's record of shown dialogs for
 * one matching a title or message. Robolectric gives each test fresh preferences and app files, so
 * every test begins as a first start; two tests build the activity twice within one test to see a
 * second start.
 */
package com.CalteLin.MoodSentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalteLin.CalteLinLibrary.RemindersFragment;
import com.CalteLin.CalteLinLibrary.TwoWindowFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


/** Issue #3: MoodSentry launches to its home list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static MoodSentry start() {
        MoodSentry activity = Robolectric.buildActivity(MoodSentry.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The shown alert dialog whose title (or, failing that, message) is the given text. */
    private static AlertDialog dialogWith(String text) {
        // String.valueOf turns a missing title into "null", so a dialog without a title can still
        // be matched by its message.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
                    || text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static void click(MoodSentry activity, int viewId) {
        activity.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Fragment fragmentIn(MoodSentry activity, int frameId) {
        return activity.getFragmentManager().findFragmentById(frameId);
    }

    private static long rows(SQLiteDatabase db, String table) {
        return DatabaseUtils.queryNumEntries(db, table);
    }

    @Test
    public void eulaShownOnFirstStartAcceptedOnce() {
        MoodSentry first = start();
        AlertDialog eula = dialogWith(first.getString(R.string.eula_title));
        assertNotNull(eula);
        // Accepting stores EULA_accepted. After ShadowDialog.reset clears the list of shown
        // dialogs, a second start in the same test finds the flag and shows no EULA.
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(first).getBoolean("EULA_accepted", false));

        ShadowDialog.reset();
        start();
        assertNull(dialogWith(first.getString(R.string.eula_title)));
    }

    @Test
    public void recreatedHomeShowsOneList() {
        // Recreation must restore the home list without adding a second copy.
        MoodSentry activity = Robolectric.buildActivity(MoodSentry.class).setup().recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, activity.getFragmentManager().getFragments().size());
        assertTrue(fragmentIn(activity, R.id.selection_fragment_frame) instanceof MainFragment);
    }

    @Test
    public void eulaRefuseFinishesActivity() {
        MoodSentry activity = start();
        AlertDialog eula = dialogWith(activity.getString(R.string.eula_title));
        // Refusing finishes the activity and leaves the flag unset.
        eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("EULA_accepted", false));
    }

    @Test
    public void firstStartInstallsAndSeedsDatabase() {
        MoodSentry activity = start();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                activity.getDatabasePath("moodsentry.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            // These are the seeded row counts: 7 daily goals, 4 reminders and 5 prioritizations,
            // with 2 rows in each tool table.
            assertEquals(7, rows(db, "dailygoals"));
            assertEquals(4, rows(db, "reminders"));
            assertEquals(5, rows(db, "prioritizations"));
            for (String table : new String[]{"experiences", "autothoughts", "barriersbreakthroughs", "costbenefit",
                    "essays", "eventrecord", "observations", "eventprep", "idealself", "longtermgoals",
                    "neartermgoals", "tasktimer"}) {
                assertEquals(table, 2, rows(db, table));  // the overview and example rows
            }
        } finally {
            db.close();
        }
    }

    @Test
    public void secondStartKeepsDatabaseWithoutReseeding() {
        // The first activity creates the database and is destroyed. If the second start seeded
        // again, the counts would double to 8 reminders and 4 experiences.
        Robolectric.buildActivity(MoodSentry.class).setup().destroy();
        MoodSentry again = start();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                again.getDatabasePath("moodsentry.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            assertEquals(4, rows(db, "reminders"));
            assertEquals(2, rows(db, "experiences"));
        } finally {
            db.close();
        }
    }

    @Test
    public void licenceRefusedShowsMessageAndRowsStartNothing() {
        MoodSentry activity = start();
        // No licence is granted in the test environment, so the refusal message shows and licensed
        // stays false.
        assertNotNull(dialogWith(activity.getString(R.string.dont_allow_message)));
        assertFalse(activity.licensed);
        // The default here is true, so reading false proves that the app stored false for
        // ok2setrems.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ok2setrems", true));

        // All five rows are clicked while unlicensed; none starts an activity or replaces the home
        // list.
        click(activity, R.id.mainLaunchRefs);
        click(activity, R.id.mainLaunchMyExp);
        click(activity, R.id.mainLaunchRems);
        click(activity, R.id.mainLaunchJournalingTools);
        click(activity, R.id.mainLaunchThrivingTools);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(fragmentIn(activity, R.id.selection_fragment_frame) instanceof MainFragment);
    }

    @Test
    public void licensedHomeRowsStartTheirScreensAndTools() {
        // Each check builds its own fresh activity, so an intent recorded by one click cannot be
        // taken by another check.
        assertStarted(licensedClick(R.id.mainLaunchRefs), MSListReferences.class);
        assertPlaced(R.id.mainLaunchMyExp, TwoWindowFragment.class);
        assertPlaced(R.id.mainLaunchRems, RemindersFragment.class);
        assertStarted(licensedClick(R.id.mainLaunchJournalingTools), MSListJournalingTools.class);
        assertStarted(licensedClick(R.id.mainLaunchThrivingTools), MSListThrivingTools.class);
    }

    private static MoodSentry licensedClick(int rowId) {
        MoodSentry activity = start();
        activity.licensed = true;
        click(activity, rowId);
        return activity;
    }

    private static void assertStarted(MoodSentry activity, Class<?> screen) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    /** The row places the tool in the one-pane frame, on the back stack. */
    private static void assertPlaced(int rowId, Class<? extends Fragment> tool) {
        MoodSentry activity = start();
        activity.licensed = true;
        activity.findViewById(rowId).performClick();
        ShadowLooper.idleMainLooper();
        Fragment placed = activity.getFragmentManager().findFragmentById(R.id.selection_fragment_frame);
        assertTrue(tool.isInstance(placed));
        // Exactly one back-stack entry means the tool was added once, so back returns to the list.
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void twoPanesShowWelcomeBesideTheList() {
        MoodSentry activity = start();
        View toolFrame = activity.findViewById(R.id.tool_fragment_frame);
        assertEquals(View.VISIBLE, toolFrame.getVisibility());
        // The sw600dp-land resources set portrait_mode to false, and the activity requests
        // landscape to match.
        assertFalse(activity.getResources().getBoolean(R.bool.portrait_mode));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(fragmentIn(activity, R.id.selection_fragment_frame) instanceof MainFragment);
        assertTrue(fragmentIn(activity, R.id.tool_fragment_frame) instanceof WelcomeFragment);
        TextView text = (TextView) activity.findViewById(R.id.viewWelcomeText);
        assertEquals(activity.getString(R.string.welcome_message), text.getText().toString());
        ImageView image = (ImageView) activity.findViewById(R.id.viewWelcomeImage);
        // Checks that the welcome image was created from the feature drawable resource.
        assertEquals(R.drawable.mood_sentry_feature, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void onePaneTitleAndPortraitOrientation() {
        MoodSentry activity = start();
        assertEquals(activity.getString(R.string.maintitle), activity.getTitle().toString());
        assertTrue(activity.getResources().getBoolean(R.bool.portrait_mode));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The one-pane layout has no tool frame at all.
        assertNull(activity.findViewById(R.id.tool_fragment_frame));
    }
}
