/*
 * Brings the app's SQLite data up to date when the stored previous schema version calls for it,
 * and fills app tables with entries read from resources. migrate reads db_version_prev from the
 * default SharedPreferences and picks one copy path for version 16 and another for 15 and 14. That
 * path moves user rows from a second database file into the one at getDbPath through
 * AppDatabaseHelper, and only then stores the new version. createTables passes fourteen sets of
 * column names, column types and resource prefix to insertEntriesFromResources. Both methods keep
 * the given Context in a shared field used for toasts and error text, and turn the one exception
 * type each catches into an Error.
 */
package com.CalteLin.MoodSentry;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.CalteLin.CalteLinLibrary.AppDatabaseHelper;

import java.io.IOException;

public class DatabaseUpgrader {

    /**
     * Set at the start of both public methods and read by every toast and error message, so it
     * holds whatever Context the most recent call passed in.
     */
    private Context context;

    /**
     * Performs database migrations, if necessary.
     */
    public void migrate(Context cntxt, int db_version, AppDatabaseHelper dbHelper)
    {
        context = cntxt;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // The version recorded by the last finished migration. A missing key reads as 0, which no
        // case matches, so nothing is copied.
        int db_version_prev = pref.getInt("db_version_prev", 0);

        try {

            // Shown before the switch, so it appears on every call, even when the default branch
            // does nothing.
            Toast.makeText(context, R.string.dbupdt0, Toast.LENGTH_SHORT).show();

            // Each numbered branch ends in break, so a stored 16 runs only the temp-database path
            // and never falls into the 15/14 body below it. For example, with db_version_prev 15
            // and db_version 17, the second path runs and 17 is then saved.
            switch (db_version_prev)
            {
                case 16:

                    //delete the temp database if it still exists
                    if(dbHelper.tempDbExists(context))
                        dbHelper.deleteTempDb(context);

                    // copyAssetDbToTemp runs only after the leftover temp file has been removed.
                    // getTempDbPath then gives the file whose tables attachAndCopyTables reads
                    // from.
                    dbHelper.copyAssetDbToTemp();
                    String tempFilePath = dbHelper.getTempDbPath(context);

                    // db_new is declared inside this case, but a switch body is a single Java
                    // scope, so the 15/14 branch assigns the same variable without declaring it
                    // again. Each branch opens its own handle, so no value is carried across.
                    SQLiteDatabase db_new = SQLiteDatabase.openDatabase(dbHelper.getDbPath(context), null, SQLiteDatabase.OPEN_READWRITE);
                    // This read-only handle on the temp file stays open while attachAndCopyTables
                    // copies longtermgoals and neartermgoals into db_new using the temp path. It
                    // is closed only after that copy returns.
                    SQLiteDatabase db_temp = SQLiteDatabase.openDatabase(tempFilePath, null, SQLiteDatabase.OPEN_READONLY);

                    //do row synching here
                    dbHelper.attachAndCopyTables(tempFilePath, db_new, new String[]{
                            "longtermgoals",
                            "neartermgoals"});

                    // Repeats the dbupdt0 text shown before the switch, this time after the table
                    // copy returns.
                    Toast.makeText(context, R.string.dbupdt0, Toast.LENGTH_SHORT).show();

                    // Both handles are closed before the temp file is deleted below.
                    db_new.close();
                    db_temp.close();

                    //delete the temp database
                    if(dbHelper.tempDbExists(context))
                        dbHelper.deleteTempDb(context);

                    //save the database version
                    editor.putInt("db_version_prev", db_version);
                    // The version is written only after every copy and cleanup step. An
                    // IOException thrown earlier therefore leaves db_version_prev unchanged, and
                    // the same branch is chosen on the next call. apply queues the write without
                    // waiting on disk.
                    editor.apply();

                    break;

                // Versions 15 and 14 share this body through case fall-through.
                case 15:
                case 14:

                    //delete the old database if it still exists
                    if(dbHelper.oldDbExists(context))
                        dbHelper.deleteOldDb(context);

                    // copyDbToBackup runs before copyAssetDb replaces the main file. The file at
                    // getOldDbPath, opened read-only below, is then the source for every copy and
                    // sync in this branch, and db_new is the target.
                    dbHelper.copyDbToBackup();
                    dbHelper.copyAssetDb();
                    String oldFilePath = dbHelper.getOldDbPath(context);

                    SQLiteDatabase db_old = SQLiteDatabase.openDatabase(oldFilePath, null, SQLiteDatabase.OPEN_READONLY);
                    db_new = SQLiteDatabase.openDatabase(dbHelper.getDbPath(context), null, SQLiteDatabase.OPEN_READWRITE);

                    //do row synching here
                    Toast.makeText(context, R.string.dbupdt0, Toast.LENGTH_SHORT).show();

                    // Each table goes through copyRows, syncTextColumns or syncIntColumns. In
                    // every column list the first entry is title, followed by that table's data
                    // columns.
                    dbHelper.copyRows(db_old, db_new,
                            "costbenefit",
                            new String[]{"title", "costtext", "benefittext"});

                    dbHelper.syncTextColumns(db_old, db_new,
                            "dailygoals",
                            new String[]{"title", "goaltext"});

                    dbHelper.copyRows(db_old, db_new,
                            "essays",
                            new String[]{"title", "essaytext"});

                    dbHelper.copyRows(db_old, db_new,
                            "eventrecord",
                            new String[]{"title", "eventtext", "mitigationtext"});

                    dbHelper.syncTextColumns(db_old, db_new,
                            "experiences",
                            new String[]{"title", "manicustom", "miticustom"});

                    dbHelper.copyRows(db_old, db_new,
                            "idealself",
                            new String[]{"title", "idealselftext"});

                    dbHelper.copyRows(db_old, db_new,
                            "observations",
                            new String[]{"title", "observationtext"});

                    dbHelper.syncTextColumns(db_old, db_new,
                            "prioritizations",
                            new String[]{"title", "customwork", "customhome"});

                    dbHelper.syncTextColumns(db_old, db_new,
                            "reminders",
                            new String[]{"title", "customtext", "button"});

                    // reminders is handled twice: first through syncTextColumns with its text
                    // columns, and here through syncIntColumns with launchhr and launchmin.
                    // reminders_lite repeats the same pair of calls.
                    dbHelper.syncIntColumns(db_old, db_new,
                            "reminders",
                            new String[]{"title", "launchhr", "launchmin"});

                    dbHelper.syncTextColumns(db_old, db_new,
                            "reminders_lite",
                            new String[]{"title", "customtext", "button"});

                    dbHelper.syncIntColumns(db_old, db_new,
                            "reminders_lite",
                            new String[]{"title", "launchhr", "launchmin"});

                    dbHelper.copyRows(db_old, db_new,
                            "autothoughts",
                            new String[]{"title", "situation", "thoughts", "counterthoughts"});

                    dbHelper.copyRows(db_old, db_new,
                            "barriersbreakthroughs",
                            new String[]{"title", "barriertext", "breakthroughtext"});

                    dbHelper.copyRows(db_old, db_new,
                            "eventprep",
                            new String[]{"title", "pastexptext", "whatidliketext", "whathappenedtext"});

                    // tasktimer moves all nine columns in one copyRows call, mixing the text
                    // fields, the four hour and minute fields and starttime.
                    dbHelper.copyRows(db_old, db_new,
                            "tasktimer",
                            new String[]{"title", "plannedtext", "actualtext", "planhour", "planminute", "actualhour", "actualminute", "starttime", "button"});

                    // Both handles are closed before the old file is deleted below.
                    db_old.close();
                    db_new.close();

                    //delete the old database
                    if(dbHelper.oldDbExists(context))
                        dbHelper.deleteOldDb(context);

                    //save the database version
                    editor.putInt("db_version_prev", db_version);
                    editor.apply();

                    break;

                // Any other stored value, including 0, leaves the database and the stored version
                // untouched.
                default:
                    break;
            }

            // Shown after whichever branch ran, the default included.
            Toast.makeText(context, R.string.dbupdt1, Toast.LENGTH_SHORT).show();

        } catch (IOException dbe) {

            // Only IOException from the helper calls is caught here. It becomes an unchecked Error
            // whose message is the dbupdt2 string, so callers need no throws clause.
            throw new Error(context.getResources().getString(R.string.dbupdt2));
        }
    }

