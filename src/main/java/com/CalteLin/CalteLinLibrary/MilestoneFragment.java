package com.CalteLin.CalteLinLibrary;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Subclass of fragment used to implement the fragment for editing milestones
 * for long-term goals. It is from this fragment that tasks are run on the long-
 * term goal milestone, including editing of titles, data, and comment text.
 */
public class MilestoneFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

	/* Table named in the arguments */
	private String tableName;

    /* Names, column roots and guidance strings passed in as arguments. */
    private int milestoneIndex;
    private int lastMilestoneIndex;
    private String className;
    private String packageName;
    private String recordId;
    private String itemId;
    private String titleColumnName;
    private String colAllRootName;
    private String col1RootName;
    private String col2RootName;
    private String col4Root;
    private String col5Root;
    private String col3Root;
    private Spinner titleSpinner;
    private String text1Guidance0;
    private String text1Guidance1;
    private String text1Guidance2;
    private String guidance2First;
    private String guidance2Second;
    private String guidance2Third;
    private int longTermGoalNum;
    private String[] colTitleNames;
    private String[] colText1Names;
    private String[] colText2Names;
    private String[] colDate1Names;
    private String[] colDate2Names;
    private String[] colStatusDateNames;
    private final String emptyString ="";

    /* An array Adapter for the ViewTitleSpinner widget. */
    private ArrayAdapter<String> titleAdapter;

    /* Whether editing is allowed for this item. */
    private boolean editable = false;

    /* Shared preference variables. */
    private Boolean vibrateEnabled;

    /* A gesture detector is used to identify a double tap on a text field,
     * which opens the editable window for that field.
     */
    private GestureDetector gestureDetector;

    /* Callback to the host activity used to launch the editor. */
    EditTextFragment.OnSetEditorListener editorListener;

    /* Activity in which the fragment is used. */
    private Activity activity;

    /* Processing variables. */
    private String savedText1;
    private String savedText2;
    private Resources resources;
    private TextView text1Description;
    private TextView text2Description;
    private TextView dateLabel1View;
    private TextView dateLabel2View;
    private TextView statusDateView;
    private EditText text1Field;
    private EditText text2Field;
    private EditText date1Field;
    private EditText date2Field;

    /* Label texts and hints passed in as arguments. */
    private String dateLabel1Text;
    private String text1LabelText;
    private String dateLabel2Text;
    private String text2LabelText;
    private String statusDateLabelText;
    private String[] hintsArray;

    /* Arrays of items when produced by query. */
    private String[] titles;
    private String[] text1Values;
    private String[] text2Values;
    private String[] date1Values;
    private String[] date2Values;
    private String[] statusDateValues;

    /* Indicates which text field was touched if the event is determined
     * to be a double tap event.
     */
    private int touchedTextField;

    /* Used to indicate a date that must be set. This is updated when the
     * date-entry field is selected.
     */
    private int pendingDateTarget = -1;

    /* Date field identifiers and request codes used on calling a subactivity. */
    private final int dateField1 = 0;
    private final int dateField2 = 1;
    private final int requestText1 = 11;
    private final int requestText2 = 12;
    private final int requestTitle = 13;

    /* Database helper. */
    private AppDatabaseHelper dbHelper;

    /**********************************************/
    /* Date callback for date entry via fragment. */
    /**********************************************/

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {
        // Store the chosen date as year/month/day.
        String theDate = String.valueOf(year) + "/"
                + String.valueOf(monthOfYear + 1) + "/"
                + String.valueOf(dayOfMonth);

        // The DatePicker month is zero-based, so it is stored plus one and without zero padding.
        // For example, monthOfYear 0 is stored as month 1. pendingDateTarget picks the field. Any
        // other value, including -1, falls to default and nothing is stored.
        switch (pendingDateTarget) {
            case dateField1:
                date1Values[milestoneIndex] = theDate;
                saveDate1();
                break;
            case dateField2:
                // date2Values must be set before scheduleLongTermAlarm, which reads the alarm time
                // from date2Values[milestoneIndex].
                date2Values[milestoneIndex] = theDate;
                // Add an alarm for this milestone on the second date.
                scheduleLongTermAlarm();
                saveDate2();
                break;
            default:
                break;
        }
        // Resetting here means a later date callback not preceded by showDatePicker stores
        // nothing.
        pendingDateTarget = -1;
    }

    /**************************************************/
    /* Callback to open the editor, handles different */
    /* cases where callback is received either from   */
    /* a fragment configuration or a smaller device   */
    /**************************************************/

    /* Before version 23 the listener is attached through the older
     * onAttach(Activity) call.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From API 23 the platform's onAttach(Context) calls this overload through super, and that
        // overload sets the listener itself. The version check keeps the listener from being set
        // twice. Below 23 only this overload is called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.setEditorListener(activity);
        }
    }

    /* Attach the listener when the context is an activity. */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity host can supply the editor listener.
        if (context instanceof Activity){
            this.setEditorListener((Activity) context);
        }

    }

    // Attach the callback interface, if implemented by the activity. This
    // just involves making sure the calling activity implements the interface.
    private void setEditorListener(Activity activity){
        try {
            // A host that does not implement the interface fails at attach time, with its name in
            // the message, rather than at the first edit.
            editorListener = (EditTextFragment.OnSetEditorListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnLaunchEditorListener");
        }
    }

    /****************************************/
    /* Assorted routines (including inputs) */
    /****************************************/

    // Display a message in an alert dialog.
    private void showMessage(String message){
        // The OK handler does nothing. AlertDialog dismisses itself when a button is pressed.
        AlertDialog msgAlertDialog = new AlertDialog.Builder(activity).create();
        msgAlertDialog.setMessage(message);
        msgAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    } // end of onClick(...){}
                }); // end of setButton(...){}
        msgAlertDialog.show();
    }

    // Determine if email can be sent or not. Just check if there is an app
    // that can handle the intent message for message/rfc822.
    private static boolean canSendEmail(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");

        PackageManager packManager = context.getPackageManager();
        assert packManager != null;
        // Sending is possible when at least one activity accepts an ACTION_SEND of type
        // message/rfc822.
        List<ResolveInfo> resInfo = packManager.queryIntentActivities(intent,0);

        return resInfo.size() != 0;
    }

    // This long-term milestone alarm will be scheduled when a date is set
    // for a date 2 field.
    private void scheduleLongTermAlarm() {

        // Do not display editable window if this window is not currently
        // valid for editing.
        if (!editable) {
            // When this returns early, onDateSet still saves the second date. Only the alarm is
            // skipped.
            showMessage(resources.getString(R.string.oopsnotice3));
            return;
        }

        Intent intentToFire = new Intent(activity, MAAlarmReceivers.class);

        // The alarm goes off at noon on the second date of this milestone.
        String[] theDate = date2Values[milestoneIndex].split("/");
        Calendar theCalendar = Calendar.getInstance();
        theCalendar.set(Calendar.YEAR, Integer.valueOf(theDate[0]));
        theCalendar.set(Calendar.MONTH, Integer.valueOf(theDate[1])-1);
        theCalendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(theDate[2]));
        // Seconds and milliseconds are cleared so the alarm fires at exactly 12:00:00.000 local
        // time. The launchhr and launchmin extras below carry the same 12:00.
        theCalendar.set(Calendar.HOUR_OF_DAY,12);
        theCalendar.set(Calendar.MINUTE,0);
        theCalendar.set(Calendar.SECOND,0);
        theCalendar.set(Calendar.MILLISECOND,0);
        Bundle theInfo = new Bundle();
        theInfo.putString("remindertype", "MALongTermGoals");
        theInfo.putString("packagename", packageName);
        theInfo.putString("classname", className);
        theInfo.putInt("longtermgoalnum", longTermGoalNum);
        theInfo.putInt("ltgmilestonenum", milestoneIndex);
        theInfo.putInt("launchhr", 12);
        theInfo.putInt("launchmin", 0);
        theInfo.putBoolean("enablevibrate", vibrateEnabled);
        theInfo.putString("notificationtitle", className);
        theInfo.putString("notificationtext", recordId + " ("
                + titles[milestoneIndex] + ") "
                + resources.getString(R.string.ltgnotificationtext));
        // This records whether the default time zone is in daylight time at the alarm instant
        // itself, not at the current time.
        theInfo.putBoolean("isAlarmDST",
                TimeZone.getDefault().inDaylightTime(theCalendar.getTime()));

        intentToFire.putExtras(theInfo);

        AlarmManager manager = (AlarmManager) activity.getSystemService(
                Context.ALARM_SERVICE);

        // Each goal and milestone gets its own request code, so that each
        // milestone item has its own alarm.
        int alarmOffset = 100 + (longTermGoalNum * 10) + milestoneIndex;

        // Each goal and milestone pair gets its own request code. For example, goal 3 and
        // milestone 2 give 100 + 30 + 2 = 132. Codes stay distinct while milestoneIndex is below
        // 10, and the five milestone columns keep it in 0..4. FLAG_UPDATE_CURRENT reuses the
        // PendingIntent with the same code and replaces its extras. set() with an equal
        // PendingIntent replaces the earlier alarm, so picking a new second date moves this
        // milestone's alarm rather than adding one.
        PendingIntent scheduleIntent = PendingIntent.getBroadcast(activity,
                alarmOffset, intentToFire,PendingIntent.FLAG_UPDATE_CURRENT);

        // RTC_WAKEUP uses wall-clock time and wakes the device. From API 19 set() is inexact, so
        // delivery may be deferred.
        manager.set(AlarmManager.RTC_WAKEUP,
                theCalendar.getTimeInMillis(), scheduleIntent);

    }

    // Save title to database for this record and milestone.
    private void saveTitle() {

        ContentValues values = new ContentValues();
        values.clear();

        values.put(colAllRootName + String.valueOf(milestoneIndex+1)
                + titleColumnName, titles[milestoneIndex]);
        String[] conditionals = new String[1];
        conditionals[0] = recordId;
        dbHelper.updateRows(tableName,values,"title=?",conditionals);

        // Reloading replaces every array with database state, so titles and longTermGoalNum match
        // the updated row.
        reloadRecords();

    }

    // Open database, create if not present from asset.
    void openDatabase() {

        String dbName;
        int dbVersion;

        // Retrieve and use database name and version from preferences, instead
        // of defining separately in different classes.
        SharedPreferences theSettings =
                PreferenceManager.getDefaultSharedPreferences(activity);
        // The database name and version come from the default preferences, so all classes use one
        // definition.
        dbName = theSettings.getString("db_name","");
        dbVersion = theSettings.getInt("db_version",0);

        dbHelper = new AppDatabaseHelper(activity, dbName, dbVersion);
        // A failure to prepare or open the database becomes an Error carrying a localized message.
        // Nothing runs on without a database.
        try{
            dbHelper.prepareDatabase(activity);
        } catch (IOException e) {
            throw new Error(resources.getString(R.string.msg_cantcreatedb));
        }

        try {
            dbHelper.openReadOnly();
        } catch(SQLException msql) {
            throw new Error(resources.getString(R.string.msg_cantopendbw));
        }

        // The records are loaded now so titles and the value arrays exist before the view is
        // created.
        reloadRecords();

    }

    // Load all milestone data for this record.
    void reloadRecords() {

        // Determine the record number from the database.
        String[] paramsColumns = {"title"};
        String whereCondition = "title=?";
        String[] conditionals = new String[1];
        conditionals[0] = recordId;
        // longTermGoalNum is recordId's position among all title ids, or -1 if it is absent. The
        // alarm request code and the alarm extras use it.
        String [] arrayIds = dbHelper.queryIds(tableName, paramsColumns);
        List<String>listIds = Arrays.asList(arrayIds);
        longTermGoalNum = listIds.indexOf(recordId);

        /* Load up the column names. Each milestone column is named by the
         * shared root, the milestone number and the field root.
         */
        if (colTitleNames==null){
            // Column names are built once per instance, because the roots come from arguments in
            // onCreate and do not change. Names are the shared root, then milestone number i+1,
            // then the field root. Milestones are fixed at five, indices 0..4.
            colTitleNames = new String[5];
            colText1Names = new String[5];
            colText2Names = new String[5];
            colDate1Names = new String[5];
            colDate2Names = new String[5];
            colStatusDateNames = new String[5];
            for (int i=0;i<5;i++){
                colTitleNames[i] = colAllRootName
                        + String.valueOf(i+1) + titleColumnName;
                colText1Names[i] = colAllRootName
                        + String.valueOf(i+1) + col1RootName;
                colText2Names[i] = colAllRootName
                        + String.valueOf(i+1) + col2RootName;
                colDate1Names[i] = colAllRootName
                        + String.valueOf(i+1) + col3Root;
                colDate2Names[i] = colAllRootName
                        + String.valueOf(i+1) + col4Root;
                colStatusDateNames[i] = colAllRootName
                        + String.valueOf(i+1) + col5Root;
            }
        }

        /* Query each field of all milestones for this record. */
        titles = dbHelper.queryRows(tableName, colTitleNames,
                whereCondition, conditionals);
        text1Values = dbHelper.queryRows(tableName, colText1Names,
                whereCondition, conditionals);
        text2Values = dbHelper.queryRows(tableName, colText2Names,
                whereCondition, conditionals);
        date1Values = dbHelper.queryRows(tableName, colDate1Names,
                whereCondition, conditionals);
        date2Values = dbHelper.queryRows(tableName, colDate2Names,
                whereCondition, conditionals);
        statusDateValues = dbHelper.queryRows(tableName, colStatusDateNames,
                whereCondition, conditionals);

    }

    /**********************************/
    /* Editor routines used to handle */
    /* editing of titles, text data,  */
    /* etc.                           */
    /**********************************/

    // Open the editor for the title of this milestone. This is used from
    // the menu.
    public void openTitleEditor() {

        // Do not display editable window if this window is not currently
        // valid for editing.
        if (!editable) {
            showMessage(resources.getString(R.string.oopsnotice2));
            return;
        }

        // Pass the current title and the title array, with a single line
        // editor view.
        Bundle output = new Bundle();
        // Titles go in as both the default and custom arrays. The editor's edited custom array
        // comes back under "returncustarray".
        output.putString("edittext", titles[milestoneIndex]);
        output.putStringArray("editdefarray",titles);
        output.putStringArray("editcustarray",titles);
        output.putInt("editindex", milestoneIndex);
        output.putInt("exmplindex",-1);
        output.putString("editguidance",
                resources.getString(R.string.genmsgs0) + " "
                                + itemId + " "
                                + resources.getString(R.string.genmsgs1)
                                + " "
                                + resources.getInteger(R.integer.MAX_TITLE_LENGTH)
                                + " " + resources.getString(R.string.genmsgs2));
        output.putInt("inputlimit",
                resources.getInteger(R.integer.MAX_TITLE_LENGTH));
        output.putInt("editviewlines",1);
        // The request code routes the editor's result to the matching case in onActivityResult.
        output.putInt("requestcode",requestTitle);
        editorListener.onEditorState(output);

    }

    // Method to open the first text editor.
    void openText1Editor() {

        // Do not display editable window if this window is not currently
        // valid for editing.
        if (!editable) {
            showMessage(resources.getString(R.string.oopsnotice3));
            return;
        }

        // Current content is shown in the text view. Pass it so it can be
        // displayed. Also, since this is the text view, include the maximum
        // line limit.
        Bundle output = new Bundle();
        // The editor starts from the text on screen, paired with the full text1Values array.
        output.putString("edittext",text1Field.getText().toString());
        output.putStringArray("editdefarray",text1Values);
        output.putStringArray("editcustarray",text1Values);
        output.putInt("editindex", milestoneIndex);
        output.putInt("exmplindex",-1);
        output.putString("editguidance",
                text1Guidance0 + " " + titles[milestoneIndex]
                        + " " + text1Guidance1 + " "
                        + resources.getInteger(R.integer.MAX_TEXT1_LENGTH)
                        + " " + text1Guidance2);
        output.putInt("inputlimit",
                resources.getInteger(R.integer.MAX_TEXT1_LENGTH));
        output.putInt("editviewlines",resources.
                getInteger(R.integer.MAX_TEXT1_LINES));
        output.putInt("requestcode",requestText1);
        editorListener.onEditorState(output);

    }

    // Method to open the second text editor.
    void openText2Editor() {

        // Do not display editable window if this window is not currently
        // valid for editing.
        if (!editable) {
            showMessage(resources.getString(R.string.oopsnotice3));
            return;
        }

        // Current content is shown in the text view. Pass it so it can be
        // displayed. Also, since this is the text view, include the maximum
        // line limit.
        Bundle output = new Bundle();
        output.putString("edittext",text2Field.getText().toString());
        output.putStringArray("editdefarray",text2Values);
        output.putStringArray("editcustarray",text2Values);
        output.putInt("editindex", milestoneIndex);
        output.putInt("exmplindex",-1);
        output.putString("editguidance",
                guidance2First + " " + titles[milestoneIndex]
                        + " " + guidance2Second + " "
                        + resources.getInteger(R.integer.MAX_TEXT2_LENGTH)
                        + " " + guidance2Third);
        output.putInt("inputlimit",
                resources.getInteger(R.integer.MAX_TEXT2_LENGTH));
        output.putInt("editviewlines",resources.
                getInteger(R.integer.MAX_TEXT2_LINES));
        output.putInt("requestcode",requestText2);
        editorListener.onEditorState(output);

    }

    /*************************************/
    /* Display routines used to populate */
    /* the fields with saved values from */
    /* the database, and setting the     */
    /* current date.                     */
    /*************************************/

    // Show text in the first text field.
    void showText1() {
        // savedText1 remembers the displayed value so onActivityResult can skip saving unchanged
        // text.
        savedText1 = text1Values[milestoneIndex];
        text1Field.setText(savedText1);
    }

    // Show text in the second text field.
    void showText2() {
        // savedText2 plays the same role for the second text.
        savedText2 = text2Values[milestoneIndex];
        text2Field.setText(savedText2);
    }

    // Show date in the first date field.
    void showDate1() {
        date1Field.setText(date1Values[milestoneIndex]);
    }

    // Show date in the second date field.
    void showDate2() {
        date2Field.setText(date2Values[milestoneIndex]);
    }

    // Show the status date, or its label if none is set.
    void showStatusDate() {
        // An empty or null status shows only the label.
        if ("".equals(statusDateValues[milestoneIndex])
                || statusDateValues[milestoneIndex] == null) {
            statusDateView.setText(statusDateLabelText);
        } else {
            statusDateView.setText(statusDateValues[milestoneIndex]);
        }
    }

    // Set today's date for the status date.
    void setStatusToday(){

        // Get just the date for the today timestamp.
        Date now = new Date();
        // This uses the default locale and time zone with zero padding, so month 3, day 5 is
        // written "03/05". Picker-entered dates in onDateSet are not padded and would give "3/5".
        SimpleDateFormat formatter =
                new SimpleDateFormat("yyyy/MM/dd");
        String currDateStr = formatter.format(now);

        // Append to the status label, overwriting any current date.
        String currStatusStr = statusDateLabelText
                + " " + currDateStr;
        // The stored status value is the label followed by the date, and showStatusDate displays
        // it as is.
        statusDateValues[milestoneIndex] = currStatusStr;

        // Save this to the database.
        saveStatusDate();

    }

    /*******************************************/
    /* Routines used to save specific fields.  */
    /*******************************************/

    // Save text to database for this record and milestone. This is called after
    // success on the editor.
    void saveText1() {

        Toast.makeText(activity,resources.getString(R.string.save2db),
                Toast.LENGTH_SHORT).show();

        // Save to database. Set fields, run update, then refresh display.
        ContentValues values = new ContentValues();
        values.clear();
        values.put(colAllRootName + String.valueOf(milestoneIndex+1)
                + col1RootName, text1Values[milestoneIndex]);

        String[] conditionals = new String[1];
        conditionals[0] = recordId;

        dbHelper.updateRows(tableName,values,"title=?",conditionals);
        // Refreshing updates savedText1, so returning the same text again is not saved twice.
        showText1();

    }

    // Save text to database for this record and milestone. This is called after
    // success on the editor.
    void saveText2() {

        Toast.makeText(activity,resources.getString(R.string.save2db),
                Toast.LENGTH_SHORT).show();

        // Save to database. Set fields, run update, then refresh display.
        ContentValues values = new ContentValues();
        values.clear();
        values.put(colAllRootName + String.valueOf(milestoneIndex + 1)
                + col2RootName, text2Values[milestoneIndex]);

        String[] conditionals = new String[1];
        conditionals[0] = recordId;

        dbHelper.updateRows(tableName,values,"title=?",conditionals);
        showText2();
        // Editing the second text stamps today's status date, which setStatusToday both saves and
        // shows.
        setStatusToday(); // Set today's date.

    }

    // Save first date to database for this record and milestone.
    void saveDate1() {

        // Save to database. Set fields, run update, then refresh display.
        ContentValues values = new ContentValues();
        values.clear();
        values.put(colAllRootName + String.valueOf(milestoneIndex + 1)
                + col3Root, date1Values[milestoneIndex]);
        String[] conditionals = new String[1];
        conditionals[0] = recordId;

        dbHelper.updateRows(tableName,values,"title=?",conditionals);
        showDate1();

    }

    // Save second date to database for this record and milestone.
    void saveDate2() {

        // Save to database. Set fields, run update, then refresh display.
        ContentValues values = new ContentValues();
        values.clear();
        values.put(colAllRootName + String.valueOf(milestoneIndex+1)
                + col4Root, date2Values[milestoneIndex]);
        String[] conditionals = new String[1];
        conditionals[0] = recordId;

        dbHelper.updateRows(tableName, values, "title=?", conditionals);
        showDate2();

    }

    // Save status date to database for this record and milestone.
    void saveStatusDate() {
        ContentValues values = new ContentValues();
        values.clear();
        values.put(colAllRootName + String.valueOf(milestoneIndex+1)
                + col5Root, statusDateValues[milestoneIndex]);
        String[] conditionals = new String[1];
        conditionals[0] = recordId;

        dbHelper.updateRows(tableName, values, "title=?", conditionals);
        showStatusDate();
    }

    public void sendEmail() {

        if(canSendEmail(activity)) {

            // The subject is itemId, the separator string, then the current milestone's title.
            String subjectStr = itemId +
                    resources.getString(R.string.msg_separator0)
                    + titles[milestoneIndex];

            /* Body holds the dates and the first text, then the status
             * date and second text if a status date is set. */
            String bodyStr = dateLabel1View.getText()
                    + " " + date1Field.getText()
                    + System.getProperty("line.separator")
                    + dateLabel2View.getText()
                    + " " + date2Field.getText()
                    + System.getProperty("line.separator");
            bodyStr = bodyStr + text1Description.getText()
                    + System.getProperty("line.separator")
                    + text1Field.getText()
                    + System.getProperty("line.separator");
            bodyStr = bodyStr + System.getProperty("line.separator");
            // The status date and second text are added only when a status value is stored, which
            // setStatusToday does once the second text is saved.
            if(!"".equals(statusDateValues[milestoneIndex])){
                bodyStr = bodyStr + statusDateView.getText()
                        + System.getProperty("line.separator")
                        + text2Description.getText()
                        + System.getProperty("line.separator")
                        + text2Field.getText();
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("message/rfc822");
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    subjectStr);
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    bodyStr);

            // The chooser lets the user pick the mail app each time.
            startActivity(Intent.createChooser(shareIntent,
                    resources.getString(R.string.msg_emailfromphone)));

        } else {
            Toast.makeText(activity,
                    resources.getString(R.string.msg_noemail),
                    Toast.LENGTH_SHORT).show();
        }

    }

    // Return data from the editor back to the fragment.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent backToFragment) {
        switch(requestCode){
            case requestText1:
                if (resultCode == Activity.RESULT_OK) {
                    // The editor returns the whole custom array. It replaces text1Values for every
                    // milestone before any comparison is made.
                    text1Values = backToFragment.getExtras().getStringArray(
                            "returncustarray");
                    if (text1Values == null) {
                        break;
                    }
                    // The database is written only when the text differs from what showText1 last
                    // displayed. saveText1 writes only the current milestone's column.
                    if ((savedText1 != null)
                            && (savedText1.equals(text1Values[milestoneIndex]))){
                        break;
                    } else {
                        saveText1();
                        break;
                    }
                }
                break;
            case requestText2:
                if (resultCode == Activity.RESULT_OK) {
                    // As for text 1, the returned array replaces text2Values for all milestones. A
                    // changed value is saved, and saving also stamps today's status date.
                    text2Values = backToFragment.getExtras().getStringArray(
                            "returncustarray");
                    if (text2Values == null) {
                        break;
                    }
                    if ((savedText2 != null)
                            && (savedText2.equals(text2Values[milestoneIndex]))){
                        break;
                    } else {
                        saveText2();
                        break;
                    }
                }
                break;
            case requestTitle:
                if (resultCode == Activity.RESULT_OK) {
                    String[] inputText = backToFragment.getExtras()
                            .getStringArray("returncustarray");

                    // When the input text is empty, or equal to the current
                    // name, no change will be made to the existing title. In
                    // addition, if the title matches a different title that is
                    // currently loaded, no change will be made and a message
                    // box will pop up with a short notice.

                    // Did the returned value exist?
                    assert inputText != null;
                    // An empty title leaves the existing title unchanged.
                    if ("".equals(inputText[milestoneIndex])){
                        break;
                    }

                    // Does the input title match the current title?
                    if (inputText[milestoneIndex].equals(titles[milestoneIndex])){
                        break;
                    }

                    /* Is the title unique? Compare with all other titles,
                     * skipping the current milestone.
                     */
                    int indexNum = 0;
                    // The loop compares the new title with every milestone except the current one.
                    // With five titles and milestoneIndex 2 it checks 0, 1, 3 and 4. The first
                    // match shows the duplicate notice and stops without saving.
                    while(indexNum < titles.length){
                        if (inputText[milestoneIndex].equals(
                                titles[indexNum])){
                            AlertDialog dialog = new AlertDialog.Builder(
                                    activity).create();
                            dialog.setMessage(resources.getString(
                                    R.string.duptitle));
                            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dlg,
                                                            int which) {
                                        } // end onClick(){}
                                    }); // end setButton(){}
                            dialog.show();
                            // This break leaves only the while loop. The case then ends at the
                            // outer break with no save.
                            break;
                        } // end if
                        ++indexNum;
                        // This steps over the current milestone. When milestoneIndex is 0, index 0
                        // is still compared on the first pass, but input equal to the current
                        // title has already left the case above.
                        if (indexNum == milestoneIndex){
                            indexNum = milestoneIndex + 1;
                        }

                        /* If the input text matches none except the existing
                         * value, perform the save and return to fragment.
                         */
                        if (indexNum == titles.length){
                            // Reaching titles.length means no other milestone holds this title, so
                            // it is stored and saved.
                            titles[milestoneIndex] = inputText[milestoneIndex];
                            saveTitle();
                            break;
                        }
                    }

                }
                break;
        }

    }

    /****************************************/
    /* Override listeners                   */
    /****************************************/

    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener{

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // touchedTextField is set by the touch listeners just before the detector runs. Its
            // initial 0 opens nothing.
            switch(touchedTextField){
                case 1:
                    openText1Editor();
                    break;
                case 2:
                    openText2Editor();
                    break;
                default:
                    // Drop out. No editable window.
                    break;
            }
            // true marks the double tap as consumed inside the detector only. It does not block
            // the EditText, because the touch listener returns false.
            return true;
        }

    }

    /**************************************/
    /* Fragment primary method overrides  */
    /**************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        // Load shared preferences.
        PreferenceManager.setDefaultValues(activity, R.xml.ma_preferences, false);
        // Defaults from ma_preferences were applied just above (readAgain false writes them only
        // when not already applied), so these reads see them.
        SharedPreferences theSettings =
                PreferenceManager.getDefaultSharedPreferences(activity);
        vibrateEnabled = theSettings.getBoolean("Vibrate_OnOff", false);
        packageName = theSettings.getString("packagename", "");
        className = theSettings.getString("classname", "");

        // Names, column roots and labels are passed in as arguments.
        Bundle arguments = getArguments();
        // Every name, column root and label below comes only from the arguments bundle.
        if (arguments != null) {
            itemId = arguments.getString("itemid");
            recordId = arguments.getString("recordid");
            milestoneIndex = arguments.getInt("milestone");
            // Starting equal to milestoneIndex means the spinner's first selection callback does
            // not reload fields that onCreateView already shows.
            lastMilestoneIndex = milestoneIndex;
            editable = arguments.getBoolean("ok2edit");
            tableName = arguments.getString("tablename");
            titleColumnName = arguments.getString("titlename");
            colAllRootName = arguments.getString("colallroot");
            col1RootName = arguments.getString("col1root");
            text1Guidance0 = arguments.getString("col1guide0");
            text1Guidance1 = arguments.getString("col1guide1");
            text1Guidance2 = arguments.getString("col1guide2");
            col2RootName = arguments.getString("col2root");
            guidance2First = arguments.getString("col2guide0");
            guidance2Second = arguments.getString("col2guide1");
            guidance2Third = arguments.getString("col2guide2");
            col3Root = arguments.getString("col3root");
            col4Root = arguments.getString("col4root");
            col5Root = arguments.getString("col5root");
            dateLabel1Text = arguments.getString("labels0");
            text1LabelText = arguments.getString("labels1");
            dateLabel2Text = arguments.getString("labels2");
            text2LabelText = arguments.getString("labels3");
            statusDateLabelText = arguments.getString("labels4");
            hintsArray = arguments.getStringArray("hintsarray");
        }

        // Resources must be set before setTitle and openDatabase, whose error paths read strings
        // from it.
        resources = getResources();
        activity.setTitle(resources.getString(R.string.gentitle) + " " + itemId);

        gestureDetector = new GestureDetector(activity, new DoubleTapListener());

        // The database must be opened here, before onCreateView, which builds the spinner adapter
        // from titles.
        openDatabase();
        setHasOptionsMenu(true);
    }

    // Inflate the milestone layout and wire up its fields.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View milestonesOut = inflater.inflate(
                R.layout.ma_ltg_milestones_layout,container,false);

        dateLabel1View = (TextView)milestonesOut.findViewById(R.id.viewDateLbl1);
        dateLabel2View = (TextView)milestonesOut.findViewById(R.id.viewDateLbl2);
        statusDateView = (TextView)milestonesOut.findViewById(R.id.viewStatusDateLbl);
        text1Description = (TextView)milestonesOut.findViewById(R.id.viewText1Description);
        text2Description = (TextView)milestonesOut.findViewById(R.id.viewText2Description);
        date1Field = (EditText)milestonesOut.findViewById(R.id.viewDate1);
        date2Field = (EditText)milestonesOut.findViewById(R.id.viewDate2);
        text1Field = (EditText)milestonesOut.findViewById(R.id.viewCurrentText1);
        text2Field = (EditText)milestonesOut.findViewById(R.id.viewCurrentText2);

        Button viewCustomizeText1 = (Button)milestonesOut.findViewById(R.id.viewCustomizeText1);
        Button viewCustomizeText2 = (Button)milestonesOut.findViewById(R.id.viewCustomizeText2);
        // The adapter is built over the titles array as it stands at this moment.
        titleAdapter = new ArrayAdapter<>(this.activity,
                R.layout.ma_custom_spinner, titles);
        titleSpinner = (Spinner)milestonesOut.findViewById(R.id.viewSpinner1);
        titleAdapter.setDropDownViewResource(
                R.layout.ma_custom_spinner_drop_down_item);
        titleSpinner.setAdapter(titleAdapter);
        // The initial selection is set without animation.
        titleSpinner.setSelection(milestoneIndex,false);
        ArrowGradientDrawable arrowGradientDrawable =
                new ArrowGradientDrawable(this.activity);
        titleSpinner.setBackground(arrowGradientDrawable.buildDrawable(
                this.activity,
                ContextCompat.getColor(this.activity,
                        R.color.msBorderLeftColor),
                ContextCompat.getColor(this.activity,
                        R.color.msBorderRightColor)));
        titleSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    // A spinner position at or past e raised to NUM_ITEMS_FACTOR, truncated to
                    // int, is clamped to that limit minus one.
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {

                        // Set it to milestone index.
                        milestoneIndex = position;

                        // Out of range back to default.
                        if (milestoneIndex >= (int)Math.exp(
                                Double.valueOf(resources.getString(
                                        R.string.NUM_ITEMS_FACTOR)))) {
                            milestoneIndex = (int)Math.exp(
                                    Double.valueOf(resources.getString(
                                            R.string.NUM_ITEMS_FACTOR)))-1;
                        }

                        // This re-selects the index, which may have been clamped, without
                        // animation.
                        titleSpinner.setSelection(milestoneIndex,false);
                        // Fields are refreshed only when the milestone actually changed. This also
                        // covers the callback for the spinner's initial selection.
                        if (milestoneIndex != lastMilestoneIndex){

                            // Load up latest milestones per selection above.
                            lastMilestoneIndex = milestoneIndex;

                            // Refresh all fields for the selected milestone.
                            showText1();
                            showText2();
                            showDate1();
                            showDate2();
                            showStatusDate();

                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Clean-up tasks if nothing is selected.
                        // Currently, there aren't any.
                    }

                });

        dateLabel1View.setText(dateLabel1Text);
        date1Field.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(dateField1);
            }
        });
        dateLabel2View.setText(dateLabel2Text);
        date2Field.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(dateField2);
            }
        });
        text1Description.setText(text1LabelText);
        viewCustomizeText1.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openText1Editor();
                    }
                }
        );
        text1Field.setLines(resources.getInteger(R.integer.MAX_TEXT1_LINES));
        text1Field.setOnKeyListener(
                new View.OnKeyListener(){
                    @Override
                    public boolean onKey(View v, int keyval,
                                         KeyEvent ignoreMe){
                        // Returning false lets every key reach the EditText's own handling.
                        return false;
                    }
                }
        );
        text1Field.setOnTouchListener(
                new View.OnTouchListener(){
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The field is recorded before the event reaches the detector, so
                        // onDoubleTap knows which editor to open. Returning false leaves normal
                        // EditText touch handling in place.
                        touchedTextField = 1;
                        gestureDetector.onTouchEvent(event);
                        return false;
                    }
                }
        );
        statusDateView.setText(statusDateLabelText);
        text2Description.setText(text2LabelText);
        viewCustomizeText2.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openText2Editor();
                    }
                }
        );
        text2Field.setLines(resources.getInteger(R.integer.MAX_TEXT2_LINES));
        text2Field.setOnKeyListener(
                new View.OnKeyListener(){
                    @Override
                    public boolean onKey(View v, int keyval,
                                         KeyEvent ignoreMe){
                        // Returning false lets every key reach the EditText's own handling.
                        return false;
                    }
                }
        );
        text2Field.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Same as text 1: this marks field 2 before the detector sees the event.
                        touchedTextField = 2;
                        gestureDetector.onTouchEvent(event);
                        return false;
                    }
                }
        );

        // Show existing text values for text 1 and/or 2, according to
        // current milestone index,
        showText1();
        showText2();
        showDate1();
        showDate2();
        showStatusDate();

        return milestonesOut;

    }

    // Open the date picker for the selected date field.
    private void showDatePicker(int buttonId){

        // Do not display editable window if this window is not currently
        // valid for editing.
        if (!editable) {
            showMessage(resources.getString(R.string.oopsnotice3));
            return;
        }

        // Use the stored date of the selected field as the opening date,
        // falling back on today if none is stored.
        String oldDateStr = null;
        String oldDateStrVec[] = null;
        switch(buttonId){
            case dateField1:
                oldDateStr = date1Values[milestoneIndex];
                // The target is remembered for onDateSet, which runs after the picker closes.
                pendingDateTarget = dateField1;
                break;
            case dateField2:
                oldDateStr = date2Values[milestoneIndex];
                pendingDateTarget = dateField2;
                break;
            // An unknown id opens on the first date but leaves pendingDateTarget unchanged, so a
            // chosen date is stored only if a target is already set.
            default:
                oldDateStr = date1Values[milestoneIndex];
                break;
        }
        int oldYear = 0;
        int oldMonth = 0;
        int oldDay = 0;
        // With no stored date the picker opens on today. Otherwise the stored year/month/day is
        // parsed and the month is made zero-based again for the picker.
        if (oldDateStr == null || oldDateStr.equals("")) {
            // No stored date, so pick out today's year, month and day.
            Calendar calendar = Calendar.getInstance();
            oldYear = calendar.get(Calendar.YEAR);
            oldMonth = calendar.get(Calendar.MONTH);
            oldDay = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            // Stored as year/month/day.
            oldDateStrVec = oldDateStr.split("/");
            oldYear = Integer.valueOf(oldDateStrVec[0]);
            oldMonth = Integer.valueOf(oldDateStrVec[1]) - 1;
            oldDay = Integer.valueOf(oldDateStrVec[2]);
        }

        DatePickerFragment datePicker = DatePickerFragment.newInstance(oldYear, oldMonth, oldDay);
        datePicker.show(getFragmentManager(), "datePicker");
        return;

    }

    /***************************************/
    /* Option-item menu display and editor */
    /***************************************/

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Replace any existing items with the milestones menu.
        menu.clear();
        // Clearing first removes items already added by the host or other fragments, so only the
        // milestones menu shows.
        inflater.inflate(R.menu.milestones_menu,menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        FragmentManager fm;
        if (item.getItemId() == R.id.menu_hints_fragment) {
            fm = getFragmentManager();
            HintsDialogFragment theDialog =
                    HintsDialogFragment.newInstance(hintsArray);
            theDialog.show(fm, "fragment_ma_two_window_tmr");
            return true;
        }

        if (item.getItemId() == R.id.menu_edit_title) {
            openTitleEditor();
            return true;
        }

        if (item.getItemId() == R.id.menu_email) {
            sendEmail();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onDestroy() {
        // This closes the helper opened in onCreate through openDatabase.
        dbHelper.close();
        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();

        // Reset the title and refresh all fields.
        activity.setTitle(resources.getString(R.string.gentitle) + " " + itemId);

        showText1();
        showText2();
        showDate1();
        showDate2();
        showStatusDate();

    }

}
