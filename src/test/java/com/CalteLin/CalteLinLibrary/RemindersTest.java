/*
 * Exercises the reminders tool inside MoodSentry through its views and menu under Robolectric,
 * checking the screen, the reminders table and the shadow AlarmManager after each action. Tests
 * open the tool by clicking the home row, then drive the spinner, on/off switch, time picker, text
 * editor and menu. They idle the main looper after each step so that fragment transactions and
 * posted work finish. The static helpers that read and write the database and find scheduled
 * alarms are shared with ReminderAlarmsTest. Every test first moves the default zone to one where
 * it is about noon, so whether a time has passed today is fixed.
 */
package com.CalteLin.CalteLinLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;


import com.CalteLin.MoodSentry.MailApp;
import com.CalteLin.MoodSentry.MoodSentry;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Issue 6, jobs 1-5: the reminders tool, opened from MoodSentry's home row 2. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private Context context;
    private MoodSentry activity;
    /**
     * Captured when JUnit creates the instance for each test, before setUp changes the default, so
     * tearDown can restore it.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // A zone where it is now about noon, so 7:45 has passed today and 21:00 has not.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // 12 - utcHour ranges from -11 to 12; e.g. 15 UTC gives GMT-03:00, where the local hour is
        // 12.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("EULA_accepted", true).commit();
        activity = Robolectric.buildActivity(MoodSentry.class).setup().get();
        activity.licensed = true;
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    // Home row 2 opens the tool (one pane: in the selection frame).
    private RemindersFragment openReminders() {
        activity.findViewById(com.CalteLin.MoodSentry.R.id.mainLaunchRems).performClick();
        ShadowLooper.idleMainLooper();
        // The cast holds only while the reminders tool is the fragment in the selection frame;
        // tool() returns whatever fragment is there, as the editor test checks.
        return (RemindersFragment) tool();
    }

    private Fragment tool() {
        return activity.getFragmentManager()
                .findFragmentById(com.CalteLin.MoodSentry.R.id.selection_fragment_frame);
    }

    private void select(int position) {
        ((Spinner) activity.findViewById(R.id.remsSpinner)).setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens its own read-write connection to the app's moodsentry.sqlite file; every caller closes
     * it once done.
     */
    static SQLiteDatabase db(Context context) {
        return SQLiteDatabase.openDatabase(context.getDatabasePath("moodsentry.sqlite").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Reads column from the row at zero-based position row in _id order, as text, so numeric
     * columns come back as strings such as 7. The column name is spliced into the SQL, so callers
     * pass only fixed names.
     */
    static String cell(Context context, String column, int row) {
        SQLiteDatabase db = db(context);
        Cursor c = db.rawQuery("SELECT " + column + " FROM reminders ORDER BY _id LIMIT 1 OFFSET "
                + row, null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        db.close();
        return value;
    }

    /**
     * Sets the launch time and on/off label of the row at zero-based position row; the subquery
     * turns that position into the row's _id. The table is written directly, so no alarm is set or
     * cancelled here.
     */
    static void setRow(Context context, int row, int hr, int min, String button) {
        ContentValues values = new ContentValues();
        values.put("launchhr", hr);
        values.put("launchmin", min);
        values.put("button", button);
        SQLiteDatabase db = db(context);
        db.update("reminders", values,
                "_id = (SELECT _id FROM reminders ORDER BY _id LIMIT 1 OFFSET " + row + ")", null);
        db.close();
    }

    public static List<ScheduledAlarm> alarms(Context context) {
        return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent has this request code, or null. The
     * tests use the reminder row number as the request code, so null means that reminder has no
     * alarm.
     */
    public static ScheduledAlarm alarm(Context context, int requestCode) {
        for (ScheduledAlarm a : alarms(context)) {
            if (shadowOf(a.operation).getRequestCode() == requestCode) {
                return a;
            }
        }
        return null;
    }

    /**
     * Millisecond time of hr:min:00.000 today in the default zone, which is the zone setUp chose.
     * Tests compare trigger times against it, adding INTERVAL_DAY when the time has already
     * passed.
     */
    static long todayAt(int hr, int min) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hr);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void job1_spinnerShowsReminderAndKeepsPosition() {
        RemindersFragment reminders = openReminders();
        // Position 0 has no launch time or switch: both views are invisible while its default text
        // shows.
        assertEquals(0, reminders.reminderIndex);
        assertEquals(cell(context, "defaulttext", 0), text(R.id.remsReminderTxt));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.remsLaunchTime).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.remsRemOnOffBtn).getVisibility());

        select(2);
        assertEquals(cell(context, "defaulttext", 2), text(R.id.remsReminderTxt));
        assertEquals("11:30 am", text(R.id.remsLaunchTime));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remsRemOnOffBtn).getVisibility());
        assertEquals("Off", ((Button) activity.findViewById(R.id.remsRemOnOffBtn)).getText());

        // Leaving the tool is expected to store the spinner position in remsSpinnerpos, and
        // reopening restores index 2 from it.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("remsSpinnerpos", -1));
        assertEquals(2, openReminders().reminderIndex);
        assertEquals(cell(context, "defaulttext", 2), text(R.id.remsReminderTxt));
    }

    @Test
    public void job2_timePickerStoresTimeAndResetsAlarmOfReminderThatIsOn() {
        // Row 1 is turned On first, since a time change is expected to reset the alarm of a
        // reminder that is On.
        setRow(context, 1, 6, 30, "On");
        openReminders();
        select(1);
        click(R.id.remsLaunchTime);

        DialogFragment picker = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("timePicker");
        TimePickerDialog dialog = (TimePickerDialog) picker.getDialog();
        dialog.updateTime(7, 45);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Time columns are read back as text, so the stored numbers compare as strings.
        assertEquals("7", cell(context, "launchhr", 1));
        assertEquals("45", cell(context, "launchmin", 1));
        assertEquals("7:45 am", text(R.id.remsLaunchTime));
        ScheduledAlarm alarm = alarm(context, 1);
        // 7:45 has passed today, so the alarm starts tomorrow.
        assertEquals(todayAt(7, 45) + AlarmManager.INTERVAL_DAY, alarm.triggerAtTime);
        assertEquals(7, shadowOf(alarm.operation).getSavedIntent().getIntExtra("launchhr", -1));
    }

    @Test
    public void job3_switchSetsAndCancelsDailyAlarm() {
        openReminders();
        select(3);
        // Row 3 starts Off, so one click turns it On at its stored 21:00, which is still ahead
        // today.
        click(R.id.remsRemOnOffBtn);

        assertEquals("On", cell(context, "button", 3));
        assertEquals("On", ((Button) activity.findViewById(R.id.remsRemOnOffBtn)).getText());
        ScheduledAlarm alarm = alarm(context, 3);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(todayAt(21, 0), alarm.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MAAlarmReceivers.class.getName(), fired.getComponent().getClassName());
        assertEquals(3, fired.getIntExtra("remindernum", -1));

        // A second click turns it Off and is expected to cancel it, so no alarm with request code
        // 3 remains.
        click(R.id.remsRemOnOffBtn);
        assertEquals("Off", cell(context, "button", 3));
        assertNull(alarm(context, 3));
    }

    @Test
    public void job4_editorSavesCustomText() {
        openReminders();
        select(2);
        // The custom-text button replaces the tool with EditTextFragment in the same frame. Saving
        // writes customtext for the selected reminder and goes back.
        click(R.id.remsRemCustBtn);

        assertTrue(tool() instanceof EditTextFragment);
        ((EditText) activity.findViewById(R.id.editTextText)).setText("Stretch and breathe.");
        click(R.id.editTextSaveBtn);

        assertEquals("Stretch and breathe.", cell(context, "customtext", 2));
        assertTrue(tool() instanceof RemindersFragment);
        assertEquals("Stretch and breathe.", text(R.id.remsReminderTxt));
    }

    @Test
    public void job5_menu() {
        openReminders();
        select(1);

        shadowOf(activity).clickMenuItem(R.id.menu_hints_fragment);
        ShadowLooper.idleMainLooper();
        DialogFragment hints = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("fragment_ma_reminders");
        assertEquals(context.getResources().getStringArray(R.array.rem_hints)[0],
                hints.getArguments().getStringArray("hintsList")[0]);
        // Dismissed so the dialog is gone before the next menu item runs.
        hints.dismiss();

        shadowOf(activity).clickMenuItem(R.id.menu_email);
        // With no app to take mail the item shows msg_noemail; after MailApp.install() the same
        // item starts a chooser wrapping the mail intent.
        assertEquals(context.getString(R.string.msg_noemail), ShadowToast.getTextOfLatestToast());
        MailApp.install();
        shadowOf(activity).clickMenuItem(R.id.menu_email);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Subject and body are checked only by their endings, the reminder's title and shown text,
        // whatever the app puts before them.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(cell(context, "title", 1)));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(text(R.id.remsReminderTxt)));

        shadowOf(activity).clickMenuItem(R.id.menu_details);
        assertEquals(Uri.parse(context.getString(R.string.msdetails)),
                shadowOf(activity).getNextStartedActivity().getData());

        // The backup item is driven with external storage reported as mounted, and the check below
        // looks for the database copy under mood_apps there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity).clickMenuItem(R.id.menu_backup);
        File backup = new File(Environment.getExternalStorageDirectory(),
                "mood_apps/moodsentry.sqlite");
        assertTrue(backup.exists());
        // Changing row 1 after the backup and then restoring shows the restore replaced the live
        // file: launchhr is back to the backed-up 6 instead of 9.
        setRow(context, 1, 9, 15, "Off");
        shadowOf(activity).clickMenuItem(R.id.menu_restore);
        assertEquals(context.getString(R.string.dbmsg5), ShadowToast.getTextOfLatestToast());
        assertEquals("6", cell(context, "launchhr", 1));

        // A save after a menu item still reaches the database.
        click(R.id.remsRemOnOffBtn);
        // The restored row 1 was Off, so the click turns it On and sets its alarm.
        assertEquals("On", cell(context, "button", 1));
        assertNotNull(alarm(context, 1));
    }
}
