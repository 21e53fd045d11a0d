/*
 * Checks the milestone screen, the reminder alarms that its reminder dates set, the notification
 * an alarm raises, and the rescheduling done on boot and on a time-zone change. It works through
 * LongTermGoalsTest's UI helpers and reads Robolectric's shadow alarm and notification managers.
 * goalAlarms turns the alarm list into short strings, so a whole schedule can be compared with a
 * single assertEquals. Some tests change the JVM's default time zone, and the @After method puts
 * it back so later tests see the zone they started with.
 */
package com.CalteLin.MoodSentry;

import static com.CalteLin.MoodSentry.LongTermGoalsTest.addGoal;
import static com.CalteLin.MoodSentry.LongTermGoalsTest.cell;
import static com.CalteLin.MoodSentry.LongTermGoalsTest.click;
import static com.CalteLin.MoodSentry.LongTermGoalsTest.latestMessage;
import static com.CalteLin.MoodSentry.LongTermGoalsTest.menu;
import static com.CalteLin.MoodSentry.LongTermGoalsTest.openGoals;
import static com.CalteLin.MoodSentry.LongTermGoalsTest.pickDate;
import static com.CalteLin.MoodSentry.LongTermGoalsTest.save;
import static com.CalteLin.MoodSentry.LongTermGoalsTest.selectGoal;
import static com.CalteLin.MoodSentry.LongTermGoalsTest.shown;
import static com.CalteLin.MoodSentry.LongTermGoalsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;

import com.CalteLin.CalteLinLibrary.HintsDialogFragment;
import com.CalteLin.CalteLinLibrary.LongTermGoalsFragment;
import com.CalteLin.CalteLinLibrary.MilestoneFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

/** Issue #9, milestones: MilestoneFragment, its reminder alarms, the notification and the scheduler. */
@RunWith(RobolectricTestRunner.class)
public class MilestoneTest {

