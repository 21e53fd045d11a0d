/*
 * Opens the database named in preferences and walks the goal titles from the second row on. For
 * each goal it reads five milestone title and date columns, then hands each valid date to
 * scheduleAlarm. scheduleReminders sets currentTitle, longTermGoalNum, milestoneTitles,
 * milestoneDates and milestoneIndex just before each call, and scheduleAlarm reads only those
 * fields, so that order must hold. The package and class names from preferences travel to the
 * receiver in the alarm extras.
 */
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

/**
 * Reads long-term goal titles and up to five milestone reminder dates per goal from the table
 * named in preferences, then sets one wake-up alarm at noon on each reminder date that is still in
 * the future. All working state is kept in static fields, so the values from the last call persist
 * between calls.
 */
public class LongTermGoalScheduler
{
    /**
     * Unlike the static fields, the helper belongs to the instance and is closed at the end of
     * scheduleReminders.
     */
    private AppDatabaseHelper database;
    private static String tableName;
    private static String[] titles;
    private static String currentTitle;
    private static String[] milestoneTitles;
    private static String[] milestoneDates;
    private static String[] titleColumns;
    private static String[] dateColumns;
    private static int longTermGoalNum;
    private static int milestoneIndex;
    private static String packageName;
    private static String className;
    /**
     * Not changed in this class; passed to the receiver as "enablevibrate".
     */
    private static Boolean enableVibrate = false;

    /**
     * Accepts a year/month/day string split on "/": year 1000–9999, month 1–12 and day 1–31, with
     * the day not checked against the month's length. Parts 12/5/3 fail on the year. A part that
     * is not an integer throws NumberFormatException, and fewer than three parts throws
     * ArrayIndexOutOfBoundsException.
     */
    private static boolean isValidDate(String dateString)
    {
        if (dateString == null) return false;
        if (dateString.equals("")) return false;
        if (dateString.equals(" ")) return false;

        String[] dateStringParts = dateString.split("/");
        if (Integer.valueOf(dateStringParts[0]) < 1000 | Integer.valueOf(dateStringParts[0]) > 9999) return false;
        if (Integer.valueOf(dateStringParts[1]) < 1 | Integer.valueOf(dateStringParts[1]) > 12) return false;
        return !(Integer.valueOf(dateStringParts[2]) < 1 | Integer.valueOf(dateStringParts[2]) > 31);
    }

    private void loadTitles(Context context)
    {
        String[] columns = {"title"};
        titles = database.queryIds(tableName, columns);
    }

    private void loadMilestones(Context context)
    {
        String rootColumnAll = context.getResources().getString(R.string.ltgmilestonescolumnallroot);
        String rootColumn4 = context.getResources().getString(R.string.ltgmilestonescolumn4root);
        String rootColumnTitle = context.getResources().getString(R.string.ltgmilestonestitleroot);
        String[] whereArgs = {currentTitle};

        // Column names are built once and cached for all later goals. For milestone n (1–5), the
        // title column is rootColumnAll + n + rootColumnTitle and the date column is rootColumnAll
        // + n + rootColumn4, the reminder date.
        if (titleColumns == null)
        {
            titleColumns = new String[5];
            dateColumns = new String[5];
            for (int num = 0; num < 5; num++)
            {
                titleColumns[num] = rootColumnAll + String.valueOf(num + 1) + rootColumnTitle;
                dateColumns[num] = rootColumnAll + String.valueOf(num + 1) + rootColumn4;
            }
        }

        // Both queries match the current goal by title over the five cached columns;
        // scheduleReminders reads the results by milestone index 0–4.
        milestoneTitles = database.queryRows(tableName, titleColumns, "title=?", whereArgs);
        milestoneDates = database.queryRows(tableName, dateColumns, "title=?", whereArgs);
    }

