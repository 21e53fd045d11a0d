/*
 * Drives MoodSentry's options menu through the Robolectric shadows and checks what each item does.
 * Backup and restore copy the database file to and from mood_apps/moodsentry.sqlite on external
 * storage and show a toast for each outcome. Details starts a view intent, and hints shows a list
 * dialog. Each test gets a fresh activity from the field initialisers, because JUnit builds a new
 * instance for every test.
 */
package com.CalteLin.MoodSentry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Issue #4, job 1: the home screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

    /**
     * Built during construction, before any test body sets the external storage state.
     */
    private final MoodSentry home = Robolectric.buildActivity(MoodSentry.class).setup().get();
    private final File database = home.getDatabasePath("moodsentry.sqlite");
    /**
     * Fixed backup location, which the tests read and write directly.
     */
    private final File backup = new File(Environment.getExternalStorageDirectory(),
            "mood_apps/moodsentry.sqlite");

    private void click(int menuId) {
        shadowOf(home).clickMenuItem(menuId);
        // Runs whatever the menu click posted, so files, toasts and dialogs exist when the test
        // checks them.
        ShadowLooper.idleMainLooper();
    }

    /** The hints dialog shows each given hint as one row (job 4 of the issue). */
    static void assertHintsShown(String[] hints) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        // The row count is checked first, so getView below never runs past the end of the adapter.
        assertEquals(hints.length, adapter.getCount());
        for (int i = 0; i < hints.length; i++) {
            // No convertView is passed, so each row is a new view, and it is expected to be a
            // TextView.
            TextView row = (TextView) adapter.getView(i, null, dialog.getListView());
            assertEquals(hints[i], row.getText().toString());
        }
    }

    @Test
    public void backupCopiesDatabaseToExternalStorage() throws Exception {
        // Marked as mounted; with MEDIA_REMOVED the backup writes nothing, as a later test checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(R.id.menu_backup);
        assertArrayEquals(Files.readAllBytes(database.toPath()), Files.readAllBytes(backup.toPath()));
        assertEquals(home.getString(R.string.dbmsg4), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreCopiesBackupOverDatabase() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The backup folder may not exist yet, and Files.write does not create parent directories.
        backup.getParentFile().mkdirs();
        // The database file exists because setup already created it; readAllBytes would throw
        // otherwise.
        byte[] saved = Files.readAllBytes(database.toPath());
        // Flips the low bit of the last byte, so a restore that left the database untouched fails
        // the byte comparison.
        saved[saved.length - 1] ^= 1;  // a backup that differs from the database
        Files.write(backup.toPath(), saved);
        click(R.id.menu_restore);
        assertArrayEquals(saved, Files.readAllBytes(database.toPath()));
        assertEquals(home.getString(R.string.dbmsg5), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupWithoutExternalStorageSaysSoAndWritesNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(R.id.menu_backup);
        assertFalse(backup.exists());
        assertEquals(home.getString(R.string.dbmsg2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailsOpensDetailsAddress() {
        click(R.id.menu_details);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(home.getString(R.string.msdetails), started.getDataString());
    }

    @Test
    public void hintsShowHomeHints() {
        click(R.id.menu_hints_activity);
        assertHintsShown(home.getResources().getStringArray(R.array.home_hints));
    }
}