    /**
     * Creates app database tables.
     */
    public void createTables(Context cntxt, AppDatabaseHelper dbHelper) {

        // Stored so the toasts and the error message below use this call's Context.
        context = cntxt;

        // Each table gets a column list, a type list of the same length where types[i] is the type
        // of column i, and a prefix ending in ic_. All three are passed together to
        // insertEntriesFromResources, so adding a column means adding to both arrays at the same
        // index.
        String[] collistE = {"title", "manidefault", "mitidefault"};
        String[] typesE = {"TEXT", "TEXT", "TEXT"};
        String prfx1 = "myexpsic_";

        // launchhr and launchmin are the two INTEGER columns here, the same ones migrate syncs
        // through syncIntColumns.
        String[] collistR = {"title", "defaulttext", "launchhr", "launchmin", "button"};
        String[] typesR = {"TEXT", "TEXT", "INTEGER", "INTEGER", "TEXT"};
        String prfx2 = "remindersic_";

        String[] collistA = {"title", "situation", "thoughts", "counterthoughts"};
        String[] typesA = {"TEXT", "TEXT", "TEXT", "TEXT"};
        String prfx3 = "autothoughtsic_";

        String[] collistB = {"title", "barriertext", "breakthroughtext"};
        String[] typesB = {"TEXT", "TEXT", "TEXT"};
        String prfx4 = "barriersbreakthroughsic_";

        String[] collistCB = {"title", "costtext", "benefittext"};
        String[] typesCB = {"TEXT", "TEXT", "TEXT"};
        String prfx5 = "costbenefitic_";

        String[] collistEssays = {"title", "essaytext"};
        String[] typesEssays = {"TEXT", "TEXT"};
        String prfx6 = "essaysic_";

        String[] collistEventRecord = {"title", "eventtext", "mitigationtext"};
        String[] typesEventRecord = {"TEXT", "TEXT", "TEXT"};
        String prfx7 = "eventrecordic_";

        String[] collistObservations = {"title", "observationtext"};
        String[] typesObservations = {"TEXT", "TEXT"};
        String prfx8 = "observationsic_";

        String[] collistPrep = {"title", "pastexptext", "whatidliketext", "whathappenedtext"};
        String[] typesPrep = {"TEXT", "TEXT", "TEXT", "TEXT"};
        String prfx9 = "eventprepic_";

        String[] collistIS = {"title", "idealselftext"};
        String[] typesIS = {"TEXT", "TEXT"};
        String prfx10 = "idealselfic_";

        // 35 columns: title, ltgtext, ltgimage, ltgstart and ltgend, then five milestone groups
        // ms1 to ms5 of six columns each (5 + 5 × 6 = 35). typesLTG has 35 TEXT entries to match.
        String[] collistLTG = {"title", "ltgtext", "ltgimage", "ltgstart", "ltgend",
                "ms1title", "ms1text", "ms1date", "ms1reminder", "ms1statusdate", "ms1statustext",
                "ms2title", "ms2text", "ms2date", "ms2reminder", "ms2statusdate", "ms2statustext",
                "ms3title", "ms3text", "ms3date", "ms3reminder", "ms3statusdate", "ms3statustext",
                "ms4title", "ms4text", "ms4date", "ms4reminder", "ms4statusdate", "ms4statustext",
                "ms5title", "ms5text", "ms5date", "ms5reminder", "ms5statusdate", "ms5statustext"};
        String[] typesLTG = {"TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
                "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
                "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
                "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
                "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
                "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT"};
        String prfx11 = "longtermgoalsic_";

        // 12 columns: title, longtermgoal and ntgoal1 to ntgoal10, matched by 12 TEXT types.
        String[] collistNTG = {"title", "longtermgoal", "ntgoal1", "ntgoal2", "ntgoal3", "ntgoal4", "ntgoal5", "ntgoal6", "ntgoal7", "ntgoal8", "ntgoal9", "ntgoal10"};
        String[] typesNTG = {"TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT"};
        String prfx12 = "neartermgoalsic_";

        String[] collistPriority = {"title", "defaultwork", "defaulthome"};
        String[] typesPriority = {"TEXT", "TEXT", "TEXT"};
        String prfx13 = "prioritizationsic_";

        String[] collistTT = {"title", "plannedtext", "actualtext", "planhour", "planminute", "actualhour", "actualminute", "starttime", "button"};
        // The four hour and minute fields are INTEGER and starttime is DATETIME; the rest are
        // TEXT.
        String[] typesTT = {"TEXT", "TEXT", "TEXT", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "DATETIME", "TEXT"};
        String prfx14 = "tasktimeric_";

        try {

            // openReadOnly is called before any insert and close after the last one, so all
            // fourteen inserts share one opened helper.
            dbHelper.openReadOnly();

            Toast.makeText(context, R.string.dbupdt3, Toast.LENGTH_SHORT).show();

            // Tables are filled in a fixed order, each with its own column list, type list and
            // prefix from above.
            dbHelper.insertEntriesFromResources(context, "experiences", collistE, typesE, prfx1);
            dbHelper.insertEntriesFromResources(context, "reminders", collistR, typesR, prfx2);
            dbHelper.insertEntriesFromResources(context, "autothoughts", collistA, typesA, prfx3);
            dbHelper.insertEntriesFromResources(context, "barriersbreakthroughs", collistB, typesB, prfx4);
            dbHelper.insertEntriesFromResources(context, "costbenefit", collistCB, typesCB, prfx5);
            dbHelper.insertEntriesFromResources(context, "essays", collistEssays, typesEssays, prfx6);
            dbHelper.insertEntriesFromResources(context, "eventrecord", collistEventRecord, typesEventRecord, prfx7);
            dbHelper.insertEntriesFromResources(context, "observations", collistObservations, typesObservations, prfx8);
            dbHelper.insertEntriesFromResources(context, "eventprep", collistPrep, typesPrep, prfx9);
            dbHelper.insertEntriesFromResources(context, "idealself", collistIS, typesIS, prfx10);
            dbHelper.insertEntriesFromResources(context, "longtermgoals", collistLTG, typesLTG, prfx11);
            dbHelper.insertEntriesFromResources(context, "neartermgoals", collistNTG, typesNTG, prfx12);
            dbHelper.insertEntriesFromResources(context, "prioritizations", collistPriority, typesPriority, prfx13);
            dbHelper.insertEntriesFromResources(context, "tasktimer", collistTT, typesTT, prfx14);

            dbHelper.close();

            Toast.makeText(context, R.string.dbupdt4, Toast.LENGTH_SHORT).show();

        } catch (SQLException sqle) {

            // Only android.database.SQLException is caught here; it becomes an Error carrying the
            // dbupdt5 string.
            throw new Error(context.getResources().getString(R.string.dbupdt5));
        }
    }
}
