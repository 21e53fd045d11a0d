package com.CalteLin.CalteLinLibrary;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

/******************************************************************************************
 *                                                                                        *
 *  Sets repeating alarms to the reminder times stored in the database.                   *
 *                                                                                        *
 ******************************************************************************************/

public class ReminderScheduler
{
	/**
	 * These fields are static and shared by all instances; scheduleAlarm() reads reminderIndex, so
	 * it must be set before each call.
	 */
	private static int reminderIndex;
	private static String tableName;
	private static String packageName;
	private static String className;
	private static int[] launchHours;
	private static int[] launchMinutes;
	private static String[] buttonStates;
	private static Boolean vibrateEnabled = false;

	private AppDatabaseHelper dbHelper;

	private void loadReminderTimes ()
	{
		String[] argumentArray = new String[1];

		argumentArray[0] = "launchhr";
		launchHours = dbHelper.queryIntIds(tableName, argumentArray);

		argumentArray[0] = "launchmin";
		launchMinutes = dbHelper.queryIntIds(tableName, argumentArray);

		argumentArray[0] = "button";
		buttonStates = dbHelper.queryIds(tableName, argumentArray);
	}

	private void scheduleAlarm (Context context)
	{
		final Intent myIntent;
		final AlarmManager alarmManager;
		final PendingIntent alarmPendingIntent;
		Boolean isAlarmDST;

		int requestCode;

		myIntent = new Intent(context, MAAlarmReceivers.class);
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		final Calendar calendar = Calendar.getInstance();

		// The trigger time is the next stored hour and minute: today, or tomorrow when that time
		// has already passed, since AlarmManager fires an alarm with a past trigger time right away.
		calendar.set(Calendar.HOUR_OF_DAY, launchHours[reminderIndex]);
		calendar.set(Calendar.MINUTE, launchMinutes[reminderIndex]);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DAY_OF_MONTH, 1);

		Bundle bundle = new Bundle();
		bundle.putInt("remindernum", reminderIndex);
		bundle.putInt("launchhr", launchHours[reminderIndex]);
		bundle.putInt("launchmin", launchMinutes[reminderIndex]);
		bundle.putBoolean("enablevibrate", vibrateEnabled);
		bundle.putString("remindertype", "MAReminders");
		bundle.putString("packagename", packageName);
		bundle.putString("classname", className);
		bundle.putString("notificationtitle", className);
		bundle.putString("notificationtext",
			context.getResources().getStringArray(R.array.remsnotificationtext)[reminderIndex]);

		// The flag records whether that trigger time falls in daylight time in the device's
		// default zone.
		isAlarmDST = TimeZone.getDefault().inDaylightTime(calendar.getTime());

		bundle.putBoolean("isAlarmDST", isAlarmDST);
		myIntent.putExtras(bundle);

		//
		//  The PendingIntent must have a unique request code.
		//

		switch (reminderIndex)
		{
			case 1: requestCode = 1;
					break;
			case 2: requestCode = 2;
					break;
			case 3: requestCode = 3;
					break;
			// Only reminders 1 to 3 are scheduled. Any other index returns before an alarm is set.
			default: return;
		}

		// Reusing the same request code replaces the extras of that reminder's existing
		// PendingIntent rather than creating a second alarm.
		alarmPendingIntent = PendingIntent.getBroadcast(context, requestCode, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		//
		//  Schedule an inexact repeating alarm that repeats every day at the stated time.
		//  Inexact repeats should have less impact on the battery life.
		//

		alarmManager.setInexactRepeating( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
			AlarmManager.INTERVAL_DAY, alarmPendingIntent);
	}

	public void scheduleReminders (Context context)
	{
		SharedPreferences sharedPreferences;
		String dbName;
		int dbVersion;

		//
		//  Set default preferences and extract resources as necessary.
		//

		PreferenceManager.setDefaultValues(context, R.xml.ma_preferences, false);

		//
		//  Acquire Preferences as required for later use.
		//

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		packageName = sharedPreferences.getString("packagename", "");
		className = sharedPreferences.getString("classname", "");

		//
		//  Open the database and acquire the values from the Reminders table.
		//

		dbName = sharedPreferences.getString("db_name", "");
		dbVersion = sharedPreferences.getInt("db_version", 0);
		tableName = sharedPreferences.getString("remstablename", "");

		dbHelper = new AppDatabaseHelper(context, dbName, dbVersion);
		try { dbHelper.prepareDatabase(context); }
		catch (IOException e) { throw new Error(context.getResources().getString(R.string.msg_cantcreatedb)); }
		try { dbHelper.openReadOnly(); }
		catch (SQLException e) { throw new Error(context.getResources().getString(R.string.msg_cantopendbw)); }
		loadReminderTimes();
		dbHelper.close();

		// Index 0 is skipped; only rows 1 to 3 can have alarms. A reminder is scheduled only when
		// its button state is exactly "On".
		for (int i = 1; i < 4; i++)
		{
			reminderIndex = i;
			if ("On".equals(buttonStates[reminderIndex]))
			{
				scheduleAlarm(context);
			}
		}
	}
}