    private static void scheduleAlarm(Context context)
    {
        Intent intent = new Intent(context, MAAlarmReceivers.class);

        String[] milestoneDateParts = milestoneDates[milestoneIndex].split("/");
        Calendar calSet = Calendar.getInstance();
        calSet.set(Calendar.YEAR, Integer.valueOf(milestoneDateParts[0]));
        // Calendar months count from 0, so a month part of 3 becomes index 2.
        calSet.set(Calendar.MONTH, Integer.valueOf(milestoneDateParts[1]) - 1);
        calSet.set(Calendar.DAY_OF_MONTH, Integer.valueOf(milestoneDateParts[2]));
        // The alarm is set for noon, matching the launchhr and launchmin extras.
        calSet.set(Calendar.HOUR_OF_DAY, 12);
        calSet.set(Calendar.MINUTE, 0);
        calSet.set(Calendar.SECOND, 0);
        calSet.set(Calendar.MILLISECOND, 0);
        // If noon on that date has already passed, no alarm is set.
        if (Calendar.getInstance().getTimeInMillis() > calSet.getTimeInMillis()) return;

        Bundle remConfig = new Bundle();
        remConfig.putString("remindertype", "MALongTermGoals");
        remConfig.putString("packagename", packageName);
        remConfig.putString("classname", className);
        remConfig.putInt("longtermgoalnum", longTermGoalNum);
        remConfig.putInt("ltgmilestonenum", milestoneIndex);
        remConfig.putInt("launchhr", 12);
        remConfig.putInt("launchmin", 0);
        remConfig.putBoolean("enablevibrate", enableVibrate);
        remConfig.putString("notificationtitle", className);
        String notificationText = currentTitle + " (" + milestoneTitles[milestoneIndex] + ") " + context.getResources().getString(R.string.ltgnotificationtext);
        remConfig.putString("notificationtext", notificationText);
        TimeZone tz = TimeZone.getDefault();
        // Tells the receiver whether the alarm moment falls in daylight saving time in the default
        // zone.
        remConfig.putBoolean("isAlarmDST", tz.inDaylightTime(calSet.getTime()));
        intent.putExtras(remConfig);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The request code 100 + 10 × goal + milestone keeps every pair distinct, since milestones
        // run 0–4: goal 2, milestone 3 gives 123. With FLAG_UPDATE_CURRENT and set, a matching
        // earlier alarm is replaced, so running this again reschedules instead of adding
        // duplicates.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100 + 10 * longTermGoalNum + milestoneIndex, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP,  calSet.getTimeInMillis(), pendingIntent);
    }

    public void scheduleReminders(Context context)
    {
        // With readAgain false, the XML defaults are applied only if they have not been applied
        // before.
        PreferenceManager.setDefaultValues(context, R.xml.ma_preferences, false);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        packageName = sharedPref.getString("packagename", "");
        className = sharedPref.getString("classname", "");
        String dbName = sharedPref.getString("db_name", "");
        int dbVersion = sharedPref.getInt("db_version", 0);
        tableName = sharedPref.getString("ltgtablename", "");

        database = new AppDatabaseHelper(context, dbName, dbVersion);
        try
        {
            database.prepareDatabase(context);
        }
        catch (IOException e)
        {
            throw new Error(context.getResources().getString(R.string.msg_cantcreatedb));
        }
        try
        {
            database.openReadOnly();
        }
        catch (SQLException se)
        {
            throw new Error(context.getResources().getString(R.string.msg_cantopendbw));
        }

        loadTitles(context);
        // Starts at index 1, so the first title row gets no reminders; the index also serves as
        // longTermGoalNum.
        for (int titleIndex = 1; titleIndex < titles.length; titleIndex++)
        {
            currentTitle = titles[titleIndex];
            longTermGoalNum = titleIndex;
            loadMilestones(context);
            for (int milestoneIndex = 0; milestoneIndex < 5; milestoneIndex++)
            {
                // The loop variable shadows the static field, so its value is copied there for
                // scheduleAlarm to read.
                LongTermGoalScheduler.milestoneIndex = milestoneIndex;
                if (isValidDate(milestoneDates[LongTermGoalScheduler.milestoneIndex])) scheduleAlarm(context);
            }
        }
        database.close();
    }
}
