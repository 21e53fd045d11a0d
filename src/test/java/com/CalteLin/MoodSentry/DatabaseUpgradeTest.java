/*
 * Checks that MoodSentry, when started over a database whose stored version is older, carries the
 * user's own rows into the packaged tables and records the new version. Each test copies the
 * packaged v17 asset, stamps it with an older version number and adds rows a user could have made.
 * It then builds the MoodSentry activity, so its startup does the work, and reads the resulting
 * tables back with plain SQL. The free-edition test puts that same older file under a fake
 * installed package and points the free package's preferences at it, so the activity finds it
 * there. Every comparison depends on rows being read in _id order.
 */
package com.CalteLin.MoodSentry;

import static com.CalteLin.CalteLinLibrary.RemindersTest.alarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.CalteLin.CalteLinLibrary.RemindersFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Issue #15: upgrades from the app's older databases and the free edition's import. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    /**
     * Application context, used here for the database path, the assets and the default
     * preferences.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the flag is stored before any activity built later in
        // the test reads the default preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("EULA_accepted", true).commit();
    }

    /**
     * An older database at file: the packaged tables with their overview and example rows, plus
     * the user's own essay, autothoughts row and long-term goal, custom texts on both experiences,
     * the Morning reminder at 7:15 and On, and a fifth reminder that the package doesn't hold.
     */
    private void olderDatabase(File file, int version) throws IOException {
        // Creates the databases directory, or the free/ directory for the free edition, which need
        // not exist yet; Files.copy would fail without it.
        file.getParentFile().mkdirs();
        try (InputStream asset = context.getAssets().open("moodsentry_v17.sqlite")) {
            // REPLACE_EXISTING lets the copy overwrite a database file already at that path
            // instead of throwing.
            Files.copy(asset, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // The schema and packaged rows are those of the v17 asset; only the stored version
            // number is set back, so the file reads as older than it is.
            db.setVersion(version);
            // User rows get their _id on insert, after the packaged rows, which is why
            // assertMigrated expects each of them third.
            db.execSQL("INSERT INTO essays (title, essaytext) VALUES (?, ?)", new Object[]{"My week", "It went well."});
            db.execSQL("INSERT INTO autothoughts (title, situation) VALUES (?, ?)", new Object[]{"Late bus", "Waiting."});
            db.execSQL("INSERT INTO longtermgoals (title) VALUES (?)", new Object[]{"Learn to sail"});
            // Sets a custom text on every experience row, giving "My Overview" and "My Example:
            // stress" for the two packaged rows.
            db.execSQL("UPDATE experiences SET manicustom = 'My ' || title");
            db.execSQL("UPDATE reminders SET launchhr = 7, launchmin = 15, button = 'On' WHERE title = ?",
                    new Object[]{"Morning"});
            // A fifth reminder that the package doesn't hold; assertMigrated expects only four
            // reminders, so this row must not reach the upgraded database.
            db.execSQL("INSERT INTO reminders (title, launchhr, launchmin, button) VALUES ('Night', 22, 0, 'Off')");
        }
    }

    private MoodSentry startAt(int previousVersion) throws IOException {
        // The file at the activity's database path and the db_version_prev preference are given
        // the same older version, so the two agree.
        olderDatabase(context.getDatabasePath("moodsentry.sqlite"), previousVersion);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("db_version_prev", previousVersion).commit();
        // setup() runs create, start and resume, so any upgrade done at startup has finished when
        // this returns.
        return Robolectric.buildActivity(MoodSentry.class).setup().get();
    }

    /** One column of every row of table in _id order, each row's values joined by "|". */
    private static List<String> column(File file, String table, String columns) {
        List<String> values = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT " + columns + " FROM " + table + " ORDER BY _id", null)) {
            while (c.moveToNext()) {
                // String.valueOf turns a null first value into "null", and append does the same
                // for later ones, so NULL columns read as "null" instead of throwing; a row
                // Morning, 7, 15, On becomes "Morning|7|15|On".
                StringBuilder row = new StringBuilder(String.valueOf(c.getString(0)));
                for (int i = 1; i < c.getColumnCount(); i++) {
                    row.append('|').append(c.getString(i));
                }
                values.add(row.toString());
            }
        }
        return values;
    }

    private List<String> column(String table, String columns) {
        return column(context.getDatabasePath("moodsentry.sqlite"), table, columns);
    }

    /** The user's rows follow the packaged ones; custom texts and the reminder are carried over. */
    private void assertMigrated(File db) {
        // Packaged rows come first and the user's row is appended after them, so both order and
        // content are checked.
        assertEquals(List.of("Overview", "Example: a hard week", "My week"), column(db, "essays", "title"));
        assertEquals(List.of("Overview", "Example: no reply", "Late bus"), column(db, "autothoughts", "title"));
        assertEquals(List.of("My Overview", "My Example: stress"), column(db, "experiences", "manicustom"));
        // Morning keeps the user's 7:15 and On, the other packaged reminders keep their values,
        // and the user's Night reminder is absent.
        assertEquals(List.of("Overview|0|0|Off", "Morning|7|15|On", "Midday|11|30|Off", "Evening|21|0|Off"),
                column(db, "reminders", "title, launchhr, launchmin, button"));
        // Only the row count is checked for prioritizations, which the setup leaves untouched.
        assertEquals(5, column(db, "prioritizations", "title").size());
    }

    @Test
    public void upgradeFrom14KeepsTheUsersRowsAfterThePackagedOnesAndRemindersOpen() throws IOException {
        MoodSentry activity = startAt(14);
        assertMigrated(context.getDatabasePath("moodsentry.sqlite"));
        // After the upgrade the stored previous-version preference has moved to 17.
        assertEquals(17, PreferenceManager.getDefaultSharedPreferences(context).getInt("db_version_prev", 0));

        // The licence flag is set by hand before the click, because the test needs the reminders
        // screen reached.
        activity.licensed = true;
        activity.findViewById(R.id.mainLaunchRems).performClick();
        // Runs the posted fragment transaction, so findFragmentById can see the reminders
        // fragment.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.selection_fragment_frame)
                instanceof RemindersFragment);
    }

    @Test
    public void upgradeFrom16TakesTheGoalTablesFromThePackageAndKeepsTheRest() throws IOException {
        startAt(16);
        // From version 16 both goal tables hold only the packaged rows: the user's "Learn to sail"
        // goal is gone, while essays and reminders keep the user's data.
        assertEquals(List.of("Overview", "Example: run a 5K"), column("longtermgoals", "title"));
        assertEquals(List.of("Overview", "Example: run a 5K"), column("neartermgoals", "title"));
        assertEquals("My week", column("essays", "title").get(2));
        assertEquals("Morning|7|15|On", column("reminders", "title, launchhr, launchmin, button").get(1));
    }

    @Test
    public void freeEditionAt15IsCopiedItsRemindersSwitchedOffAlarmsSetAndMigrated() throws IOException {
        PackageInfo free = new PackageInfo();
        // A fake free-edition package whose data directory is files/free inside this app,
        // registered with the shadow package manager so createPackageContext can resolve it.
        free.packageName = "com.CalteLin.MoodSentryFree";
        free.applicationInfo = new ApplicationInfo();
        free.applicationInfo.packageName = free.packageName;
        free.applicationInfo.dataDir = new File(context.getFilesDir(), "free").getPath();
        shadowOf(context.getPackageManager()).installPackage(free);
        File freeDb = new File(context.getFilesDir(), "free/moodsentryfree.sqlite");
        // The free database is stamped as version 15 and holds the same user rows as in the other
        // tests.
        olderDatabase(freeDb, 15);
        try {
            // The free package's own preferences hold the path to its database and its version,
            // written through its package context.
            context.createPackageContext(free.packageName, 0)
                    .getSharedPreferences("moodsentryfree_prefs", Context.MODE_PRIVATE).edit()
                    .putString("path2freeDB", freeDb.getPath()).putInt("freeDBVersion", 15).commit();
        } catch (Exception e) {
            // createPackageContext declares a checked exception; any failure here becomes an
            // assertion error.
            throw new AssertionError(e);
        }

        // Nothing was placed at the app's own database path before this startup.
        Robolectric.buildActivity(MoodSentry.class).setup();

        assertMigrated(context.getDatabasePath("moodsentry.sqlite"));
        // All five reminder rows of the free database, the user's Night included, are expected to
        // be switched Off.
        assertEquals(List.of("Off", "Off", "Off", "Off", "Off"), column(freeDb, "reminders", "button"));
        // An alarm is expected for reminder 1, looked up through RemindersTest.alarm.
        assertNotNull(alarm(context, 1));
        assertEquals(17, PreferenceManager.getDefaultSharedPreferences(context).getInt("db_version_prev", 0));
    }
}
