/*
 * Shows one screen for a table of reminders. A spinner picks a row, and the fields show that row's
 * text, formatted launch time and on/off label. openDatabase loads each column into parallel
 * arrays indexed by reminderIndex, buildTimeLabels formats the times, and updateViews copies the
 * current row into the widgets. Each edit changes an array entry, then saveToDb writes that column
 * back by title and redraws. Switching a reminder on, or changing its time while on, schedules a
 * daily broadcast through AlarmManager keyed by the row index; switching it off cancels it. Row 0
 * has no time or button, so its controls are hidden and their clicks ignored.
 */
package com.CalteLin.CalteLinLibrary;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

@SuppressWarnings({"MissingPermission", "deprecation"})
public class RemindersFragment extends Fragment {
    // Comes from the "tablename" argument; every query in openDatabase and every update in
    // saveToDb uses it.
    private String tableName;
    private Activity activity;
    private Resources resources;
    private Spinner spinner;
    private EditText launchTimeField, reminderText;
    private Button onOffButton;
    private TextView setTimeLabel;
    // titles, defaultTexts, customTexts and buttonLabels are parallel arrays with one entry per
    // table row, all indexed by reminderIndex; timeLabels is sized from launchHours and filled by
    // buildTimeLabels.
    private String
            packageName, className, selectedTimeLabel,
            titles[], defaultTexts[], customTexts[], buttonLabels[], timeLabels[];
    // The initial hour and minute values are replaced by database columns in openDatabase.
    // lastIndex holds the last displayed spinner position so a reselect of the same row skips a
    // redraw. viewCount chooses the options menu.
    private int
            launchHours[] = {0, 6, 11, 21}, launchMinutes[] = {0, 30, 30, 0},
            viewCount = 0, lastIndex = 0;
    // Also serves as the alarm request code in scheduleAlarm and cancelAlarm, so only values 1 to
    // 3 ever get an alarm.
    public int reminderIndex = 0;
    // Passed to the alarm receiver as the "enablevibrate" extra.
    private Boolean vibrateEnabled = false;
    // Opened by openDatabase, closed in onDestroy and again before the reload that follows a
    // restore.
    private AppDatabaseHelper dbHelper;
    private GestureDetector gestureDetector;
    private AdHelper adManager;
    // Set by bindListener from the host activity; editReminderText hands the editor request to it.
    EditTextFragment.OnSetEditorListener launchEditorListener;