    /**
     * Always the year after the current one, so dates picked in that year are in the future and
     * get alarms.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;
    /**
     * Captured when each test instance is created, before any test body changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // The default zone is global to the JVM, so a zone left over from one test would shift
        // alarm times in the next.
        TimeZone.setDefault(zone);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
    }

    /** The long-term goal alarms now set, as "requestcode goalnum/milestone at y/m/d hh:mm". */
    private static List<String> goalAlarms() {
        List<String> found = new ArrayList<>();
        // Formats in the default zone, so alarm times read as local wall-clock times in whatever
        // zone the test has set.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/M/d HH:mm");
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Only alarms tagged with the long-term-goal reminder type are kept, so any other
            // alarms the app sets are ignored.
            if ("MALongTermGoals".equals(intent.getStringExtra("remindertype"))) {
                found.add(shadowOf(alarm.operation).getRequestCode() + " "
                        + intent.getIntExtra("longtermgoalnum", -1) + "/"
                        + intent.getIntExtra("ltgmilestonenum", -1) + " at "
                        + format.format(new Date(alarm.triggerAtTime)));
            }
        }
        return found;
    }

    /** Clears every alarm, as a reboot does, then sends the system broadcast. */
    private static void clearAlarmsAndBroadcast(String action) {
        AlarmManager manager = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Alarms are cancelled through their own operation, so the only alarms left afterwards
            // are those the broadcast handler sets.
            manager.cancel(alarm.operation);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        // Idling lets the receiver for the broadcast run before the caller inspects the alarms.
        ShadowLooper.idleMainLooper();
    }

    /** A fixed-offset zone where it is now 12 o'clock, so a noon alarm fired now is on time. */
    private static TimeZone noonZone() {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is chosen so that local hour = UTC hour + offset lands on 12; with utcHour 15
        // it is (12 - 15 + 36) % 24 - 12 = -3, giving "GMT-03:00". The +36 keeps the left operand
        // of % positive, and the result always lies in -12..+11.
        return TimeZone.getTimeZone(String.format("GMT%+03d:00", (12 - utcHour + 36) % 24 - 12));
    }

    /** Job 4: a milestone shows and edits its title, text, dates and status; Back returns. */
    @Test
    public void milestoneShowsAndEditsItsFields() {
        MSListThrivingTools tools = openGoals();
        addGoal(tools, "Learn piano", "Play one song.");
        // The second milestone row opens the milestone screen with "Milestone 2" selected.
        click(tools, R.id.longTermGoalsItem2);
        assertTrue(shown(tools) instanceof MilestoneFragment);
        Spinner titles = shown(tools).getView().findViewById(R.id.viewSpinner1);
        assertEquals("Milestone 2", titles.getSelectedItem());

        menu(tools, R.id.menu_edit_title);
        save(tools, "Buy a piano");
        click(tools, R.id.viewCustomizeText1);
        save(tools, "A second-hand upright.");
        click(tools, R.id.viewCustomizeText2);
        save(tools, "Visited two shops.");
        // Date 1 is the target date and date 2 the reminder date, stored in msNdate and
        // msNreminder; the reminder may fall before the target.
        pickDate(tools, R.id.viewDate1, YEAR, 4, 30);
        pickDate(tools, R.id.viewDate2, YEAR, 4, 20);

        // Saving the status text stamps today's date with zero-padded month and day, unlike the
        // unpadded target and reminder dates.
        String today = tools.getString(R.string.ltgmilestoneslabels4) + " "
                + new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        assertEquals("Buy a piano", cell("ms2title", "Learn piano"));
        assertEquals("A second-hand upright.", text(tools, R.id.viewCurrentText1));
        assertEquals("Visited two shops.", text(tools, R.id.viewCurrentText2));
        assertEquals(today, text(tools, R.id.viewStatusDateLbl));
        assertEquals(YEAR + "/4/30", text(tools, R.id.viewDate1));
        assertEquals(YEAR + "/4/20", text(tools, R.id.viewDate2));
        assertEquals("A second-hand upright.", cell("ms2text", "Learn piano"));
        assertEquals("Visited two shops.", cell("ms2statustext", "Learn piano"));
        assertEquals(today, cell("ms2statusdate", "Learn piano"));
        assertEquals(YEAR + "/4/30", cell("ms2date", "Learn piano"));
        assertEquals(YEAR + "/4/20", cell("ms2reminder", "Learn piano"));

        // Back returns to the goal screen, and the row there shows the milestone's new title.
        tools.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(tools) instanceof LongTermGoalsFragment);
        assertEquals("Buy a piano", text(tools, R.id.longTermGoalsMS2Name));
    }

    /** Job 5: the reminder date sets an alarm; its notification opens that goal's milestone. */
    @Test
    public void reminderNotificationOpensThatMilestone() {
        // Set before the app starts, so both the alarm and the formatted time use the noon zone.
        TimeZone.setDefault(noonZone());
        MSListThrivingTools tools = openGoals();
        addGoal(tools, "Learn piano", "Play one song.");
        click(tools, R.id.longTermGoalsItem3);
        pickDate(tools, R.id.viewDate2, YEAR, 6, 1);

        // The third milestone row is milestone index 2 of goal 2 ("Learn piano", after the two
        // seeded rows), and its alarm is set for noon on the reminder date.
        assertEquals("[122 2/2 at " + YEAR + "/6/1 12:00]", goalAlarms().toString());
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder appears as the notification with id 22; its text is the goal title, then
        // the milestone name in parentheses, then the fixed notification text.
        Notification notification = shadowOf(manager).getNotification(22);
        assertEquals("Learn piano (Milestone 3) " + tools.getString(R.string.ltgnotificationtext),
                notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("MALongTermGoals", tap.getStringExtra("remindertype"));

        // The tap intent goes to the launcher activity, which starts the tools list; that started
        // intent is then used to build the tools list, which opens the milestone screen directly.
        MoodSentry home = Robolectric.buildActivity(MoodSentry.class, tap).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        MSListThrivingTools reopened =
                Robolectric.buildActivity(MSListThrivingTools.class, next).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(shown(reopened) instanceof MilestoneFragment);
        Spinner titles = shown(reopened).getView().findViewById(R.id.viewSpinner1);
        assertEquals("Milestone 3", titles.getSelectedItem());
        assertEquals(YEAR + "/6/1", text(reopened, R.id.viewDate2));
    }

    /** Job 6: on boot and on a zone change every goal's reminder alarms are set again, each its own. */
    @Test
    public void bootSetsEveryGoalsReminderAlarmsAgain() {
        MSListThrivingTools tools = openGoals();
        addGoal(tools, "Learn piano", "Play one song.");
        // The first milestone row is milestone index 0, while the fourth row in the next goal is
        // index 3; only the reminder dates (date 2) create alarms, not the target dates.
        click(tools, R.id.longTermGoalsItem1);
        pickDate(tools, R.id.viewDate1, YEAR, 3, 31);
        pickDate(tools, R.id.viewDate2, YEAR, 3, 24);
        // Back leaves the milestone screen so the add button of the goal screen is reachable
        // again.
        tools.onBackPressed();
        ShadowLooper.idleMainLooper();
        addGoal(tools, "Learn guitar", "Play one chord.");
        click(tools, R.id.longTermGoalsItem4);
        pickDate(tools, R.id.viewDate2, YEAR, 8, 9);

        // With every alarm cleared, whatever appears afterwards was scheduled by the boot handler
        // from the stored reminder dates.
        clearAlarmsAndBroadcast(Intent.ACTION_BOOT_COMPLETED);

        // Each goal and milestone pair gets its own request code, so both alarms survive side by
        // side instead of one replacing the other.
        String expected = "[120 2/0 at " + YEAR + "/3/24 12:00, 133 3/3 at " + YEAR + "/8/9 12:00]";
        assertEquals(expected, goalAlarms().toString());

        // Under the new default zone the rescheduled alarms still read 12:00 local time, so the
        // alarms are placed in the new zone's local time.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:30"));
        clearAlarmsAndBroadcast(Intent.ACTION_TIMEZONE_CHANGED);
        assertEquals(expected, goalAlarms().toString());
    }

    /** Job 7 (milestone screen): hints and email. */
    @Test
    public void hintsAndEmailOnTheMilestoneScreen() {
        MailApp.install();
        MSListThrivingTools tools = openGoals();
        selectGoal(tools, 1);
        // Opens milestone 1 of the seeded example goal, whose status text and dates come from the
        // first-run seed.
        click(tools, R.id.longTermGoalsItem1);

        menu(tools, R.id.menu_hints_fragment);
        // The milestone screen adds its hints dialog under a tag of its own, different from the
        // goal screen's.
        assertTrue(tools.getFragmentManager().findFragmentByTag("fragment_ma_two_window_tmr")
                instanceof HintsDialogFragment);

        menu(tools, R.id.menu_email);
        Intent email = shadowOf(tools).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Milestones - Walk daily", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body mixes the unpadded target date with the zero-padded status date, just as the
        // screen shows them.
        assertTrue(body, body.contains("Target date: 2024/1/31")
                && body.contains("Status updated: 2024/01/31") && body.contains("Done: I walked every day."));
    }

    /** The example goal's milestones show but can't be renamed or dated, so set no alarm. */
    @Test
    public void exampleMilestonesAreReadOnly() {
        MSListThrivingTools tools = openGoals();
        selectGoal(tools, 1);
        click(tools, R.id.longTermGoalsItem1);
        assertEquals("Walk 30 minutes every day.", text(tools, R.id.viewCurrentText1));

        menu(tools, R.id.menu_edit_title);
        assertEquals(tools.getString(R.string.oopsnotice2), latestMessage());
        // Tapping the reminder date is refused, so no date is stored and no alarm is created for
        // the example.
        click(tools, R.id.viewDate2);
        assertEquals(tools.getString(R.string.oopsnotice3), latestMessage());
        assertEquals("Walk daily", cell("ms1title", "Example: run a 5K"));
        assertEquals("[]", goalAlarms().toString());
    }

    /** The scheduler sets no alarm for a reminder date already past. */
    @Test
    public void bootSkipsPastReminderDates() {
        MSListThrivingTools tools = openGoals();
        addGoal(tools, "Learn piano", "Play one song.");
        click(tools, R.id.longTermGoalsItem1);
        // YEAR - 3 is two years before the current year, so the stored reminder date is already
        // past when the boot handler runs.
        pickDate(tools, R.id.viewDate2, YEAR - 3, 1, 1);
        clearAlarmsAndBroadcast(Intent.ACTION_BOOT_COMPLETED);

        assertEquals("[]", goalAlarms().toString());
    }
}
