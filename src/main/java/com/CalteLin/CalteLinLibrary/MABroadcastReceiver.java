package com.CalteLin.CalteLinLibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.TimeZone;

/**
 * This class receives and processes the BOOT_COMPLETED and TIMEZONE_CHANGED (e.g., because the user
 * changed time zones or we transitioned to/from DST) broadcasts,
 * and reschedules all app reminders and long-term goal reminders.
 */

public class MABroadcastReceiver extends BroadcastReceiver {



    /**
     * Both schedulers are rebuilt on boot because alarms set with AlarmManager do not survive a
     * reboot.
     */
    @Override
    public void onReceive(Context context, Intent intent) {


        ReminderScheduler reminderScheduler = new ReminderScheduler();
        LongTermGoalScheduler longTermGoalScheduler = new LongTermGoalScheduler();

        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

            // Schedule all the reminders
            reminderScheduler.scheduleReminders(context);
            longTermGoalScheduler.scheduleReminders(context);


        }

        // Offsets are compared at the current instant. A move between zones with the same offset
        // now does not reschedule anything.
        if (intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED")) {

            SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Get the old alarmtimezone, or null if it's undefined
            String oldTimeZoneId = appSharedPrefs.getString("alarmtimezone",null);
            // Get the new time zone from Android
            String newTimeZoneId = TimeZone.getDefault().getID();
            // Get the current time
            long currentDateTimeInMillis = System.currentTimeMillis();

            /*
             * If the offsets are the same, this is a DST transition, not an actual timezone change,
             * so we don't have to reset the alarms.  Otherwise, either no time zone has been stored
             * yet or the time zone has actually changed.   We use the offset (shift in
             * time from UTC) for the time zone rather than the id.
             */
            if (oldTimeZoneId == null || (TimeZone.getTimeZone(oldTimeZoneId).getOffset(currentDateTimeInMillis) !=
                    TimeZone.getTimeZone(newTimeZoneId).getOffset(currentDateTimeInMillis))){

                // Stored before rescheduling so the next TIMEZONE_CHANGED compares against this
                // zone.
                appSharedPrefs.edit()
                        .putString("alarmtimezone",newTimeZoneId)
                        .apply();

                // Reschedule any reminders, with the new time zone
                reminderScheduler.scheduleReminders(context);
                longTermGoalScheduler.scheduleReminders(context);

            }

        }

    }

}