    // Receives gestures from the touch listener on reminderText, so a double tap opens the editor
    // just as the customize button does.
    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            editReminderText();
            return true;
        }
    }

    // Builds a display label from a 0-23 hour and a minute. Only the minute is zero-padded. In
    // 24-hour mode 9:05 becomes "9", separator, "05". In 12-hour mode 0 becomes 12 am, 11 stays 11
    // am, 12 becomes 12 pm and 13 becomes 1 pm.
    private String formatTime(Integer launchHr, Integer launchMn, boolean is24hr) {
        Integer adjustedLaunchHr;
        String adjustedLaunchMn, timeLabel;

        // A one-character minute string means 0-9, so 5 becomes "05".
        if (launchMn.toString().length() == 1) {
            adjustedLaunchMn = "0" + launchMn.toString();// add a leading zero for single digit min
        } else {
            adjustedLaunchMn = launchMn.toString();
        }

        if (is24hr) {
            timeLabel = launchHr.toString()
                    + resources.getString(R.string.time_hrminseparator)
                    + adjustedLaunchMn;
        } else {

            // Hours 12 to 23 take the pm suffix and have 12 subtracted.
            if (launchHr > 11) {
                adjustedLaunchHr = launchHr - 12;

                // Noon would otherwise show as 0, so it keeps 12.
                if (launchHr == 12) {
                    adjustedLaunchHr = launchHr;
                }

                timeLabel = adjustedLaunchHr.toString()
                        + resources.getString(R.string.time_hrminseparator)
                        + adjustedLaunchMn
                        + resources.getString(R.string.time_pm);
            } else {
                adjustedLaunchHr = launchHr;

                // Midnight would otherwise show as 0 am, so it becomes 12.
                if (launchHr == 0) {
                    adjustedLaunchHr = 12;
                }

                timeLabel = adjustedLaunchHr.toString()
                        + resources.getString(R.string.time_hrminseparator)
                        + adjustedLaunchMn
                        + resources.getString(R.string.time_am);
            }
        }

        return timeLabel;
    }

    // Writes one column group of the current row: 1 is the custom text (with a toast), 2 is the
    // launch hour and minute, 3 is the button label; any other value puts nothing. The caller must
    // first update the array entry, because the values are read from the arrays. updateViews then
    // redraws from the same arrays.
    private void saveToDb(int dataType) {
        ContentValues values = new ContentValues();
        String cVal, title;

        title = titles[reminderIndex];

        switch (dataType) {
            case 1:
                cVal = customTexts[reminderIndex];
                Toast.makeText(activity, resources.getString(R.string.save2db), Toast.LENGTH_SHORT).show();
                values.put("customtext", cVal);
                break;

            case 2:
                values.put("launchhr", launchHours[reminderIndex]);
                values.put("launchmin", launchMinutes[reminderIndex]);
                break;

            case 3:
                cVal = buttonLabels[reminderIndex];
                values.put("button", cVal);
                break;

            default:
                break;
        }

        // Rows are matched on the title column, so every row sharing the current title receives
        // these values.
        dbHelper.updateRows(tableName, values, "title=?", new String[]{title});
        updateViews();
    }

    // The host activity must implement EditTextFragment.OnSetEditorListener; otherwise attaching
    // fails with a ClassCastException that names the activity.
    private void bindListener(Activity activity) {
        try {
            launchEditorListener = (EditTextFragment.OnSetEditorListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnLaunchEditorListener");
        }
    }

    // Counts activities that accept an ACTION_SEND of type message/rfc822; with none, sendEmail
    // shows a toast instead of the chooser.
    private static boolean isEmailAvailable(Context context) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        PackageManager packageManager = context.getPackageManager();
        assert packageManager != null;
        return packageManager.queryIntentActivities(emailIntent, 0).size() != 0;
    }

    // The database name and version are read from default preferences. The file is prepared, then
    // opened, and either failure becomes an Error carrying a localized message. Each column name
    // comes from a string resource, and one query per column fills the parallel arrays.
    private void openDatabase() {
        String dbName;
        int dbVersion;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        dbName = sp.getString("db_name", "");
        dbVersion = sp.getInt("db_version", 0);
        dbHelper = new AppDatabaseHelper(activity, dbName, dbVersion);

        try {
            dbHelper.prepareDatabase(activity);
        } catch (IOException e) {
            throw new Error(resources.getString(R.string.msg_cantcreatedb));
        }

        try {
            dbHelper.openReadOnly();
        } catch (SQLException sqle) {
            throw new Error(resources.getString(R.string.msg_cantopendbw));
        }

        // One single-element array is reused for every column query.
        String[] columnName = new String[1];

        columnName[0] = resources.getString(R.string.remstitlename);
        titles = dbHelper.queryIds(tableName, columnName);

        columnName[0] = resources.getString(R.string.remscolumndef);
        defaultTexts = dbHelper.queryIds(tableName, columnName);

        columnName[0] = resources.getString(R.string.remscolumncust);
        customTexts = dbHelper.queryIds(tableName, columnName);

        columnName[0] = resources.getString(R.string.remscolumnhr);
        launchHours = dbHelper.queryIntIds(tableName, columnName);

        columnName[0] = resources.getString(R.string.remscolumnmin);
        launchMinutes = dbHelper.queryIntIds(tableName, columnName);

        columnName[0] = resources.getString(R.string.remsbuttonname);
        buttonLabels = dbHelper.queryIds(tableName, columnName);

        // Only allocated here; buildTimeLabels must run before any label is read.
        timeLabels = new String[launchHours.length];

        // An index restored from preferences or arguments can exceed a smaller table, for example
        // a saved 3 when the table has 2 rows, so it falls back to row 0. Only the upper bound is
        // checked.
        if (reminderIndex >= titles.length) {
            reminderIndex = 0;
        }
    }

    // Reads the device 12/24-hour setting once and formats every row from 1 up. Entry 0 stays
    // blank because row 0 shows no time.
    private void buildTimeLabels() {
        Integer launchHr, launchMn, numOfTimes;
        boolean is24hr = DateFormat.is24HourFormat(activity.getBaseContext());

        numOfTimes = timeLabels.length;
        timeLabels[0] = "";

        for (Integer i = 1; i < numOfTimes; i++) {
            launchHr = launchHours[i];
            launchMn = launchMinutes[i];
            timeLabels[i] = formatTime(launchHr, launchMn, is24hr);
        }
    }

    // Copies the current row into the widgets.
    private void updateViews() {

        String rText = customTexts[reminderIndex];

        // A blank custom text falls back to the row's default text.
        if ("".equals(customTexts[reminderIndex]) | customTexts[reminderIndex] == null) {
            rText = defaultTexts[reminderIndex];
        }

        reminderText.setText(rText);
        selectedTimeLabel = timeLabels[reminderIndex];
        launchTimeField.setText(selectedTimeLabel);
        onOffButton.setText(buttonLabels[reminderIndex]);

        // Row 0 hides the button, time field and label. INVISIBLE keeps their layout space, so the
        // screen does not shift when switching rows. Making the button unfocusable stops keyboard
        // focus from reaching the hidden control.
        if (0 == reminderIndex) {
            onOffButton.setFocusable(false);
            onOffButton.setVisibility(View.INVISIBLE);
            launchTimeField.setVisibility(View.INVISIBLE);
            setTimeLabel.setVisibility(View.INVISIBLE);
        } else {
            onOffButton.setFocusable(true);
            onOffButton.setVisibility(View.VISIBLE);
            launchTimeField.setVisibility(View.VISIBLE);
            setTimeLabel.setVisibility(View.VISIBLE);
        }
    }

    // Opens the picker at the current row's stored hour and minute, using the device 12/24-hour
    // setting.
    private void showTimePicker() {
        boolean is24hr = DateFormat.is24HourFormat(activity.getBaseContext());
        FragmentManager fm = getFragmentManager();

        TimePickerFragment.newInstance(is24hr,
                launchHours[reminderIndex],
                launchMinutes[reminderIndex]).show(fm, "timePicker");
    }

    // The button's label text is the on/off state. Any label other than the "on" string counts as
    // off, so the reminder flips to on and is scheduled. The new label is then saved as column
    // group 3.
    private void toggleReminder() {

        if (buttonLabels[reminderIndex].equals(resources.getString(R.string.btntxton))) {
            buttonLabels[reminderIndex] = resources.getString(R.string.btntxtoff);
            cancelAlarm();
        } else {
            buttonLabels[reminderIndex] = resources.getString(R.string.btntxton);
            scheduleAlarm();
        }

        saveToDb(3);
    }

    // Rebuilds a PendingIntent with the same receiver class and request code that scheduleAlarm
    // used; intent extras do not take part in PendingIntent matching, so the plain intent finds
    // the alarm. Indexes outside 1 to 3 return with nothing cancelled.
    private void cancelAlarm() {
        PendingIntent pendingIntent;
        final Intent receiverIntent = new Intent(activity, MAAlarmReceivers.class);

        AlarmManager alarmManager = (AlarmManager) activity
                .getSystemService(Context.ALARM_SERVICE);

        switch (reminderIndex) {
            case 1:
                pendingIntent = PendingIntent.getBroadcast(activity, 1,
                        receiverIntent, 0);
                break;

            case 2:
                pendingIntent = PendingIntent.getBroadcast(activity, 2,
                        receiverIntent, 0);
                break;

            case 3:
                pendingIntent = PendingIntent.getBroadcast(activity, 3,
                        receiverIntent, 0);
                break;

            default:
                return;
        }

        alarmManager.cancel(pendingIntent);
    }

    // Schedules the next occurrence of the stored hour and minute, today or tomorrow, then
    // repeats daily.
    private void scheduleAlarm() {
        PendingIntent pendingIntent;

        Intent receiverIntent = new Intent(activity, MAAlarmReceivers.class);

        // set the alarm for a particular time
        Calendar calendar = Calendar.getInstance();
        // For example, at 22:00 with a stored time of 21:00, the calendar first holds 21:00 today.
        calendar.set(Calendar.HOUR_OF_DAY, launchHours[reminderIndex]);
        calendar.set(Calendar.MINUTE, launchMinutes[reminderIndex]);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // That time is already past, so the alarm moves to 21:00 tomorrow; a future time stays on
        // today.
        if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DAY_OF_MONTH, 1);

        // Extras read by the alarm receiver. The notification text is picked from a string array
        // by reminderIndex, so that array needs an entry for each index used.
        Bundle bundle = new Bundle();
        bundle.putInt("remindernum", reminderIndex);
        bundle.putInt("launchhr", launchHours[reminderIndex]);
        bundle.putInt("launchmin", launchMinutes[reminderIndex]);
        bundle.putBoolean("enablevibrate", vibrateEnabled);
        bundle.putString("remindertype", "MAReminders");
        bundle.putString("packagename", packageName);
        bundle.putString("classname", className);
        bundle.putString("notificationtitle", className);
        bundle.putString("notificationtext", resources.getStringArray(R.array.remsnotificationtext)[reminderIndex]);
        // Records whether the first trigger time falls in daylight time in the default zone.
        bundle.putBoolean("isAlarmDST", TimeZone.getDefault().inDaylightTime(calendar.getTime()));
        receiverIntent.putExtras(bundle);

        AlarmManager alarmManager = (AlarmManager) activity
                .getSystemService(Context.ALARM_SERVICE);

        // Each of rows 1 to 3 owns one alarm slot. FLAG_UPDATE_CURRENT replaces the extras of an
        // existing PendingIntent, so a rescheduled time or text reaches the receiver.
        switch (reminderIndex) {
            case 1:
                pendingIntent = PendingIntent.getBroadcast(activity, 1,
                        receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;

            case 2:
                pendingIntent = PendingIntent.getBroadcast(activity, 2,
                        receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;

            case 3:
                pendingIntent = PendingIntent.getBroadcast(activity, 3,
                        receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;

            default:
                return;
        }

        // Inexact repeating lets the system shift delivery; after the first trigger it repeats
        // once per day.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    // Packs the current custom text, both text arrays, the index, the line and length limits and
    // request code 1, then hands them to the host. onActivityResult handles the answer under the
    // same code. The guidance text puts the row title and the length limit between three string
    // pieces.
    private void editReminderText() {
        Bundle msgBundle = new Bundle();

        msgBundle.putString("edittext", customTexts[reminderIndex]);
        msgBundle.putStringArray("editdefarray", defaultTexts);
        msgBundle.putStringArray("editcustarray", customTexts);
        msgBundle.putInt("editindex", reminderIndex);
        msgBundle.putInt("exmplindex", reminderIndex);

        String guidance;

        guidance = resources.getString(R.string.remsmsgs0) + " " + titles[reminderIndex] + " "
                + resources.getString(R.string.remsmsgs1) + " "
                + String.valueOf(resources.getInteger(R.integer.MAX_REM_LENGTH)) + " "
                + resources.getString(R.string.remsmsgs2);

        msgBundle.putString("editguidance", guidance);
        msgBundle.putInt("editviewlines", resources.getInteger(R.integer.MAX_REM_LINES));
        msgBundle.putInt("inputlimit", resources.getInteger(R.integer.MAX_REM_LENGTH));
        msgBundle.putInt("requestcode", 1);
        launchEditorListener.onEditorState(msgBundle);
    }

    // The subject is the reminders name, a separator and the row title. The body is a label line
    // followed by whatever reminderText shows, custom or default text.
    public void sendEmail() {
        String emailbody;
        String subject = resources.getString(R.string.remsname) + resources.getString(R.string.msg_separator0) + titles[reminderIndex];

        Intent emailIntent;
        if (isEmailAvailable(activity)) {
            // show msg labels and messages
            emailbody = resources.getString(R.string.remslabels1) + System.getProperty("line.separator")
                    + reminderText.getText();
            emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailbody);
            startActivity(Intent.createChooser(emailIntent, resources.getString(R.string.msg_emailfromphone)));
        } else {
            Toast.makeText(activity, resources.getString(R.string.msg_noemail), Toast.LENGTH_SHORT).show();
        }
    }

    // Takes a picked hour and minute for the current row. The label is stored before saveToDb
    // because saveToDb's redraw reads timeLabels. An alarm is rescheduled only when the row is on;
    // otherwise the new time just waits for the next switch-on.
    public void applyTime(TimePicker timePicker, int hours, int minutes) {
        boolean is24hr = DateFormat.is24HourFormat(activity.getBaseContext());
        launchHours[reminderIndex] = hours;
        launchMinutes[reminderIndex] = minutes;
        selectedTimeLabel = formatTime(launchHours[reminderIndex], launchMinutes[reminderIndex], is24hr);
        timeLabels[reminderIndex] = selectedTimeLabel;

        if (buttonLabels[reminderIndex].equals(resources.getString(R.string.btntxton))) {
            scheduleAlarm();
        }

        saveToDb(2);
    }

    // Only request code 1 with RESULT_OK is handled. Only the current row's entry of the returned
    // array is used.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {

                    String editedTexts[];

                    editedTexts = data.getStringArrayExtra("returncustarray");
                    assert editedTexts != null;
                    // An unchanged text returns early, so nothing is written and no toast appears.
                    if (editedTexts[reminderIndex].equals(customTexts[reminderIndex])) {
                        return;
                    }

                    customTexts[reminderIndex] = editedTexts[reminderIndex];
                    saveToDb(1);
                }
                break;

            default:
                break;
        }
    }

    // deprecated in API M
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On API M and later, the framework's onAttach(Context) also calls this method, and the
        // Context overload below already binds. Returning here keeps the listener from being bound
        // twice.
        if (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
            return;
        }

        bindListener(activity);
    }

    /* Called in API M or greater
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A non-Activity context cannot be the editor host, so binding is skipped.
        if (!(context instanceof Activity)) {
            return;
        }

        bindListener((Activity) context);
    }

    // The order matters. Preferences are read first, then the arguments, then the database is
    // loaded. onCreateView needs titles for the spinner adapter and timeLabels for updateViews.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args;

        activity = getActivity();
        resources = getResources();

        PreferenceManager.setDefaultValues(activity, R.xml.ma_preferences, false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // The time zone ID is stored only the first time, so the zone recorded at first run is
        // kept.
        if (!sp.contains("alarmtimezone")) {
            sp.edit().putString("alarmtimezone", TimeZone.getDefault().getID()).apply();
        }
        // Package and class names are passed in every alarm bundle.
        packageName = sp.getString("packagename", "");
        className = sp.getString("classname", "");

        args = getArguments();
        if (null != args) {
            tableName = args.getString("tablename");
            reminderIndex = args.getInt("remindernum", 0);
            viewCount = args.getInt("numViews", 0);
        }
        // -1 restores the last saved spinner position
        if (-1 == reminderIndex) {
            reminderIndex = sp.getInt("remsSpinnerpos", 0);
        }
        // Starting lastIndex equal to the index means the spinner's first callback for the same
        // row does not redraw again.
        lastIndex = reminderIndex;

        // set up for ads
        if (sp.contains("launch_ad_time") & (null == adManager)) {
            // The helper is created only once the ad launch time key exists, and only if none
            // exists yet.
            adManager = new AdHelper(activity);
            adManager.adUnitId = adManager.loadAd(activity, getString(R.string.adUnitId));
        }

        // Used by the touch listener on reminderText to detect double taps.
        gestureDetector = new GestureDetector(activity, new DoubleTapListener());
        openDatabase();// the display texts, buttons and times depend on db so open it now
        buildTimeLabels();// format times from db
        setHasOptionsMenu(true);
    }

    // Clears any earlier items, then inflates std_menu when viewCount is 1 and std_menu_2
    // otherwise.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(viewCount == 1 ? R.menu.std_menu : R.menu.std_menu_2, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ma_rems_layout, container, false);
        setTimeLabel = (TextView) rootView.findViewById(R.id.remsSetTimeLbl);
        launchTimeField = (EditText) rootView.findViewById(R.id.remsLaunchTime);
        reminderText = (EditText) rootView.findViewById(R.id.remsReminderTxt);
        onOffButton = (Button) rootView.findViewById(R.id.remsRemOnOffBtn);
        Button customizeButton = (Button) rootView.findViewById(R.id.remsRemCustBtn);

        // The adapter is built over the titles array from openDatabase, so spinner positions equal
        // reminderIndex values.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                R.layout.ma_custom_spinner, titles);
        spinner = (Spinner) rootView.findViewById(R.id.remsSpinner);
        adapter.setDropDownViewResource(R.layout.ma_custom_spinner_drop_down_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(reminderIndex);

        ArrowGradientDrawable drawableFactory = new ArrowGradientDrawable(activity);
        spinner.setBackground(drawableFactory.buildDrawable(activity,
                ContextCompat.getColor(activity, R.color.msBorderLeftColor),
                ContextCompat.getColor(activity, R.color.msBorderRightColor)));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int position, long id) {
                // The index updates on every callback, but the views redraw only when the row
                // actually changes.
                reminderIndex = position;
                spinner.setSelection(reminderIndex);

                if (reminderIndex != lastIndex) {
                    lastIndex = position;
                    updateViews();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        launchTimeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row 0 has no launch time to pick.
                if (0 == reminderIndex) {
                    return;
                }

                showTimePicker();
            }
        });

        onOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row 0 has no alarm to switch.
                if (0 == reminderIndex) {
                    return;
                }
                toggleReminder();
            }
        });

        customizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editReminderText();
            }
        });

        reminderText.setLines(resources.getInteger(R.integer.MAX_REM_LINES));
        reminderText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyEventCode, KeyEvent keyEvent) {
                // Returning false leaves key handling to the EditText.
                return false;
            }
        });

        reminderText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Touches go to the gesture detector for double taps. Returning false lets the
                // EditText still handle them normally.
                gestureDetector.onTouchEvent(motionEvent);
                return false;
            }
        });

        // Runs after all widgets are found, since updateViews writes to each of them.
        updateViews();
        return rootView;
    }

    // If an ad helper exists and the stored ad launch time has passed, the ad is loaded again with
    // its saved unit id. The fragment's database helper is then closed.
    @Override
    public void onDestroy() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

        if (adManager != null && sp.contains("launch_ad_time")) {
            if (System.currentTimeMillis() > sp.getLong("launch_ad_time", 0)) {// launch time has passed
                adManager.adUnitId = adManager.loadAd(activity, adManager.adUnitId);
            }
        }
        dbHelper.close();
        super.onDestroy();
    }

    // A separate helper is built from the same preference values for backup and restore. It
    // shadows the field, which keeps serving the screen. An IOException is printed and the item
    // reports false.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        String dbName;
        int dbVersion;
        dbName = sp.getString("db_name", "");
        dbVersion = sp.getInt("db_version", 0);
        AppDatabaseHelper dbHelper = new AppDatabaseHelper(activity, dbName, dbVersion);

        if (item.getItemId() == R.id.menu_backup) {
            try {
                dbHelper.exportDbToSdCard(activity);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        if (item.getItemId() == R.id.menu_restore) {
            try {
                dbHelper.importDbFromSdCard(activity);
                // The restored rows replace the ones loaded in onCreate, on screen too.
                this.dbHelper.close();
                openDatabase();
                buildTimeLabels();
                updateViews();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        if (item.getItemId() == R.id.menu_hints_fragment) {
            FragmentManager fm = getFragmentManager();
            // Shows the reminders hints from a string array in a dialog.
            HintsDialogFragment.newInstance(resources.getStringArray(R.array.rem_hints)).show(fm, "fragment_ma_reminders");
            return true;
        }
        if (item.getItemId() == R.id.menu_email) {
            sendEmail();
            return true;
        }
        if (item.getItemId() == R.id.menu_details) {
            // Opens the address held in a string resource with whatever app handles ACTION_VIEW.
            Intent details = new Intent(Intent.ACTION_VIEW);
            details.setData(Uri.parse(resources.getString(R.string.msdetails)));
            startActivity(details);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        // Saved so that onCreate can restore this row when the arguments pass -1.
        editor.putInt("remsSpinnerpos", reminderIndex);
        editor.apply();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.setTitle(resources.getString(R.string.remstitle));

        // Redraws on each resume, so the screen matches the arrays when the fragment comes back
        // into view.
        updateViews();
    }
}
