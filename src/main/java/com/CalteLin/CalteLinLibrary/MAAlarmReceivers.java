package com.CalteLin.CalteLinLibrary;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.Toast;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Handles one reminder alarm. It reschedules everything when the alarm uses an older format or the
 * daylight-saving state has flipped since scheduling. Otherwise it posts a notification that opens
 * the app.
 */
public class MAAlarmReceivers  extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isDSTatAlarmSchedule;
        boolean hasDSTChanged;

        String packageName;
        String className;
        int notificationNum;
        Bundle extras;


        try {
            ReminderScheduler reminderScheduler = new ReminderScheduler();

            // Get the package name and class name
            SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The launch target comes from preferences stored by the host app, not from the alarm
            // bundle.
            packageName = appSharedPrefs.getString("packagename","");
            className = appSharedPrefs.getString("classname","");

             // Get the Intent extras as a Bundle
            extras = intent.getExtras();
            // This check only runs when assertions are enabled. Otherwise a null bundle fails on
            // the next read and ends up in the catch block.
            assert extras != null;

            // Get the time of this event
            int scheduledTriggerMinOfDay = extras.getInt("launchhr", 0) * 60
                    + extras.getInt("launchmin", 0);

            // An alarm without "isAlarmDST" in its bundle is an old alarm.
            // In that case reschedule all the reminders, which will create any missed alarm(s).
            if (!extras.containsKey("isAlarmDST")) {
                // Rescheduling rebuilds the alarm set, so this alarm posts no notification itself.
                reminderScheduler.scheduleReminders(context);
                return;
            }

             // If a reminder type isn't specified, set it to MAReminders.
            if (!extras.containsKey("remindertype")) {
                // The default makes later checks treat an alarm with no type as an ordinary
                // reminder.
                extras.putString("remindertype", "MAReminders");
           }


            // Get the current time
            Calendar currentCal = Calendar.getInstance();
            // Minutes since midnight, on the same scale as the scheduled value: 14:30 gives
            // 14*60+30 = 870.
            int currentTriggerMinOfDay  = currentCal.get(Calendar.HOUR_OF_DAY) * 60
                    + currentCal.get(Calendar.MINUTE);

            isDSTatAlarmSchedule = extras.getBoolean("isAlarmDST");
            // True when the DST state now differs from the state at scheduling.
            hasDSTChanged = isDaylightMismatch(currentCal, isDSTatAlarmSchedule);

            // If the zone's DST state has changed, we're the first alarm after the change...
            // reschedule the alarms to account for the daylight state.
            if (hasDSTChanged) {
                // Alarm times were computed under the old DST state, so they are rebuilt instead
                // of notifying.
                reminderScheduler.scheduleReminders(context);
                return;
            }

            // Only notify if this alarm is no more than 90 minutes late.
            int maxAlarmLateMin = 90;
            // Scheduled 08:00 (480) and now 09:15 (555) gives 75, which is within the limit; now
            // 09:31 (571) gives 91, so no notification. A current time earlier than the scheduled
            // one is on the next day: scheduled 23:00 and now 01:00 gives 120, so no notification.
            if ((currentTriggerMinOfDay - scheduledTriggerMinOfDay + 24 * 60) % (24 * 60) <= maxAlarmLateMin) {

                // Set up the intent for launching the app
                Intent launchIntent = new Intent();
                launchIntent.setClassName(packageName, packageName + "." + className);

                // Load the given reminder number as an Intent extra
                Bundle reminderBundle = new Bundle();


                // Check if the remindertype is MAReminders
                if (extras.getString("remindertype", "").equals("MAReminders")) {
                    reminderBundle.putString("remindertype", extras.getString("remindertype", ""));
                    reminderBundle.putInt("remindernum", extras.getInt("remindernum", 0));
                    reminderBundle.putBoolean("launchMAReminders", true);
                    // The reminder number doubles as the notification id, so alarms with the same
                    // number replace each other's notification.
                    notificationNum = extras.getInt("remindernum", 0);
                } else {
                    // This else prevents any reminders from being auto-launched
                    reminderBundle.putBoolean("launchMAReminders", false);
                    // Set a bogus remindernum so the code will continue
                    notificationNum = 100;
                }

                // Code to handle auto-launch of long-term goal reminders...trigger this if remindertype = MALongTermGoals.
                if (extras.getString("remindertype", "").equals("MALongTermGoals")) {
                    reminderBundle.putString("remindertype", extras.getString("remindertype", ""));
                    reminderBundle.putInt("longtermgoalnum", extras.getInt("longtermgoalnum", 0));
                    reminderBundle.putInt("ltgmilestonenum", extras.getInt("ltgmilestonenum", 0));
                    reminderBundle.putBoolean("launchMALongTermGoals", true);
                    // This overrides the id set above. Goal 3, milestone 4 gives 34; ids stay
                    // distinct only while milestone numbers stay below 10.
                    notificationNum = extras.getInt("longtermgoalnum", 0) * 10 + extras.getInt("ltgmilestonenum", 0);
                } else {
                    // This else prevents any long-term goal reminders from being autolaunched
                    reminderBundle.putBoolean("launchMALongTermGoals", false);
                }



                // Only the flag for the matching type is true. The other is written as false so
                // the launched activity does not auto-launch it.
                launchIntent.putExtras(reminderBundle);
                // Needed to start an activity from a non-activity context such as a receiver.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Unique code for this intent
                int notificationHashCode = notificationNum * 13579;

                // The request code keeps PendingIntents for different notifications apart, e.g.
                // reminder 2 gives 27158. FLAG_UPDATE_CURRENT replaces the extras of an existing
                // one with the same code.
                PendingIntent pActivityIntent = PendingIntent.getActivity(context,
                        notificationHashCode, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Create the NotificationChannel on Android O and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Must match the channel id given to the builder below. Creating the same
                    // channel id on every alarm does not duplicate it.
                    String CHANNEL_ID = "CalteLin_Channel";
                    CharSequence name = "Reminder";
                    String description = "Some Reminder";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                    mChannel.setDescription(description);
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(mChannel);
                }


                // Create the notification builder
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context, "CalteLin_Channel")
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentTitle(extras.getString("notificationtitle"))
                                .setContentText(extras.getString("notificationtext"))
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                .setContentIntent(pActivityIntent)
                                .setAutoCancel(true);




                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

                // Issue the notification, using notificationNum as its id.
                notificationManager.notify(notificationNum, builder.build());

            }
        }


          catch (Exception e) {
            // Any failure, including a missing bundle, shows a short toast instead of crashing the
            // receiver.
            Toast.makeText(context,"Error launching reminder alarm", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

   // Method to check if there's a mismatch in the state of daylight savings time
    private boolean isDaylightMismatch(Calendar currentCal, boolean isDSTAtScheduling) {
        // True when the DST state now differs from the one recorded at scheduling, in either
        // direction.
        boolean response;
        // Uses the device's current default zone, so a zone change also affects the result.
        boolean isDSTatLaunch = TimeZone.getDefault().inDaylightTime(currentCal.getTime());
        if (!isDSTatLaunch && (!isDSTAtScheduling)) {
            response = false;
        }
        else if (isDSTatLaunch && isDSTAtScheduling) {
            response = false;
        }
        else {
            response = true;
        }
        return response;

    }


}
