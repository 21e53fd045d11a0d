/*
 * Shows and edits a set of named timers kept as rows of one database table, with one row at a time
 * chosen through a spinner. onCreate reads the table and column names from the fragment arguments
 * and opens the database, and loadData fills one array per column, all indexed by the shared
 * position field. onCreateView binds the views and listeners to those arrays. Edits go out through
 * editorListener as Bundles with request codes 1 to 4, and onActivityResult writes the returned
 * values to the table and refreshes the views. The spinner position is saved in onPause and
 * restored in onCreate.
 */
package com.CalteLin.CalteLinLibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.IOException;

/**
 * Implements OnTimeSetListener: onTimeSet stores the hour and minute it receives as the first time
 * of the current row and saves them.
 */
public class TimerFragment extends Fragment
        implements TimePickerDialog.OnTimeSetListener {

    //  Text strings identifying the item shown and the preference key of its
    //  spinner position.
    //
    private String itemId, spinnerId;

    // Database and list items:
    //
    private String tableName;                       // The database table where events are stored.
    private Resources resources;                    // Resources check to see what items are valid.
    EditTextFragment.OnSetEditorListener editorListener;// Launches the editor for a record.
    private Activity activity;                      // Activity this Fragment lives in
    private AppDatabaseHelper database;                // Where the database data is kept.
    /**
     * Column names and texts taken from the fragment arguments. titleName and buttonName name the
     * title and button-label columns read by loadData. The guide strings wrap the editor guidance.
     * label0 to label3 are shown on the first time label, first description, second time label and
     * second description.
     */
    private String titleName, buttonName,
            col1Guide0, col1Guide1, col1Guide2, col2Guide0,
            col2Guide1, col2Guide2, label0, label1, label2, label3;
    /**
     * Passed to HintsDialogFragment when the hints menu item is chosen.
     */
    private String[] hintsArray;
    /**
     * loadData fills these arrays column by column, and the class uses them as parallel arrays:
     * index i in each one is taken to be the same table row, and position selects the row shown.
     */
    private int[] rowIds;                           // The db row ids used in this activity.
    private String[] titles;                        // The titles identifying timers
    private String[] text1Values;                   // Optional notes to accompany start times.
    private String[] text2Values;
    private int[] hours1;                           // The saved hours component of time
    private int[] minutes1;                         // The saved minutes component of time
    private String[] time1Texts;                    // The formatted text of the displayed times.
    private int[] hours2;                           // Durations are recorded in hours and minutes.
    private int[] minutes2;
    private String[] time2Texts;
    /**
     * Whole seconds since the epoch, truncated to int by setStartTimeNow and read back by
     * stopTimer to measure elapsed time.
     */
    private int[] startTimes;                       // Timer start times in seconds
    private String[] buttonLabels;                  // The texts that display on the timer buttons.

    // User Interface Items:
    //
    private Spinner spinner;                        // Displays list of timer labels and allows
    // selection of the one to use.
    private Button startStopButton;                 // Turns the timers on and off.
    private TextView timeLabel1, timeLabel2,        // Labels of the time fields.
            description1View, description2View;
    private EditText time1Edit, time2Edit,          // These display the times.
            text1Edit, text2Edit;                   // These are used to edit the exact texts.

    private GestureDetector gestureDetector;        // Used to detect double taps for editing.
    /**
     * position indexes every per-row array and is kept in range by loadData and the spinner
     * listener. lastPosition lets the spinner listener skip redrawing when the selection has not
     * moved.
     */
    private int activeEditor,                       // Used to detect double tap edit text 1 vs. 2.
            position, lastPosition;         // Position of spinner

    // Private variables used in editing:
    //
    private boolean addingNew = false;              // True if saving as adding new title
    private final String blank = "";
    /**
     * oldText1 and oldText2 hold the texts last shown, so onActivityResult can skip a database
     * write when an edited value is unchanged. The column names start empty and are replaced from
     * the fragment arguments in onCreate.
     */
    private String oldText1 = "",
            oldText2 = "",
            newTitle = "",                  // Title of record to add.
            col1Name = "",                  // Used to get current column titles.
            col1HrName = "",
            col1MinName = "",
            col2Name = "",
            col2HrName = "",
            col2MinName = "";

    //  Mood for Android app modes can have ads connected.  AdHelper provides support.
    //
    private AdHelper adHelper;

    public TimerFragment() {
        // Required empty public constructor
    }

    /**
     * Only the current row's start time changes, and saveStartTime then writes it to the table.
     * Dividing milliseconds by 1000 and casting to int keeps whole seconds: for example,
     * 12,345,678 ms becomes 12,345 s.
     */
    private void setStartTimeNow() {
        //  Takes the current time represented in seconds from January 01, 1970,
        //  then stores it for the current timer.
        int startTime = (int) (System.currentTimeMillis() / 1000);
        startTimes[position] = startTime;
        saveStartTime();
        return;
    }

    /**
     * Matches the row by _id rather than by title, because the title is the value being changed
     * while the other save methods match rows on it. loadData then rereads every column, so all
     * arrays pick up the new title.
     */
    private void saveTitle() {
        ContentValues valuesToUpdate = new ContentValues();
        valuesToUpdate.clear();
        valuesToUpdate.put("title", titles[position]);
        String whereClause = "_id=?";
        String[] whereArgs = new String[1];
        whereArgs[0] = Integer.toString(rowIds[position]);
        database.updateRows(tableName, valuesToUpdate, whereClause, whereArgs);
        loadData();
        return;
    }

    /**
     * Joins the hours, the localized hours suffix, a space, two-digit minutes and the minutes
     * suffix. For hours 3 and minutes 5, the minutes become "05", giving 3 + time_hrs + " 05" +
     * time_mins. Hours are not padded, so 12 stays 12.
     */
    private String formatTime(Integer hours, Integer minutes) {
        String theTime;
        if (minutes.toString().length() == 1) {
            //  If the minutes are displayed as a single digit, add a leading zero
            //  for the sake of conventional formatting.
            //
            theTime = "0" + minutes.toString();
        } else {
            theTime = minutes.toString();
        }
        theTime = hours.toString()
                + resources.getString(R.string.time_hrs) + " "
                + theTime
                + resources.getString(R.string.time_mins);
        return theTime;
    }

    // The next two methods bind the listener the fragment uses to send data to the editor.
    //
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On API 23 and later the framework calls onAttach(Context), which itself calls this
        // deprecated overload. The version check lets only one path bind the listener, while older
        // versions call only this one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            bindEditorListener(activity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the Context is not an Activity, no listener is bound and editorListener keeps its
        // prior value.
        if (context instanceof Activity) {
            bindEditorListener((Activity) context);
        }
    }

    /**
     * Fails with a ClassCastException that names the activity if the activity does not implement
     * the editor listener. Every edit request is sent through that listener.
     */
    private void bindEditorListener(Activity activity) {
        try {
            editorListener = (EditTextFragment.OnSetEditorListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnLaunchEditorListener");
        }
    }

    /**
     * Shows a one-button dialog built on the stored activity. The button's listener does nothing,
     * so pressing it only closes the dialog.
     */
    private void showMessage(String messageText) {
        AlertDialog.Builder noticeDlg;
        noticeDlg = new AlertDialog.Builder(activity);
        noticeDlg.setMessage(messageText);
        noticeDlg.setNeutralButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        noticeDlg.show();
    }

    // Checks that users can send email from their Android device:
    //
    private static boolean canSendEmail(Context context) {
        final boolean assertionsOff = true;
        // Email can be sent when at least one activity can handle a send intent of type
        // message/rfc822. An empty result list returns false.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        PackageManager packageManager = context.getPackageManager();
        assert (assertionsOff || (packageManager != null));

        return packageManager.queryIntentActivities(emailIntent, 0).size() != 0;
    }

    /**
     * Rebuilds the display text of every row from the time arrays, unlike updateTimeTexts, which
     * redoes only the current row. loadData calls it after sizing time1Texts and time2Texts to
     * hours1 and hours2, so each loop covers exactly those arrays.
     */
    private void refreshTimeTexts() {
        //  This method creates new texts for the timer displays based on the current timer
        //  times.  Durations are hours and minutes, time of day is hours and minutes.
        //
        Integer aPosition = 0,
                hours, minutes,
                arraySize = time1Texts.length;
        while (aPosition < arraySize) {
            hours = hours1[aPosition];
            minutes = minutes1[aPosition];
            time1Texts[aPosition] = formatTime(hours, minutes);
            aPosition++;
        }
        aPosition = 0;
        arraySize = time2Texts.length;
        time2Texts[0] = blank;
        while (aPosition < arraySize) {
            hours = hours2[aPosition];
            minutes = minutes2[aPosition];
            time2Texts[aPosition] = formatTime(hours, minutes);
            aPosition++;
        }
        return;
    }

    /**
     * Redoes only the current row's two time texts, for example after stopTimer changes the second
     * time. This avoids the full loop of refreshTimeTexts.
     */
    private void updateTimeTexts() {
        //  This method creates new texts for the timer displays based on the current timer
        //  times.  Durations are hours and minutes, time of day is hours and minutes.
        //
        Integer hours, minutes;
        hours = hours1[position];
        minutes = minutes1[position];
        time1Texts[position] = formatTime(hours, minutes);
        hours = hours2[position];
        minutes = minutes2[position];
        time2Texts[position] = formatTime(hours, minutes);
        return;
    }

    private void showTimePicker() {
        // Rows at positions up to OVERVIEW_ID cannot have their time set. They get the oopsnotice3
        // message instead of the picker.
        if ((position <= resources.getInteger(R.integer.OVERVIEW_ID))) {
            showMessage(resources.getString(R.string.oopsnotice3));
        } else {
            // Show a time picker preset to the stored time.
            TimePickerFragment.newInstance(true, hours1[position], minutes1[position])
                    .show(getFragmentManager(), "timePicker");
        }
        return;
    }

    private void toggleStartStop() {
        //  This method turns timers on or off based on their prior state.  On turns on, off
        //  turns off.
        //
        if ((position <= resources.getInteger(R.integer.OVERVIEW_ID))) {
            showMessage(resources.getString(R.string.oopsnotice3));
        } else {
            // The stored label text is the running state. If it reads the stop label, the timer is
            // running, so it is stopped and its elapsed time added; any other label starts it. The
            // new label is set first and then written by saveButtonLabel, which also redraws the
            // button.
            if (buttonLabels[position].equals(resources.getString(R.string.btntxtstop))) {
                buttonLabels[position] = resources.getString(R.string.btntxtstart);
                stopTimer();
            } else {
                buttonLabels[position] = resources.getString(R.string.btntxtstop);
                setStartTimeNow();
            }
            saveButtonLabel();
        }
        return;
    }

    /**
     * Reads the database name and version from default shared preferences, lets AppDatabaseHelper
     * prepare the file, then opens it and loads the arrays. Either failure is rethrown as an Error
     * carrying a localized message, which ends the fragment's creation.
     */
    void openDatabase() {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(activity);
        String dbName = settings.getString("db_name", "");
        int dbVersion = settings.getInt("db_version", 0);
        database = new AppDatabaseHelper(activity, dbName, dbVersion);
        try {
            database.prepareDatabase(activity);
        } catch (IOException ioe) {
            throw new Error(resources.getString(R.string.msg_cantcreatedb));
        }
        try {
            database.openReadOnly();
        } catch (SQLException sqle) {
            throw new Error(resources.getString(R.string.msg_cantopendbw));
        }
        loadData();
        return;
    }


    void loadData() {
        //  This method extracts data from the database and organizes it.
        //  Much of this is done to construct and maintain the list for the spinner.
        //
        String[] colVariableTitles = {"_id"};
        // colVariableTitles is reused for each query, one column at a time. Each result array
        // follows the row order of its own query, and the rest of the class indexes them together
        // by position.
        rowIds = database.queryIntIds(tableName, colVariableTitles);
        colVariableTitles[0] = titleName;
        titles = database.queryIds(tableName, colVariableTitles);
        colVariableTitles[0] = col1Name;
        text1Values = database.queryIds(tableName, colVariableTitles);
        colVariableTitles[0] = col1HrName;
        hours1 = database.queryIntIds(tableName, colVariableTitles);
        colVariableTitles[0] = col1MinName;
        minutes1 = database.queryIntIds(tableName, colVariableTitles);
        colVariableTitles[0] = col2Name;
        text2Values = database.queryIds(tableName, colVariableTitles);
        colVariableTitles[0] = col2HrName;
        hours2 = database.queryIntIds(tableName, colVariableTitles);
        colVariableTitles[0] = col2MinName;
        minutes2 = database.queryIntIds(tableName, colVariableTitles);
        // starttime is a fixed column name, unlike the others, which come from the fragment
        // arguments.
        colVariableTitles[0] = "starttime";
        startTimes = database.queryIntIds(tableName, colVariableTitles);
        colVariableTitles[0] = buttonName;
        buttonLabels = database.queryIds(tableName, colVariableTitles);
        // The text arrays are sized from the hour arrays, so refreshTimeTexts can fill them index
        // for index.
        time1Texts = new String[hours1.length];
        time2Texts = new String[hours2.length];
        // A position past the last title falls back to 0. For example, a saved position 5 with 4
        // titles becomes 0.
        if (position >= titles.length) {
            position = 0;
        }
        refreshTimeTexts();
        return;
    }

    public void sendEmail() {
        // Sends the current row as an email through a chooser. The subject is itemId, a separator
        // and the title. The body lists each time label with its time, then its description and
        // text, with a blank line between the two halves.
        if (canSendEmail(activity)) {

            String subjectLine, emailBody;
            subjectLine = itemId + resources.getString(R.string.msg_separator0)
                    + titles[position];

            emailBody = timeLabel1.getText() + time1Texts[position] + System.getProperty("line.separator")
                    + description1View.getText() + System.getProperty("line.separator")
                    + text1Edit.getText() + System.getProperty("line.separator")
                    + System.getProperty("line.separator")
                    + timeLabel2.getText() + time2Texts[position] + System.getProperty("line.separator")
                    + description2View.getText() + System.getProperty("line.separator")
                    + text2Edit.getText();

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectLine);
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
            startActivity(Intent.createChooser(emailIntent,
                    resources.getString(R.string.msg_emailfromphone)));
        } else {
            // When no email app is found, only a short toast is shown.
            Toast.makeText(activity, resources.getString(R.string.msg_noemail),
                    Toast.LENGTH_SHORT).show();
        }
        return;
    }


    /**
     * Adds the time since the stored start to the row's accumulated duration in hours2 and
     * minutes2, dropping seconds left over after whole minutes. Example: a start of 1,000 s and a
     * current time of 6,430 s give 5,430 s elapsed, which is 1 hour and 30 minutes. With 45 stored
     * minutes, the sum of 75 carries to 2 hours 15 minutes, and 3 stored hours make 5 hours 15.
     */
    void stopTimer() {
        int elapsedTime,            // (currentTime - startTimes[position])
                hours,                  // Hours of time elapsed.
                minutes,
                currentTime;
        currentTime = (int) (System.currentTimeMillis() / 1000);
        elapsedTime = currentTime - startTimes[position];
        hours = elapsedTime / (60 * 60);
        minutes = (elapsedTime - (hours * 60 * 60)) / 60;
        minutes = minutes + minutes2[position];
        // One carry is enough while stored minutes stay below 60, as this method keeps them: the
        // sum is at most 59 + 59 = 118.
        if (minutes >= 60) {
            hours++;
            minutes = minutes - 60;
        }
        hours = hours + hours2[position];
        hours2[position] = hours;
        minutes2[position] = minutes;
        // Saves first, then rebuilds the texts and views, which read from the same arrays.
        saveTime2();
        updateTimeTexts();
        updateTime1View();
        updateTime2View();
        return;
    }


    /**
     * Replaced by refreshSpinner each time the titles array may have changed.
     */
    private ArrayAdapter<String> spinnerAdapter;

    void refreshSpinner() {
        //  This method is used to refresh the spinner and regenerate its list.
        //  Needs to be called each time an item is added or removed.
        //
        spinnerAdapter = new ArrayAdapter<>(activity,
                R.layout.ma_custom_spinner, titles);
        spinnerAdapter.setDropDownViewResource(R.layout.ma_custom_spinner_drop_down_item);
        spinner.setAdapter(spinnerAdapter);
        // The five update calls redraw the fields for the selected row directly. The selection
        // listener does not do it here, because it skips work when position equals lastPosition.
        spinner.setSelection(position, false);
        spinnerAdapter.notifyDataSetChanged();
        updateButtonText();
        updateText1View();
        updateText2View();
        updateTime1View();
        updateTime2View();
        return;
    }


    void deleteItem() {
        // Rows at positions up to OVERVIEW_ID cannot be deleted. Other rows are deleted and
        // position moves back one, so the row before the removed one is shown; for example,
        // deleting at position 4 shows position 3.
        if ((position <= resources.getInteger(R.integer.OVERVIEW_ID))) {
            showMessage(resources.getString(R.string.oopsnotice0));
        } else {
            try {
                database.openReadOnly();
            } catch (SQLException sqle) {
                throw new Error(resources.getString(R.string.msg_cantopendbw));
            }
            String whereClause = "title=?";
            String[] whereArgs = {titles[position]};
            // Deletion matches by title, so it depends on titles being unique, which the add and
            // rename checks in onActivityResult keep.
            database.deleteRows(tableName, whereClause, whereArgs);
            position--;
            loadData();
            refreshSpinner();
        }
        return;
    }

    /**
     * Inserts a row holding only the new title and empty texts in both text columns. Every other
     * column gets the table's default value.
     */
    void insertItem() {
        ContentValues valuesToStore = new ContentValues();
        valuesToStore.clear();
        valuesToStore.put("title", newTitle);
        // Create empty record -- then can use update if only add new record
        valuesToStore.put(col1Name, "");
        valuesToStore.put(col2Name, "");
        database.insertRow(tableName, valuesToStore);
        // position is set to the old row count before the reload, which is the index just past the
        // previous last row. loadData resets it to 0 only if it is not below the new title count.
        position = titles.length;
        loadData();
        refreshSpinner();
        // When reached from the new-title editor, the text 1 editor opens next for the new row.
        if (addingNew) {
            editText1();
        }
        return;
    }

    void showNewRecordDialog() {
        //  Opens the editor for the title of a new record, unless the
        //  maximum number of items is reached.
        //
        if (titles.length >= (int) Math.exp(Double.valueOf(
                resources.getString(R.string.NUM_ITEMS_FACTOR)))) {
            showMessage(resources.getString(R.string.oopsnotice1));
        } else {
            // The editor gets a one-element empty array and index 0, and case 3 of
            // onActivityResult reads the typed title from element 0 of returncustarray.
            String[] nameString = {""};
            Bundle editBundle = new Bundle();
            editBundle.putString("edittext", "");
            editBundle.putStringArray("editdefarray", nameString);
            editBundle.putStringArray("editcustarray", nameString);
            editBundle.putInt("editindex", 0);
            editBundle.putInt("exmplindex", -1);
            editBundle.putString("editguidance",
                    resources.getString(R.string.genmsgs0)
                            + " " + itemId + " "
                            + resources.getString(R.string.genmsgs1)
                            + " " + String.valueOf(
                            resources.getInteger(R.integer.MAX_TITLE_LENGTH))
                            + " "
                            + resources.getString(R.string.genmsgs2));
            editBundle.putInt("inputlimit", resources.getInteger(R.integer.MAX_TITLE_LENGTH));
            editBundle.putInt("editviewlines", resources.getInteger(R.integer.MAX_TITLE_LINES));
            editBundle.putInt("requestcode", 3);
            // editorListener, bound in onAttach, receives the request. Results for request code 3
            // are handled in onActivityResult.
            editorListener.onEditorState(editBundle);
        }
        return;
    }

    public void editTitle() {
        //  This method is used to edit the titles of the various timer fields.
        //
        if ((position <= resources.getInteger(R.integer.OVERVIEW_ID))) {
            showMessage(resources.getString(R.string.oopsnotice2));
        } else {
            // The whole titles array is sent with the current index, and case 4 of
            // onActivityResult reads the edited title at the same index. The editor view is fixed
            // at one line here, while new titles use MAX_TITLE_LINES.
            Bundle editBundle = new Bundle();
            editBundle.putString("edittext", titles[position]);
            editBundle.putStringArray("editdefarray", titles);
            editBundle.putStringArray("editcustarray", titles);
            editBundle.putInt("editindex", position);
            editBundle.putInt("exmplindex", -1);
            editBundle.putString("editguidance",
                    resources.getString(R.string.genmsgs0)
                            + " " + itemId + " "
                            + resources.getString(R.string.genmsgs1)
                            + " " + String.valueOf(
                            resources.getInteger(R.integer.MAX_TITLE_LENGTH))
                            + " "
                            + resources.getString(R.string.genmsgs2));
            editBundle.putInt("inputlimit", resources.getInteger(R.integer.MAX_TITLE_LENGTH));
            editBundle.putInt("editviewlines", 1);
            editBundle.putInt("requestcode", 4);
            editorListener.onEditorState(editBundle);
        }
        return;
    }


    void editText1() {
        //  This method sets up the editor for text 1 of the current record.
        //
        if ((position <= resources.getInteger(R.integer.OVERVIEW_ID))) {
            showMessage(resources.getString(R.string.oopsnotice3));
        } else {
            // Starts from the text now shown in text1Edit and sends the whole text1Values array
            // with the current index. For request code 1, onActivityResult replaces text1Values
            // with the returned array.
            Bundle editBundle = new Bundle();
            editBundle.putString("edittext", text1Edit.getText().toString());
            editBundle.putStringArray("editdefarray", text1Values);
            editBundle.putStringArray("editcustarray", text1Values);
            editBundle.putInt("editindex", position);
            editBundle.putInt("exmplindex", -1);
            editBundle.putString
                    ("editguidance", col1Guide0 + " " + titles[position] + " " + col1Guide1
                            + " " + String.valueOf(
                            resources.getInteger(R.integer.MAX_TEXT1_LENGTH))
                            + " " + col1Guide2);
            editBundle.putInt("inputlimit", resources.getInteger(R.integer.MAX_TEXT1_LENGTH));
            editBundle.putInt("editviewlines", resources.getInteger(R.integer.MAX_TEXT1_LINES));
            editBundle.putInt("requestcode", 1);
            editorListener.onEditorState(editBundle);
        }
        return;
    }

    void editText2() {
        //  This method sets up the editor for text 2 of the current record.
        //
        if ((position <= resources.getInteger(R.integer.OVERVIEW_ID))) {
            showMessage(resources.getString(R.string.oopsnotice3));
        } else {
            // Mirrors editText1 for the second text column, with request code 2 and the col2 guide
            // strings and limits.
            Bundle editBundle = new Bundle();
            editBundle.putString("edittext", text2Edit.getText().toString());
            editBundle.putStringArray("editdefarray", text2Values);
            editBundle.putStringArray("editcustarray", text2Values);
            editBundle.putInt("editindex", position);
            editBundle.putInt("exmplindex", -1);
            editBundle.putString("editguidance",
                    col2Guide0 + " " + titles[position] + " " + col2Guide1
                            + " " + String.valueOf(
                            resources.getInteger(R.integer.MAX_TEXT2_LENGTH))
                            + " " + col2Guide2);
            editBundle.putInt("inputlimit", resources.getInteger(R.integer.MAX_TEXT2_LENGTH));
            editBundle.putInt("editviewlines", resources.getInteger(R.integer.MAX_TEXT2_LINES));
            editBundle.putInt("requestcode", 2);
            editorListener.onEditorState(editBundle);
        }
        return;
    }


    /**
     * Each update method copies one array element at position into its view. position must be a
     * valid index, which loadData and the spinner listener keep.
     */
    void updateButtonText() {
        startStopButton.setText(buttonLabels[position]);
        return;
    }

    void updateText1View() {
        // Recording the shown text in oldText1 lets onActivityResult compare an edit against it.
        oldText1 = text1Values[position];
        text1Edit.setText(oldText1);
        return;
    }

    void updateText2View() {
        oldText2 = text2Values[position];
        text2Edit.setText(oldText2);
        return;
    }

    void updateTime1View() {
        time1Edit.setText(time1Texts[position]);
        return;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //  This method gets information from the Fragment or Activity used
        //  for editing entries.
        //
        //  Only a resultCode of RESULT_OK (which equals -1) is processed.
        //
        //  requestCode is based on the editor request code sent.
        //
        final boolean assertionsOff = true;
        String[] returnArray;
        // Codes 1 and 2 replace the whole text array with the returned one and save only if the
        // current element changed. Code 3 adds a row unless the title is empty or already used.
        // Code 4 renames the current row under the same rules.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle returnBundle = data.getExtras();
                    text1Values = returnBundle.getStringArray("returncustarray");
                    assert (assertionsOff || (text1Values != null));
                    // Unchanged text returns without a write, so no save toast appears.
                    if (oldText1.equals(text1Values[position])) {
                        return;
                    }
                    saveText1();
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle returnBundle = data.getExtras();
                    text2Values = returnBundle.getStringArray("returncustarray");
                    assert (assertionsOff || (text2Values != null));
                    if (oldText2.equals(text2Values[position])) {
                        return;
                    }
                    saveText2();
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle returnBundle = data.getExtras();
                    returnArray =
                            returnBundle.getStringArray("returncustarray");
                    newTitle = returnArray[0];
                    // An empty title cancels the add without a message.
                    if ("".equals(newTitle)) {
                        break;
                    }
                    // Scans all titles for a duplicate and inserts only after the last one is
                    // passed. With an empty titles array the loop never runs and nothing is
                    // inserted.
                    int index = 0;
                    while (index < titles.length) {
                        if (newTitle.equals(titles[index])) {
                            showMessage(resources.getString(R.string.duptitle));
                            return;
                        }
                        index++;
                        if (index == titles.length) {
                            // Set before insertItem, so that the insert chains into the text 1
                            // editor for the new row.
                            addingNew = true;
                            insertItem();
                            break;
                        }
                    }
                }
                break;
            case 4:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle returnBundle = data.getExtras();
                    returnArray =
                            returnBundle.getStringArray("returncustarray");
                    assert (assertionsOff || (returnArray != null));
                    // Only the element at position is read; other entries of the returned array
                    // are ignored.
                    if ("".equals(returnArray[position])) {
                        break;
                    }
                    // Keeping the same title changes nothing, so no write is made.
                    if (returnArray[position].equals(titles[position])) {
                        break;
                    }
                    int index = 0;
                    while (index < titles.length) {
                        if (returnArray[position].equals(titles[index])) {
                            showMessage(resources.getString(R.string.duptitle));
                            return;
                        }
                        index++;
                        // Skips the row being renamed, whose own title was already ruled out
                        // above. For example, with position 2 the scan compares indexes 0, 1 and 3
                        // onward. When position is the last index, the skip reaches titles.length
                        // and the rename goes ahead.
                        if (index == position) {
                            index++;
                        }
                        // Reaching the end without a match means the new title is unique.
                        // saveTitle writes it by _id and reloads.
                        if (index == titles.length) {
                            titles[position] = returnArray[position];
                            saveTitle();
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return;
    }

    // Standard onCreate method used by fragments:
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPrefs;
        super.onCreate(savedInstanceState);
        activity = getActivity();
        resources = getResources();

        // The arguments name the table and its columns and carry the label, guide and hint texts,
        // so these are set by whoever creates the fragment. Without arguments, the names stay null
        // or keep their empty defaults.
        Bundle args = getArguments();
        if (args != null) {
            itemId = args.getString("itemid");
            spinnerId = args.getString("spinnerid");
            tableName = args.getString("tablename");
            titleName = args.getString("titlename");
            buttonName = args.getString("buttonname");
            col1Name = args.getString("col1name");
            col1HrName = args.getString("col1hrname");
            col1MinName = args.getString("col1minname");
            col1Guide0 = args.getString("col1guide0");
            col1Guide1 = args.getString("col1guide1");
            col1Guide2 = args.getString("col1guide2");
            col2Name = args.getString("col2name");
            col2HrName = args.getString("col2hrname");
            col2MinName = args.getString("col2minname");
            col2Guide0 = args.getString("col2guide0");
            col2Guide1 = args.getString("col2guide1");
            col2Guide2 = args.getString("col2guide2");
            label0 = args.getString("labels0");
            label1 = args.getString("labels1");
            label2 = args.getString("labels2");
            label3 = args.getString("labels3");
            hintsArray = args.getStringArray("hintsarray");
        }

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Restores the spinner position saved in onPause under spinnerId, defaulting to 0.
        // loadData later resets it to 0 if it is past the last row.
        position = sharedPrefs.getInt(spinnerId, 0);
        lastPosition = position;

        // Create the gesture detector (used to detect double taps):
        gestureDetector = new GestureDetector(activity, new DoubleTapListener());

        // This adHelper may be used to support ads in this app mode:
        if (sharedPrefs.contains("launch_ad_time")) {
            // An ad helper is created and its first ad loaded only when the launch_ad_time
            // preference exists. The returned unit id is kept for the reload in onDestroy.
            if (adHelper == null) {
                adHelper = new AdHelper(activity);
                adHelper.adUnitId = adHelper.loadAd(activity, getString(R.string.adUnitId));
            }
        }
        // Opening the database here fills titles and the other arrays before onCreateView builds
        // the spinner adapter from them.
        openDatabase();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first leaves only the event_menu items in the menu while this fragment adds its
        // options.
        menu.clear();
        inflater.inflate(R.menu.event_menu, menu);
    }

    // Standard onCreateView method used in fragments:
    //
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mainLayout;

        //  This method lays out the user interface.
        //
        mainLayout = inflater.inflate(R.layout.ma_two_window_tmr_layout,
                container, false);

        timeLabel1 = (TextView) mainLayout.findViewById(R.id.viewTimeLbl1);
        timeLabel2 = (TextView) mainLayout.findViewById(R.id.viewTimeLbl2);
        description1View = (TextView) mainLayout.findViewById(R.id.viewText1Description);
        description2View = (TextView) mainLayout.findViewById(R.id.viewText2Description);
        time1Edit = (EditText) mainLayout.findViewById(R.id.viewTime1);
        time2Edit = (EditText) mainLayout.findViewById(R.id.viewTime2);
        text1Edit = (EditText) mainLayout.findViewById(R.id.viewCurrentText1);
        text2Edit = (EditText) mainLayout.findViewById(R.id.viewCurrentText2);

        startStopButton = (Button) mainLayout.findViewById(R.id.startStopBtn);
        Button customizeText1Button = (Button) mainLayout.findViewById(R.id.viewCustomizeText1);
        Button customizeText2Button = (Button) mainLayout.findViewById(R.id.viewCustomizeText2);

        // Refresh needed for title up in case changed:
        spinnerAdapter = new ArrayAdapter<String>
                (activity, R.layout.ma_custom_spinner, titles);

        // The adapter from titles is attached and the restored position selected before the
        // listener is set. If the listener later reports this initial selection, position equals
        // lastPosition and nothing is redrawn twice.
        spinner = (Spinner) mainLayout.findViewById(R.id.viewSpinner0);
        spinnerAdapter.setDropDownViewResource(R.layout.ma_custom_spinner_drop_down_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setSelection(position, false);

        ArrowGradientDrawable borderDrawableFactory = new ArrowGradientDrawable(activity);
        // The spinner background comes from ArrowGradientDrawable, built with the left and right
        // border colors.
        spinner.setBackground(borderDrawableFactory.buildDrawable(
                activity, ContextCompat.getColor
                        (activity, R.color.msBorderLeftColor),
                ContextCompat.getColor
                        (activity, R.color.msBorderRightColor)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent,
                                       View view, int posn, long id) {
                position = posn;
                // A selection at or beyond the row limit is pulled back to the last allowed index,
                // and the spinner is set to match. With a limit of 20, posn 22 would become 19.
                if (position >= (int) Math.exp(Double.valueOf(
                        resources.getString(R.string.NUM_ITEMS_FACTOR)))) {
                    position = ((int) Math.exp(Double.valueOf((
                            resources.getString(R.string.NUM_ITEMS_FACTOR))))) - 1;
                }
                spinner.setSelection(position, false);
                // Views are redrawn only when the selection has really changed, so repeat
                // callbacks caused by setSelection do no extra work.
                if (position != lastPosition) {
                    lastPosition = position;
                    updateButtonText();
                    updateText1View();
                    updateText2View();
                    updateTime1View();
                    updateTime2View();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        timeLabel1.setText(label0);
        // Clicking the first time field opens the time picker rather than typing into it.
        time1Edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showTimePicker(); // Time picker dialog handled by fragment.
            }
        });

        startStopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleStartStop();
            }
        });

        description1View.setText(label1);
        customizeText1Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editText1();
            }
        });

        text1Edit.setLines(resources.getInteger(R.integer.MAX_TEXT1_LINES));
        // Returning false leaves every key event to the EditText's normal handling.
        text1Edit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode,
                                 KeyEvent event) {
                return false;
            }
        });

        // Each touch records which text field was touched, then feeds the event to the shared
        // detector. Returning false lets the EditText handle the touch as well, so a double tap
        // opens the editor chosen by activeEditor.
        text1Edit.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                activeEditor = 1;
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        timeLabel2.setText(label2);

        description2View.setText(label3);
        customizeText2Button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                editText2();
            }
        });

        text2Edit.setLines(resources.getInteger(R.integer.MAX_TEXT2_LINES));
        text2Edit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode,
                                 KeyEvent event) {
                return false;
            }
        });

        text2Edit.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Marks field 2 in the same way as the text 1 touch listener.
                activeEditor = 2;
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        ImageButton newRecordButton = (ImageButton) mainLayout.findViewById
                (R.id.viewNewRecord);
        // The image button and the add menu item both lead to showNewRecordDialog.
        newRecordButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showNewRecordDialog();
            }
        });

        // Fills the fields once for the restored position. Later changes arrive through the
        // spinner listener and refreshSpinner.
        updateButtonText();
        updateText1View();
        updateText2View();
        updateTime1View();
        updateTime2View();

        return (mainLayout);
    }

    @Override
    public void onDestroy() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);
        // Reloads the ad only once the saved launch time has passed. adHelper exists only if
        // onCreate found the same preference, which may have been set since.
        if (adHelper != null && prefs.contains("launch_ad_time")) {
            long launchTime = prefs.getLong("launch_ad_time", 0);
            if (System.currentTimeMillis() > launchTime) {
                adHelper.adUnitId = adHelper.loadAd((Context) activity, adHelper.adUnitId);
            }
        }
        // Closes the database helper opened in openDatabase, after the ad work and before
        // super.onDestroy.
        database.close();
        super.onDestroy();
        return;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This processes the selected item.

        if (item.getItemId() == R.id.menu_hints_fragment) {        // The menu item hint was selected.
            FragmentManager fm = getFragmentManager();
            // hintsArray comes from the fragment arguments; the tag names the dialog in the
            // fragment manager.
            HintsDialogFragment.newInstance(hintsArray).show(fm, "fragment_ma_two_window_tmr");
            return (true);
        } else if (item.getItemId() == R.id.menu_edit_title) {
            // The menu item editing the items title was selected.
            editTitle();
            return (true);
        } else if (item.getItemId() == R.id.menu_add) {
            // The menu item for adding an item was selected.
            showNewRecordDialog();
            return (true);
        } else if (item.getItemId() == R.id.menu_delete) {
            // The menu item for deleting an item was selected.
            deleteItem();
            return (true);
        } else if (item.getItemId() == R.id.menu_email) {
            // The menu item for emailing an item was selected.
            sendEmail();
            return (true);
        }
        // Items not handled here go to the default Fragment handling.
        return (super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Paired with the read in onCreate, this restores the last chosen row the next time the
        // fragment is created. apply writes in the background.
        editor.putInt(spinnerId, position);
        editor.apply();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The line below sets the title of the current mode to the item id.
        activity.setTitle(resources.getString(R.string.gentitle) + " " + itemId);
        // refreshSpinner rebuilds the adapter from the current titles and redraws all fields, so
        // renames, adds and deletes made while paused show on return.
        refreshSpinner();
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        //  This method is the listener for setting time.  The Time Picker widget
        //  calls it to deliver the new time when the time is set.
        //
        hours1[position] = hourOfDay;
        minutes1[position] = minute;
        time1Texts[position] = formatTime(hours1[position], minutes1[position]);
        saveTime1();
        return;
    }

    void updateTime2View() {
        time2Edit.setText(time2Texts[position]);
        return;
    }

    /**
     * Matches the row by title, which the duplicate checks in onActivityResult keep unique. The
     * toast announces the save before the write.
     */
    void saveText1() {
        Toast.makeText(activity, resources.getString(R.string.save2db),
                Toast.LENGTH_SHORT).show();
        ContentValues valuesToUpdate = new ContentValues();
        valuesToUpdate.clear();
        valuesToUpdate.put(col1Name, text1Values[position]);
        String whereClause = "title=?";
        String[] whereArgs = {titles[position]};
        database.updateRows(tableName, valuesToUpdate, whereClause, whereArgs);
        updateText1View();
        return;
    }

    void saveText2() {
        Toast.makeText(activity, resources.getString(R.string.save2db),
                Toast.LENGTH_SHORT).show();
        ContentValues valuesToUpdate = new ContentValues();
        valuesToUpdate.clear();
        valuesToUpdate.put(col2Name, text2Values[position]);
        String whereClause = "title=?";
        String[] whereArgs = {titles[position]};
        database.updateRows(tableName, valuesToUpdate, whereClause, whereArgs);
        updateText2View();
        // Clears the flag set when a new row was added.
        addingNew = false;
        return;
    }

    void saveButtonLabel() {
        ContentValues valuesToUpdate = new ContentValues();
        valuesToUpdate.clear();
        valuesToUpdate.put(buttonName, buttonLabels[position]);
        String whereClause = "title=?";
        String[] whereArgs = {titles[position]};
        database.updateRows(tableName, valuesToUpdate, whereClause, whereArgs);
        updateButtonText();
        return;
    }

    /**
     * Writes both hour and minute columns of the first time in one update, then redraws that
     * field.
     */
    void saveTime1() {
        ContentValues valuesToUpdate = new ContentValues();
        valuesToUpdate.clear();
        valuesToUpdate.put(col1HrName, hours1[position]);
        valuesToUpdate.put(col1MinName, minutes1[position]);
        String whereClause = "title=?";
        String[] whereArgs = {titles[position]};
        database.updateRows(tableName, valuesToUpdate, whereClause, whereArgs);
        updateTime1View();
        return;
    }

    /**
     * Writes the accumulated duration computed by stopTimer, both columns in one update, then
     * redraws the second time field.
     */
    void saveTime2() {
        ContentValues valuesToUpdate = new ContentValues();
        valuesToUpdate.clear();
        valuesToUpdate.put(col2HrName, hours2[position]);
        valuesToUpdate.put(col2MinName, minutes2[position]);
        String whereClause = "title=?";
        String[] whereArgs = {titles[position]};
        database.updateRows(tableName, valuesToUpdate, whereClause, whereArgs);
        updateTime2View();
        return;
    }

    /**
     * Called from setStartTimeNow when a timer starts, and writes only the starttime column. It
     * also redraws text 2 from text2Values and clears addingNew.
     */
    void saveStartTime() {
        ContentValues valuesToUpdate = new ContentValues();
        valuesToUpdate.clear();
        valuesToUpdate.put("starttime", startTimes[position]);
        String whereClause = "title=?";
        String[] whereArgs = {titles[position]};
        database.updateRows(tableName, valuesToUpdate, whereClause, whereArgs);
        updateText2View();
        addingNew = false;
        return;
    }

    /**
     * Routes a double tap to the editor of the text field touched last, using activeEditor as set
     * by the touch listeners. Any value other than 1 or 2 does nothing, and the tap is still
     * reported as handled.
     */
    private class DoubleTapListener extends
            GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            switch (activeEditor) {
                case 1:
                    editText1();
                    break;
                case 2:
                    editText2();
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
