/*
 * Drives the reminder alarm path under Robolectric. Rows of the reminders table are edited through
 * the shared helpers in RemindersTest, and alarms are set by ReminderScheduler or by broadcasts to
 * MAAlarmReceivers. The shadow AlarmManager and NotificationManager are then inspected. Each test
 * relies on setUp having moved the default time zone to one where it is about noon, and on
 * MoodSentry's first start having created the database and preferences before any row is changed.
 */
package com.CalteLin.CalteLinLibrary;

import static com.CalteLin.CalteLinLibrary.RemindersTest.alarm;
import static com.CalteLin.CalteLinLibrary.RemindersTest.alarms;
import static com.CalteLin.CalteLinLibrary.RemindersTest.db;
import static com.CalteLin.CalteLinLibrary.RemindersTest.setRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.CalteLin.MoodSentry.MoodSentry;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** Issue 6, jobs 6-7: alarms, notifications and the boot / time-zone receiver. */
@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmsTest {
    private Context context;
    private TimeZone savedZone;
    /**
     * Hours east of UTC of the zone chosen in setUp, from -11 to 12; kept so that a different
     * whole-hour zone can be built from it.
     */
    private int offsetHours;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // A zone without daylight saving where it is now about noon, so "late" and "on time"
        // don't depend on when the test runs.
        savedZone = TimeZone.getDefault();
        // Worked example: at 09:xx UTC the offset is 12 - 9 = 3, giving a zone where the local
        // hour is 12; at 23:xx UTC it is -11. Minutes are untouched, so local time falls between
        // 12:00 and 12:59.
        offsetHours = 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(zone(offsetHours));
        notifications = shadowOf(context.getSystemService(NotificationManager.class));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("EULA_accepted", true).commit();
        // The app's first start writes the preferences and the database.
        Robolectric.buildActivity(MoodSentry.class).setup();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    private static TimeZone zone(int hours) {
        // Formats a whole-hour offset as a zone ID with sign and two digits, e.g. 3 gives
        // GMT+03:00 and -11 gives GMT-11:00.
        return TimeZone.getTimeZone(String.format("GMT%+03d:00", hours));
    }

    /**
     * The broadcast an alarm delivers to MAAlarmReceivers for one reminder due at hr:min. Callers
     * add isAlarmDST; an intent without it is what the tests treat as an old-format alarm.
     */
    private Intent alarmIntent(int reminder, int hr, int min) {
        return new Intent(context, MAAlarmReceivers.class)
                .putExtra("remindernum", reminder).putExtra("launchhr", hr)
                .putExtra("launchmin", min).putExtra("remindertype", "MAReminders")
                .putExtra("notificationtitle", "MoodSentry").putExtra("notificationtext", "Hi");
    }

    private void receive(Intent intent) {
        context.sendBroadcast(intent);
        // Idling delivers the broadcast and runs what it posts before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void job6_alarmPostsNotificationWhoseTapOpensTheReminder() {
        // Using the current hour and minute makes the fired alarm on time, so it is expected to
        // post a notification.
        Calendar now = Calendar.getInstance();
        setRow(context, 2, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), "On");
        new ReminderScheduler().scheduleReminders(context);
        // fireAlarm finds the alarm by request code, which the tests expect to equal the reminder
        // row number, as is the notification ID below.
        shadowOf(context.getSystemService(AlarmManager.class)).fireAlarm(alarm(context, 2));
        ShadowLooper.idleMainLooper();

        assertEquals(1, notifications.size());
        Notification posted = notifications.getNotification(2);
        assertEquals("CalteLin_Channel", posted.getChannelId());
        assertNotNull(context.getSystemService(NotificationManager.class)
                .getNotificationChannel("CalteLin_Channel"));
        assertEquals(R.drawable.notification_icon, posted.getSmallIcon().getResId());
        assertEquals("MoodSentry", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(context.getResources().getStringArray(R.array.remsnotificationtext)[2],
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(new ComponentName(context, MoodSentry.class), tap.getComponent());
        assertEquals("MAReminders", tap.getStringExtra("remindertype"));
        assertEquals(2, tap.getIntExtra("remindernum", -1));
        assertTrue(tap.getBooleanExtra("launchMAReminders", false));

        MoodSentry opened = Robolectric.buildActivity(MoodSentry.class, tap).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(opened.licensed);
        RemindersFragment reminders = (RemindersFragment) opened.getFragmentManager()
                .findFragmentById(com.CalteLin.MoodSentry.R.id.selection_fragment_frame);
        assertEquals(2, reminders.reminderIndex);
    }

    @Test
    public void job6_oldFormatOrChangedDaylightStateReschedulesInsteadOfPosting() {
        // With no isAlarmDST extra, receiving is expected to reset the alarms of rows that are On
        // (here only row 1) and post nothing.
        setRow(context, 1, 8, 0, "On");
        receive(alarmIntent(1, 8, 0));
        assertEquals(1, alarms(context).size());
        assertNotNull(alarm(context, 1));

        setRow(context, 3, 9, 0, "On");
        // This zone has no daylight saving, so an alarm set in daylight time is stale.
        receive(alarmIntent(1, 8, 0).putExtra("isAlarmDST", true));
        // Rescheduling covers every row that is On, so row 3, turned on after the first broadcast,
        // now has an alarm, and still nothing was posted.
        assertNotNull(alarm(context, 3));
        assertEquals(0, notifications.size());
    }

    @Test
    public void job6_alarmMoreThan90MinutesLatePostsNothing() {
        Calendar now = Calendar.getInstance();
        int hr = now.get(Calendar.HOUR_OF_DAY), min = now.get(Calendar.MINUTE);
        // Worked example at 12:20: hr - 2 gives 10:20, 120 minutes late and past the 90-minute
        // limit, so nothing posts. hr - 1 gives 11:20, 60 minutes late, which posts. A local hour
        // of about noon keeps both hours above zero.
        receive(alarmIntent(1, hr - 2, min).putExtra("isAlarmDST", false));
        assertEquals(0, notifications.size());
        receive(alarmIntent(1, hr - 1, min).putExtra("isAlarmDST", false));
        assertEquals(1, notifications.size());
    }

    @Test
    public void job7_bootSetsTheAlarmsOfRemindersThatAreOnAndOfMilestones() {
        setRow(context, 1, 6, 30, "On");
        setRow(context, 3, 21, 0, "On");
        // A milestone date next year, in both date columns (issue 9 changes which one is read).
        String date = (Calendar.getInstance().get(Calendar.YEAR) + 1) + "/6/1";
        SQLiteDatabase db = db(context);
        // The subquery picks the second goal row by _id order, the same zero-based offset setRow
        // uses for reminders.
        db.execSQL("UPDATE longtermgoals SET ms1title='Step', ms1date=?, ms1reminder=?"
                + " WHERE _id = (SELECT _id FROM longtermgoals ORDER BY _id LIMIT 1 OFFSET 1)",
                new Object[]{date, date});
        db.close();

        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // It is about noon here: 6:30 has passed, so that alarm starts tomorrow; 21:00 today.
        assertEquals(RemindersTest.todayAt(6, 30) + AlarmManager.INTERVAL_DAY, alarm(context, 1).triggerAtTime);
        assertNull(alarm(context, 2));
        assertEquals(RemindersTest.todayAt(21, 0), alarm(context, 3).triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm(context, 3).interval);
        int milestones = 0;
        // Milestone alarms are told apart from reminder alarms by the remindertype extra of their
        // saved intent.
        for (ScheduledAlarm a : alarms(context)) {
            if ("MALongTermGoals".equals(shadowOf(a.operation).getSavedIntent()
                    .getStringExtra("remindertype"))) {
                milestones++;
            }
        }
        assertEquals(1, milestones);
    }

    @Test
    public void job7_timeZoneChangeReschedulesOnlyWhenTheOffsetChanged() {
        setRow(context, 2, 11, 30, "On");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Storing the current zone ID makes the stored and current offsets equal, so the change
        // broadcast is expected to schedule nothing.
        sp.edit().putString("alarmtimezone", TimeZone.getDefault().getID()).commit();
        receive(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertEquals(0, alarms(context).size());

        // Shifting 3 hours toward zero keeps the ID valid and different from the current one:
        // offset 12 gives GMT+09:00, -11 gives GMT-08:00, and 0 gives GMT-03:00.
        String before = zone(offsetHours >= 0 ? offsetHours - 3 : offsetHours + 3).getID();
        sp.edit().putString("alarmtimezone", before).commit();
        receive(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // The receiver is expected to record the current zone after rescheduling, so the next
        // change compares against it.
        assertEquals(TimeZone.getDefault().getID(), sp.getString("alarmtimezone", null));
        assertNotNull(alarm(context, 2));
    }
}
