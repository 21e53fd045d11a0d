/*
 * Shows and edits long-term goals stored as rows of one database table, each row holding a title,
 * start and end dates, a description and five milestone names. onCreate reads the table and column
 * names from the fragment arguments, opens the database and loads each column into parallel arrays
 * indexed by selectedIndex. onCreateView and refreshAll copy the selected row into the views.
 * Edits go to the host activity as Bundles through its listener interfaces, and results come back
 * through onActivityResult or setDateValue, which write to the database and refresh. The selected
 * index is kept in shared preferences under the spinnerId key between pause and the next create.
 */
package com.CalteLin.CalteLinLibrary;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public class LongTermGoalsFragment extends Fragment
{
    /**
     * Read from the arguments with a default of 0 and only forwarded in the milestone editor
     * bundle.
     */
    private int toolViewId;

    /**
     * Row keys from the _id column, parallel to the other arrays; updateTitle uses them because it
     * can no longer match a row by its old title.
     */
    private int[] rowIds;

    /**
     * Parallel arrays filled by reloadData, one entry per table row, so the same selectedIndex
     * addresses one row in each of them. They must be reloaded together after any insert, delete
     * or rename, or the indexes stop lining up.
     */
    private String[] col1Values;
    private String[] startDates;
    private String[] endDates;

    /**
     * Spinner entries, and the match key in the where clauses of saveText, saveStartDate,
     * saveEndDate and deleteItem, which is why onActivityResult refuses duplicate titles.
     */
    private String[] titles;

    private String[] milestone1Values;
    private String[] milestone2Values;
    private String[] milestone3Values;
    private String[] milestone4Values;
    private String[] milestone5Values;

    /**
     * Shown in the page title, the add and rename guidance text and the email subject.
     */
    private String itemId;
    /**
     * Used as the shared preferences key under which the selected index is saved and restored.
     */
    private String spinnerId;
    private String tableName;

    /**
     * Column names taken from the arguments in onCreate; reloadData, insertNewItem and the save
     * methods build their queries from them.
     */
    private String titleColumn;
    private String imageColumn;

    private String startColumn;
    private String endColumn;

    private String milestone1Column;
    private String milestone2Column;
    private String milestone3Column;
    private String milestone4Column;
    private String milestone5Column;

    /**
     * Text pieces joined around the goal title and the MAX_DESC_LENGTH limit to form the
     * description editor's guidance.
     */
    private String guidance0;
    private String guidance1;
    private String guidance2;

    private String labelText0;
    private String labelText1;
    private String labelText2;

    /**
     * Passed unchanged to the hints dialog from the options menu.
     */
    private String[] hintsArray;

    private GestureDetector gestureDetector;

    /**
     * Description last shown for the selected row; case 1 of onActivityResult compares the
     * returned text against it to skip a save when nothing changed.
     */
    private String currentText = "";
    /**
     * Filled by case 2 of onActivityResult just before insertNewItem reads it.
     */
    private String newTitle = "";
    private String col1Column = "";

    private Spinner itemSpinner;
    private ArrayAdapter<String> itemAdapter;

    /**
     * Index into every parallel array. Rows at or below the OVERVIEW_ID resource are refused by
     * the edit, date and delete methods.
     */
    private int selectedIndex = 0;
    /**
     * Last index the spinner callback refreshed for; a repeat of the same index is ignored.
     */
    private int lastSelectedIndex = 0;

    /**
     * Values for touchMode, read by GestureHandler.onDoubleTap to decide which editor a double tap
     * opens.
     */
    private final int touchStateDescription = 1;
    private final int touchStateTwo = 2;
    private final int touchStateThree = 3;
    private final int touchStateDateStart = 4;
    private final int touchStateDateEnd = 5;

    /**
     * Set by a view's touch listener just before the event is fed to gestureDetector.
     */
    private int touchMode;

    private final int stateNone = 0;
    private final int stateActive = 1;

    private TextView startDateLabel;
    private TextView endDateLabel;

    private EditText startDateEdit;
    private EditText endDateEdit;

    private TextView itemDescriptionView;

    private EditText currentTextEdit;

    private TextView milestone1NameView;
    private TextView milestone2NameView;
    private TextView milestone3NameView;
    private TextView milestone4NameView;
    private TextView milestone5NameView;

    /**
     * -1 means no date pick is open, 0 the start date and 1 the end date; setDateValue reads it
     * and resets it to -1.
     */
    private int datePickTarget = -1;

    /**
     * One-shot launch request read by readArguments and acted on at the end of onResume.
     */
    private int pendingMilestone;
    private boolean launchPending;

    private AdHelper adHelper;
    private Activity activity;
    private Resources resources;
    /**
     * Set to true when the milestone editor is opened and back to false in onResume.
     */
    public Boolean pendingRefresh = false;

    private AppDatabaseHelper database;

    /**
     * Both listeners are the host activity, cast in attachListeners during attach.
     */
    EditTextFragment.OnSetEditorListener launchListener;
    EditorCallback editorCallback;

    /**
     * Implemented by the host activity to receive the milestone editor bundle; openMilestoneEditor
     * is its only caller in this fragment.
     */
    public interface EditorCallback {
        void openEditor(Bundle editorState);
    }

    /**
     * Builds the milestone editor bundle from ltgmilestones resources plus the current goal title
     * and table name, and passes it to editorCallback. ok2edit is true only when the selected row
     * is above OVERVIEW_ID, so lower rows can be shown without editing. index is the 0-based
     * milestone: 0 to 4 from the row click listeners, or pendingMilestone when onResume launches
     * it.
     */
    private void openMilestoneEditor(int index)
    {
        Bundle passDownValues = new Bundle();

        passDownValues.putString("itemid", resources.getString(R.string.ltgmilestonesitemid));

        passDownValues.putString("recordid", titles[selectedIndex]);
        passDownValues.putInt("milestone", index);

        passDownValues.putBoolean("ok2edit", selectedIndex > resources.getInteger(R.integer.OVERVIEW_ID));
        passDownValues.putString("tablename", tableName);
        passDownValues.putString("titlename", resources.getString(R.string.ltgmilestonestitleroot));
        passDownValues.putString("colallroot", resources.getString(R.string.ltgmilestonescolumnallroot));

        passDownValues.putString("col1root", resources.getString(R.string.ltgmilestonescolumn1root));
        passDownValues.putString("col1guide0", resources.getString(R.string.ltgmilestonesmsgs0));
        passDownValues.putString("col1guide1", resources.getString(R.string.ltgmilestonesmsgs1));

        passDownValues.putString("col2root", resources.getString(R.string.ltgmilestonescolumn2root));
        passDownValues.putString("col1guide2", resources.getString(R.string.ltgmilestonesmsgs2));
        passDownValues.putString("col2guide0", resources.getString(R.string.ltgmilestonesmsgs3));
        passDownValues.putString("col2guide1", resources.getString(R.string.ltgmilestonesmsgs4));
        passDownValues.putString("col2guide2", resources.getString(R.string.ltgmilestonesmsgs5));

        passDownValues.putString("col3root", resources.getString(R.string.ltgmilestonescolumn3root));
        passDownValues.putString("col4root", resources.getString(R.string.ltgmilestonescolumn4root));
        passDownValues.putString("col5root", resources.getString(R.string.ltgmilestonescolumn5root));

        passDownValues.putString("labels0", resources.getString(R.string.ltgmilestoneslabels2));
        passDownValues.putString("labels1", resources.getString(R.string.ltgmilestoneslabels0));
        passDownValues.putString("labels2", resources.getString(R.string.ltgmilestoneslabels3));

        passDownValues.putString("labels3", resources.getString(R.string.ltgmilestoneslabels1));
        passDownValues.putString("labels4", resources.getString(R.string.ltgmilestoneslabels4));

        passDownValues.putStringArray("hintsarray", resources.getStringArray(R.array.ltgmilestoneshints));
        passDownValues.putInt("toolViewId", toolViewId);

        // Raised before the hand-off; the next onResume clears it.
        pendingRefresh = true;
        editorCallback.openEditor(passDownValues);
    }

    /**
     * If the activity lacks either listener interface, the ClassCastException is rethrown with a
     * message naming the activity, so attach fails at once rather than on first use.
     */
    private void attachListeners(Activity activity)  {
        try
        {
            launchListener = (EditTextFragment.OnSetEditorListener) activity;
            editorCallback = (EditorCallback) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnLaunchEditorListener");
        }
    }

    /**
     * Shows a message in a dialog whose single neutral button only closes it.
     */
    private void showMessage(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);

        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // User clicked the Ok button
            }
        });

        builder.show();
    }

    /**
     * Asks the package manager for activities that accept a send intent of type message/rfc822.
     */
    private static boolean isEmailAvailable(Context context)
    {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setType("message/rfc822");

        PackageManager pm = context.getPackageManager();

        assert pm != null;

        List<ResolveInfo> activities = pm.queryIntentActivities(emailIntent, 0);

        // Zero matches means no mail app can take the intent, so emailItem falls back to a toast.
        return (activities.size() != 0);
    }

    /**
     * Turns a double tap on a tracked view into the matching editor or date picker.
     */
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Returning true from onDown claims the gesture at its first touch; GestureDetector needs
         * this to go on and report the double tap.
         */
        @Override
        public boolean onDown(MotionEvent event)
        {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event)
        {
            // touchMode names the view the touch listener saw last, so it tells which field was
            // double-tapped; an unknown mode returns false and leaves the tap unhandled.
            switch (touchMode)
            {
                case touchStateDescription:
                    openDescriptionEditor();
                    return true;

                case touchStateDateStart:
                    showDatePicker(0);
                    return true;

                case touchStateDateEnd:
                    showDatePicker(1);
                    return true;

                default:
                    return false;
            }
        }
    }

    /**
     * target 0 opens the picker on the start date and 1 on the end date. Rows at or below
     * OVERVIEW_ID get a notice instead of a picker.
     */
    private void showDatePicker(int target)
    {
        if (selectedIndex <= resources.getInteger(R.integer.OVERVIEW_ID))
        {
            showMessage(resources.getString(R.string.oopsnotice3));
            return;
        }

        String currentDate;

        switch (target)
        {
            case 0:
                currentDate = startDates[selectedIndex];
                // Records which array and column setDateValue must write when a date comes back.
                datePickTarget = 0;
                break;

            case 1:
                currentDate = endDates[selectedIndex];
                datePickTarget = 1;
                break;

            default:
                currentDate = startDates[selectedIndex];
        } ;

        Integer dateYear;
        Integer dateMonth;
        Integer dateDay;

        // A null or empty stored date opens the picker on today.
        if (currentDate == null || currentDate.equals(""))
        {
            Calendar calendar = Calendar.getInstance();
            dateYear = calendar.get(Calendar.YEAR);
            dateMonth = calendar.get(Calendar.MONTH);
            dateDay = calendar.get(Calendar.DAY_OF_MONTH);
        }
        else
        {
            // Stored dates are year/month/day with a 1-based month, while Calendar and DatePicker
            // count months from 0, so a stored month of 3 opens as 2. A value without three
            // slash-separated numbers throws here.
            String[] dateFields = currentDate.split("/");
            dateYear = Integer.valueOf(dateFields[0]);

            dateMonth = Integer.valueOf(dateFields[1]);
            dateMonth -= 1;

            dateDay = Integer.valueOf(dateFields[2]);
        }

        DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(dateYear, dateMonth, dateDay);
        datePickerFragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * Consumes a one-time request in the arguments to jump to a goal and open one of its
     * milestones. The three keys are removed after reading so a later onResume with the same
     * arguments does not repeat the launch. Without the flag the request stays reset to milestone
     * 0 and no launch.
     */
    private void readArguments()
    {
        pendingMilestone = 0;
        launchPending = false;

        Bundle bundle = getArguments();

        if (bundle.getBoolean("launchlongtermgoals", false))
        {
            selectedIndex = bundle.getInt("longtermgoalnum", 0);

            pendingMilestone = bundle.getInt("ltgmilestonenum", 0);
            launchPending = bundle.getBoolean("launchlongtermgoals", false);

            bundle.remove("longtermgoalnum");
            bundle.remove("ltgmilestonenum");
            bundle.remove("launchlongtermgoals");
        }
    }

    /**
     * Inserts a row titled newTitle with empty image and description columns and default milestone
     * names from resources, then selects it, refreshes and opens the description editor for it.
     */
    private void insertNewItem()
    {
        ContentValues contentValues = new ContentValues();
        contentValues.clear();
        contentValues.put("title", newTitle);
        contentValues.put(imageColumn, "");

        contentValues.put(col1Column, "");

        contentValues.put(milestone1Column, resources.getString(R.string.ltgdefaulttitle1));
        contentValues.put(milestone2Column, resources.getString(R.string.ltgdefaulttitle2));
        contentValues.put(milestone3Column, resources.getString(R.string.ltgdefaulttitle3));
        contentValues.put(milestone4Column, resources.getString(R.string.ltgdefaulttitle4));
        contentValues.put(milestone5Column, resources.getString(R.string.ltgdefaulttitle5));

        database.insertRow(tableName, contentValues);

        // Set from the old length before reloading: with 4 rows before the insert, index 4 is the
        // new row if the reload lists it last. If the reloaded array does not grow, reloadData
        // resets the index to 0.
        selectedIndex = titles.length;

        reloadData();
        refreshAll();
        // Runs after refreshAll so the editor receives the new row's empty description from
        // currentTextEdit.
        openDescriptionEditor();
    }

    /**
     * Sends the description editor bundle with request code 1. The whole col1Values array goes as
     * both default and custom arrays and editindex picks the entry, so the result comes back as a
     * full array in onActivityResult.
     */
    private void openDescriptionEditor()
    {
        if (selectedIndex <= resources.getInteger(R.integer.OVERVIEW_ID))
        {
            showMessage(resources.getString(R.string.oopsnotice3));
            return;
        }

        Bundle passDownValues = new Bundle();

        passDownValues.putString("edittext", currentTextEdit.getText().toString());
        passDownValues.putStringArray("editdefarray", col1Values);
        passDownValues.putStringArray("editcustarray", col1Values);
        passDownValues.putInt("editindex", selectedIndex);
        passDownValues.putInt("exmplindex", -1);
        // The guidance reads guidance0, the goal title, guidance1, the MAX_DESC_LENGTH limit and
        // guidance2, joined by single spaces.
        passDownValues.putString("editguidance", guidance0
                + " " + titles[selectedIndex]
                + " " +  guidance1 + " "
                +  String.valueOf(resources.getInteger(R.integer.MAX_DESC_LENGTH)) + " "
                + guidance2);
        passDownValues.putInt("inputlimit", resources.getInteger(R.integer.MAX_DESC_LENGTH));
        passDownValues.putInt("editviewlines", resources.getInteger(R.integer.MAX_DESC_LINES));
        passDownValues.putInt("requestcode", 1);

        launchListener.onEditorState(passDownValues);
    }

    /**
     * Matches the row by _id instead of title because case 3 of onActivityResult has already
     * overwritten the old title in titles; rowIds still holds the row's key.
     */
    private void updateTitle()
    {
        ContentValues contentValues = new ContentValues();
        contentValues.clear();
        contentValues.put("title", titles[selectedIndex]);
        String id = Integer.toString(rowIds[selectedIndex]);

        String[] whereArgs={ id };

        database.updateRows(tableName, contentValues, "_id=?", whereArgs);
        reloadData();
    }

    /**
     * Copies the stored description into the text view and remembers it in currentText.
     */
    private void refreshCurrentText()
    {
        currentText = col1Values[selectedIndex];
        currentTextEdit.setText(currentText);
    }

    /**
     * Shows the five milestone names of the selected row from the arrays reloadData filled.
     */
    private void refreshMilestones()
    {
        milestone1NameView.setText(milestone1Values[selectedIndex]);
        milestone2NameView.setText(milestone2Values[selectedIndex]);
        milestone3NameView.setText(milestone3Values[selectedIndex]);
        milestone4NameView.setText(milestone4Values[selectedIndex]);
        milestone5NameView.setText(milestone5Values[selectedIndex]);
    }

    /**
     * Writes the edited description of the selected row, matched by title, then shows it again;
     * the toast appears before the update runs.
     */
    private void saveText()
    {
        Toast.makeText(activity, resources.getString(R.string.save2db), Toast.LENGTH_SHORT).show();

        ContentValues contentValues = new ContentValues();
        contentValues.clear();
        contentValues.put(col1Column, col1Values[selectedIndex]);
        String name = titles[selectedIndex];

        String[] whereArgs={ name };

        database.updateRows(tableName, contentValues, "title=?", whereArgs);
        refreshCurrentText();
    }

    /**
     * Database name and version come from default shared preferences, falling back to an empty
     * name and version 0. prepareDatabase must succeed before the open. An IOException there or an
     * SQLException on open becomes an Error with a resource message, which stops the fragment
     * rather than letting it run with no arrays. A successful open ends in reloadData, so the
     * arrays exist before onCreateView.
     */
    void openDatabase()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String db_name = prefs.getString("db_name", "");
        int db_version = prefs.getInt("db_version", 0);
        database = new AppDatabaseHelper(activity, db_name, db_version);

        try
        {
            database.prepareDatabase(activity);
        }
        catch (IOException ignored)
        {
            throw new Error(resources.getString(R.string.msg_cantcreatedb));
        }

        try
        {
            database.openReadOnly();
            reloadData();
        }
        catch (SQLException sqle)
        {
            throw new Error(resources.getString(R.string.msg_cantopendbw));
        }
    }

    /**
     * Stores a date chosen in the picker opened by showDatePicker and writes it to the column
     * datePickTarget names. With datePickTarget at -1 nothing is stored, and every call resets it
     * to -1 so a stray later call cannot write.
     */
    public void setDateValue(DatePicker view, int year, int month, int day)
    {
    	/*
    	 * month is actually month - 1;
    	 */
        String dateValue = String.valueOf(year) + "/" + String.valueOf(month + 1) + "/" + String.valueOf(day);

        // Example: picker month 11 is saved as 12, giving the same year/month/day text that
        // showDatePicker parses back.
        switch (datePickTarget)
        {
            case 0:
                startDates[selectedIndex] = dateValue;
                saveStartDate();
                break;

            case 1:
                endDates[selectedIndex] = dateValue;
                saveEndDate();
                break;
        }

        datePickTarget = -1;
    }

    /**
     * Runs one single-column query per column, reusing the one-element array for each. The arrays
     * line up by index only as long as every query returns the rows in the same order.
     */
    void reloadData()
    {
        String [] queryColumn = new String[1];

        /*
         * Use the _id column for the rowId
         */
        queryColumn[0]="_id";
        rowIds = database.queryIntIds(tableName, queryColumn);

        queryColumn[0] = titleColumn;
        titles = database.queryIds(tableName, queryColumn);

        queryColumn[0] = startColumn;
        startDates = database.queryIds(tableName, queryColumn);

        queryColumn[0] = endColumn;
        endDates = database.queryIds(tableName, queryColumn);

        queryColumn[0] = col1Column;
        col1Values = database.queryIds(tableName, queryColumn);

        queryColumn[0] = milestone1Column;
        milestone1Values = database.queryIds(tableName, queryColumn);

        queryColumn[0] = milestone2Column;
        milestone2Values = database.queryIds(tableName, queryColumn);

        queryColumn[0] = milestone3Column;
        milestone3Values = database.queryIds(tableName, queryColumn);

        queryColumn[0] = milestone4Column;
        milestone4Values = database.queryIds(tableName, queryColumn);

        queryColumn[0] = milestone5Column;
        milestone5Values = database.queryIds(tableName, queryColumn);

        // A stale index, for example a saved index from a larger table, falls back to the first
        // row: with 3 rows, index 3 becomes 0.
        if (selectedIndex >= titles.length)
        {
            selectedIndex = 0;
        }
    }

    /**
     * Builds a new adapter because reloadData replaces the titles array object, then reselects
     * selectedIndex without animation and refreshes every row-dependent view.
     */
    void refreshAll()
    {
        itemAdapter = new ArrayAdapter<String>(activity, R.layout.ma_custom_spinner, titles);
        itemAdapter.setDropDownViewResource(R.layout.ma_custom_spinner_drop_down_item);

        itemSpinner.setAdapter(itemAdapter);
        itemSpinner.setSelection(selectedIndex, false);
        itemAdapter.notifyDataSetChanged();

        refreshStartDate();
        refreshEndDate();
        refreshCurrentText();
        refreshMilestones();
    }

    /**
     * Deletes the rows carrying the selected title and moves the selection one entry back, so
     * deleting entry 5 selects entry 4. The guard keeps rows at or below OVERVIEW_ID, so the
     * decremented index stays at OVERVIEW_ID or above.
     */
    void deleteItem()
    {
        if (selectedIndex <= resources.getInteger(R.integer.OVERVIEW_ID))
        {
            showMessage(resources.getString(R.string.oopsnotice0));
            return;
        }

        try
        {
            database.openReadOnly();
        }
        catch (SQLException sqle)
        {
            throw new Error(resources.getString(R.string.msg_cantopendbw));
        }

        String name = titles[selectedIndex];
        String[] whereArgs={ name };

        database.deleteRows(tableName, "title=?", whereArgs);
        selectedIndex--;
        reloadData();
        refreshAll();
    }

    /**
     * The item cap is e raised to the number in NUM_ITEMS_FACTOR_5, truncated to an int; the
     * spinner callback clamps with the same expression. The editor gets a one-element empty array
     * at editindex 0 with request code 2, and case 2 of onActivityResult reads entry 0 back.
     */
    public void openAddItemDialog()
    {
        if (titles.length >= (int)Math.exp(Double.valueOf(resources.getString(R.string.NUM_ITEMS_FACTOR_5))))
        {
            showMessage(resources.getString(R.string.oopsnotice4));
            return;
        }

        String[] newTitleArray = { "" };

        Bundle passDownValues = new Bundle();

        passDownValues.putString("edittext", "");
        passDownValues.putStringArray("editdefarray", newTitleArray);
        passDownValues.putStringArray("editcustarray", newTitleArray);
        passDownValues.putInt("editindex", 0);
        passDownValues.putInt("exmplindex", -1);
        passDownValues.putString("editguidance",
                resources.getString(R.string.genmsgs0) + " "
                        + itemId + " "
                        + resources.getString(R.string.genmsgs1) + " "
                        + String.valueOf(resources.getInteger(R.integer.MAX_TITLE_LENGTH)) + " "
                        + resources.getString(R.string.genmsgs2)
        );

        passDownValues.putInt("inputlimit", resources.getInteger(R.integer.MAX_TITLE_LENGTH));
        passDownValues.putInt("editviewlines", resources.getInteger(R.integer.MAX_TITLE_LINES));
        passDownValues.putInt("requestcode", 2);

        launchListener.onEditorState(passDownValues);
    }

    /**
     * Sends the whole titles array with editindex at the selected row, one editor line and request
     * code 3; case 3 of onActivityResult reads the edited entry at that same index.
     */
    public void openEditTitleDialog()
    {
        if (selectedIndex <= resources.getInteger(R.integer.OVERVIEW_ID))
        {
            showMessage(resources.getString(R.string.oopsnotice2));
            return;
        }

        Bundle passDownValues = new Bundle();

        passDownValues.putString("edittext", titles[selectedIndex]);
        passDownValues.putStringArray("editdefarray", titles);
        passDownValues.putStringArray("editcustarray", titles);
        passDownValues.putInt("editindex", selectedIndex);
        passDownValues.putInt("exmplindex", -1);
        passDownValues.putString("editguidance",
                resources.getString(R.string.genmsgs0) + " "
                        + itemId + " "
                        + resources.getString(R.string.genmsgs1) + " "
                        + String.valueOf(resources.getInteger(R.integer.MAX_TITLE_LENGTH)) + " "
                        + resources.getString(R.string.genmsgs2)
        );

        passDownValues.putInt("inputlimit", resources.getInteger(R.integer.MAX_TITLE_LENGTH));
        passDownValues.putInt("editviewlines", 1);
        passDownValues.putInt("requestcode", 3);

        launchListener.onEditorState(passDownValues);
    }

    void refreshStartDate()
    {
        startDateEdit.setText(startDates[selectedIndex]);
    }

    void refreshEndDate()
    {
        endDateEdit.setText(endDates[selectedIndex]);
    }

    /**
     * Persists the selected row's start date, matched by title, and shows it in the start field
     * again.
     */
    void saveStartDate()
    {
        ContentValues contentValues = new ContentValues();
        contentValues.clear();
        contentValues.put(startColumn, startDates[selectedIndex]);
        String name = titles[selectedIndex];

        String[] whereArgs={ name };

        database.updateRows(tableName, contentValues, "title=?", whereArgs);
        refreshStartDate();
    }

    /**
     * Same as saveStartDate for the end date column and field.
     */
    void saveEndDate()
    {
        ContentValues contentValues = new ContentValues();
        contentValues.clear();
        contentValues.put(endColumn, endDates[selectedIndex]);
        String name = titles[selectedIndex];

        String[] whereArgs={ name };

        database.updateRows(tableName, contentValues, "title=?", whereArgs);
        refreshEndDate();
    }

    /**
     * Subject is itemId, a separator resource and the goal title. The body is the text now shown
     * in the date, description and milestone views, one per line with the platform line separator,
     * so unsaved screen text is what gets sent. Without a mail app only a toast appears.
     */
    public void emailItem()
    {
        if (isEmailAvailable(activity))
        {
            String subject = itemId + resources.getString(R.string.msg_separator0) + titles[selectedIndex];

            String body =
                startDateLabel.getText() + " " + startDateEdit.getText()
                + System.getProperty("line.separator")
                + endDateLabel.getText() + " " + endDateEdit.getText()
                + System.getProperty("line.separator")
                + itemDescriptionView.getText()
                + System.getProperty("line.separator")
                + currentTextEdit.getText()
                + System.getProperty("line.separator") + milestone1NameView.getText()
                + System.getProperty("line.separator") + milestone2NameView.getText()
                + System.getProperty("line.separator") + milestone3NameView.getText()
                + System.getProperty("line.separator") + milestone4NameView.getText()
                + System.getProperty("line.separator") + milestone5NameView.getText()
                ;

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);

            startActivity(Intent.createChooser(emailIntent, resources.getString(R.string.msg_emailfromphone)));
        }
        else
        {
            Toast.makeText(activity, resources.getString(R.string.msg_noemail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the three editor request codes: 1 for the description, 2 for a new goal title and 3
     * for a rename. Any result other than RESULT_OK leaves data and views unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        String[] editedTitles;
        switch (requestCode)
        {
            case 1:
                if (resultCode == Activity.RESULT_OK)
                {
                    // The returned array replaces col1Values whole; if the selected entry still
                    // equals currentText nothing is written.
                    col1Values = intent.getExtras().getStringArray("returncustarray");

                    if (currentText.equals(col1Values[selectedIndex]))
                    {
                        return;
                    }

                    saveText();
                }

                break;

            case 2:
                if (resultCode == Activity.RESULT_OK)
                {
                    editedTitles = intent.getExtras().getStringArray("returncustarray");
                    newTitle = editedTitles[0];

                    // An empty title cancels the insert without a message.
                    if ("".equals(newTitle))
                    {
                        return;
                    }

                    // Titles are the row key for saves and deletes, so a title already in the list
                    // is refused with a notice.
                    for (int index = 0; index < titles.length; ++index)
                    {
                        if (newTitle.equals(titles[index]))
                        {
                            showMessage(resources.getString(R.string.duptitle));
                            return;
                        }
                    }

                    insertNewItem();
                }

                break;

            case 3:
                if (resultCode == Activity.RESULT_OK)
                {
                    editedTitles = intent.getExtras().getStringArray("returncustarray");
                    assert editedTitles != null;

                    // An empty or unchanged title ends the rename without touching the database.
                    if ("".equals(editedTitles[selectedIndex]))
                    {
                        return;
                    }

                    if (editedTitles[selectedIndex].equals(titles[selectedIndex]))
                    {
                        return;
                    }

                    // Each existing title is compared with the new one; a match shows the
                    // duplicate notice and keeps the old name.
                    for (int index = 0; index < titles.length; ++index)
                    {
                        if (editedTitles[selectedIndex].equals(titles[index]))
                        {
                            showMessage(resources.getString(R.string.duptitle));
                            return;
                        }

                        // Skip the entry being renamed
                        if (index + 1 == selectedIndex)
                        {
                            index = index + 1;
                        }
                    }

                    // titles is updated before updateTitle, which reloads afterwards and so reads
                    // the renamed title back from the table.
                    titles[selectedIndex] = editedTitles[selectedIndex];
                    updateTitle();
                }
        }
    }

    /**
     * Before API 23 only this callback runs, so the listeners are attached here. On newer systems
     * onAttach(Context) attaches them, and the version check stops a second attach when the
     * framework also calls this deprecated method.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            attachListeners(activity);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            //This method is called only on API 23+
            attachListeners((Activity) context);
        }
    }

    /**
     * Reads table, column and label names from the arguments, then the saved index under the
     * spinnerId key, then opens the database. The order matters: openDatabase ends in reloadData,
     * which needs the table and column names, and the saved index must be set first so reloadData
     * can clamp it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        Bundle bundle = getArguments();

        if (bundle != null)
        {
            itemId = bundle.getString("itemid");
            spinnerId = bundle.getString("spinnerid");
            tableName = bundle.getString("tablename");
            titleColumn = bundle.getString("titlename");
            imageColumn = bundle.getString("imagename");

            startColumn = bundle.getString("startname");
            endColumn = bundle.getString("endname");

            milestone1Column = bundle.getString("ms1name");
            milestone2Column = bundle.getString("ms2name");
            milestone3Column = bundle.getString("ms3name");
            milestone4Column = bundle.getString("ms4name");
            milestone5Column = bundle.getString("ms5name");

            col1Column = bundle.getString("col1name");
            guidance0 = bundle.getString("col1guide0");
            guidance1 = bundle.getString("col1guide1");
            guidance2 = bundle.getString("col1guide2");

            labelText0 = bundle.getString("labels0");
            labelText1 = bundle.getString("labels1");
            labelText2 = bundle.getString("labels2");

            hintsArray = bundle.getStringArray("hintsarray");
            toolViewId = bundle.getInt("toolViewId", 0);
        }

        resources = getResources();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        selectedIndex = prefs.getInt(spinnerId, 0);
        // Matching lastSelectedIndex keeps the spinner callback from refreshing again for the
        // restored index.
        lastSelectedIndex = selectedIndex;

        gestureDetector = new GestureDetector(activity, new GestureHandler());

        // The ad helper exists only when this preference is present; onDestroy uses it only if it
        // was made here.
        if (prefs.contains("launch_ad_time"))
        {
            if (adHelper == null)
            {
                adHelper = new AdHelper(activity);
                adHelper.adUnitId = adHelper.loadAd(activity, getString(R.string.adUnitId));
            }
        }

        // Loaded here so titles exists before onCreateView builds the spinner adapter from it.
        openDatabase();
        setHasOptionsMenu(true);
    }

    /**
     * Clears items added earlier by the activity or other fragments before inflating this
     * fragment's menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        super.onCreateOptionsMenu(menu, menuInflater);
        menu.clear();
        menuInflater.inflate(R.menu.event_menu, menu);
    }

    /**
     * Finds the views, wires the spinner, date fields, description, milestone rows and add button
     * to their handlers, and fills them from the selected row. titles must already be loaded
     * because the first adapter is built from it.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
    {
        View view = layoutInflater.inflate(R.layout.ma_long_term_goals_layout, viewGroup, false);

        startDateLabel = view.findViewById(R.id.viewDateLbl1);
        endDateLabel = view.findViewById(R.id.viewDateLbl2);

        startDateEdit = view.findViewById(R.id.viewDate1);
        endDateEdit = view.findViewById(R.id.viewDate2);

        itemDescriptionView = view.findViewById(R.id.viewItemDescription);
        currentTextEdit = view.findViewById(R.id.viewCurrentText0);
        Button customizeButton = view.findViewById(R.id.viewCustomize);

        itemAdapter = new ArrayAdapter<String>(activity, R.layout.ma_custom_spinner, titles);
        itemSpinner = view.findViewById(R.id.viewSpinner0);

        itemAdapter.setDropDownViewResource(R.layout.ma_custom_spinner_drop_down_item);
        itemSpinner.setAdapter(itemAdapter);
        itemSpinner.setSelection(selectedIndex, false);

        ArrowGradientDrawable arrowGradientDrawable = new ArrowGradientDrawable(activity);
        itemSpinner.setBackground(arrowGradientDrawable.buildDrawable(activity,
                    ContextCompat.getColor(activity, R.color.msBorderLeftColor),
                    ContextCompat.getColor(activity, R.color.msBorderRightColor)));

        itemSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Clamps the chosen position to one below the item cap, writes it back to the
                // spinner without animation, and refreshes the row views only when it differs from
                // lastSelectedIndex.
                selectedIndex = i;

                if (selectedIndex >= (int)Math.exp(Double.valueOf(resources.getString(R.string.NUM_ITEMS_FACTOR_5))))
                {
                    selectedIndex = (int)Math.exp(Double.valueOf(resources.getString(R.string.NUM_ITEMS_FACTOR_5))) - 1;
                }

                itemSpinner.setSelection(selectedIndex, false);

                if (selectedIndex == lastSelectedIndex)
                {
                    return;
                }

                lastSelectedIndex = selectedIndex;

                refreshStartDate();
                refreshEndDate();
                refreshCurrentText();
                refreshMilestones();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });

        startDateLabel.setText(labelText1);

        startDateEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDatePicker(0);
            }
        });

        endDateLabel.setText(labelText2);

        endDateEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDatePicker(1);
            }
        });

        itemDescriptionView.setText(labelText0);

        customizeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openDescriptionEditor();
            }
        });

        // Fixed line count comes from the MAX_LTG_LINES resource.
        currentTextEdit.setLines(resources.getInteger(R.integer.MAX_LTG_LINES));

        currentTextEdit.setOnKeyListener(new EditText.OnKeyListener()
        {
            // Returning false leaves every key to the view's normal handling.
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                return false;
            }
        });

        currentTextEdit.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                // Marks the description as the touched view, then feeds the event to the detector;
                // returning false lets the text field still handle the touch itself.
                touchMode = touchStateDescription;
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        milestone1NameView = view.findViewById(R.id.longTermGoalsMS1Name);
        milestone2NameView = view.findViewById(R.id.longTermGoalsMS2Name);
        milestone3NameView = view.findViewById(R.id.longTermGoalsMS3Name);
        milestone4NameView = view.findViewById(R.id.longTermGoalsMS4Name);
        milestone5NameView = view.findViewById(R.id.longTermGoalsMS5Name);

        // Each of the five milestone rows opens the milestone editor with its 0-based index, 0 to
        // 4.
        LinearLayout ms1 = view.findViewById(R.id.longTermGoalsItem1);

        ms1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openMilestoneEditor(0);
            }
        });

        LinearLayout ms2 = view.findViewById(R.id.longTermGoalsItem2);

        ms2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openMilestoneEditor(1);
            }
        });

        LinearLayout ms3 = view.findViewById(R.id.longTermGoalsItem3);

        ms3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openMilestoneEditor(2);
            }
        });

        LinearLayout ms4 = view.findViewById(R.id.longTermGoalsItem4);

        ms4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openMilestoneEditor(3);
            }
        });

        LinearLayout ms5 = view.findViewById(R.id.longTermGoalsItem5);

        ms5.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openMilestoneEditor(4);
            }
        });


        // One drawable factory builds a separate background for each milestone row from the same
        // two border colors.
        TriangleGradientDrawable borderFactory = new TriangleGradientDrawable(activity);
        ms1.setBackground(borderFactory.buildDrawable(activity,
                ContextCompat.getColor(activity, R.color.msBorderLeftColor),
                ContextCompat.getColor(activity, R.color.msBorderRightColor)));

        ms2.setBackground(borderFactory.buildDrawable(activity,
                ContextCompat.getColor(activity, R.color.msBorderLeftColor),
                ContextCompat.getColor(activity, R.color.msBorderRightColor)));

        ms3.setBackground(borderFactory.buildDrawable(activity,
                ContextCompat.getColor(activity, R.color.msBorderLeftColor),
                ContextCompat.getColor(activity, R.color.msBorderRightColor)));

        ms4.setBackground(borderFactory.buildDrawable(activity,
                ContextCompat.getColor(activity, R.color.msBorderLeftColor),
                ContextCompat.getColor(activity, R.color.msBorderRightColor)));

        ms5.setBackground(borderFactory.buildDrawable(activity,
                ContextCompat.getColor(activity, R.color.msBorderLeftColor),
                ContextCompat.getColor(activity, R.color.msBorderRightColor)));

        ImageButton createRecordButton = view.findViewById(R.id.viewCreateNewRecord);

        createRecordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openAddItemDialog();
            }
        });

        // Fills the views from the selected row, using the arrays loaded in onCreate.
        refreshStartDate();
        refreshEndDate();
        refreshCurrentText();
        refreshMilestones();

        return view;
    }

    /**
     * When an ad helper was made in onCreate and the stored launch_ad_time is already past, loads
     * another ad with the saved unit id. The database is closed before super.onDestroy.
     */
    @Override
    public void onDestroy()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        if (adHelper != null && prefs.contains("launch_ad_time"))
        {
            long ad_show_at = prefs.getLong("launch_ad_time", 0);

            if (System.currentTimeMillis() > ad_show_at)
            {
                adHelper.adUnitId = adHelper.loadAd(activity, adHelper.adUnitId);
            }
        }
        
        database.close();
        super.onDestroy();
    }

    /**
     * Maps each menu id to its action; any other item falls through to the framework.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_hints_fragment)
        {
            FragmentManager fragmentManager = getFragmentManager();
            HintsDialogFragment hintsDialogFragment = HintsDialogFragment.newInstance(hintsArray);
            hintsDialogFragment.show(fragmentManager, "fragment_ma_one_window");
            return true;
        }
        else if (item.getItemId() == R.id.menu_edit_title)
        {
            openEditTitleDialog();
            return true;
        }
        else if (item.getItemId() == R.id.menu_add)
        {
            openAddItemDialog();
            return true;
        }
        else if (item.getItemId() == R.id.menu_delete)
        {
            deleteItem();
            return true;
        }
        else if (item.getItemId() == R.id.menu_email)
        {
            emailItem();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves the selected index under spinnerId with apply, so onCreate can restore it next time.
     */
    @Override
    public void onPause()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(spinnerId, selectedIndex);
        editor.apply();
        super.onPause();
    }

    /**
     * Reloads the arrays first so changes made in the editors appear, then applies any one-time
     * launch request from the arguments, sets the page title and refreshes the views. A pending
     * milestone launch runs last, after the views show the requested goal, and its flag is cleared
     * first so it runs once.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        pendingRefresh = false;
        reloadData();

        readArguments();

        String pageTitle = resources.getString(R.string.gentitle) + " " + itemId;
        activity.setTitle(pageTitle);

        refreshAll();

        if (launchPending)
        {
            launchPending = false;
            openMilestoneEditor(pendingMilestone);
        }
    }
}
