/*
 * Shows one row at a time from a database table that has a title column and five text columns. A
 * spinner picks the row by title, and five fields show that row's values. Edits go out to the
 * hosting activity's listener as a Bundle tagged with a request code. They come back through
 * onActivityResult, which writes changed values to the table and refreshes the fields. The table
 * name, column names, labels and guidance strings arrive as fragment arguments in onCreate, which
 * also restores the saved position from default shared preferences and opens the database before
 * onCreateView builds the views from the loaded arrays. State is shared through parallel arrays
 * indexed by row position and through selectedIndex, and adding a row starts a chain of column
 * editors driven by addPending and the "newitems" argument.
 */
package com.CalteLin.CalteLinLibrary;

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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

public class FiveWindowFragment extends Fragment {

    /**
     * Set in bindListener from the hosting activity; every edit request built here is handed to it
     * as a Bundle through onEditorState.
     */
    EditTextFragment.OnSetEditorListener listener;
    
    private Activity activity;
    private Resources resources;
    
    /**
     * Column names in the table for the five text fields, taken from fragment arguments. Each
     * column's three guide strings are joined around the row title and the length limit to form
     * the editor's guidance text.
     */
    private String col1Name = "";
    private String col1Guide0;
    private String col1Guide1;
    private String col1Guide2;
    private String col2Name = "";
    private String col2Guide0;
    private String col2Guide1;
    private String col2Guide2;
    private String col3Name = "";
    private String col3Guide0;
    private String col3Guide1;
    private String col3Guide2;
    private String col4Name = "";
    private String col4Guide0;
    private String col4Guide1;
    private String col4Guide2;
    private String col5Name = "";
    private String col5Guide0;
    private String col5Guide1;
    private String col5Guide2;

    /**
     * Name of the column queried for the spinner titles. Row updates, deletes and inserts in this
     * class use the literal column "title" instead.
     */
    private String titleColumnName;
    /**
     * Captions shown above the five fields, also used as headings in the email body built by
     * sendEmail.
     */
    private String label0;
    private String label1;
    private String label2;
    private String label3;
    private String label4;

    /**
     * Parallel arrays filled by reloadData: entry i of each array holds the id, title or column
     * value of the same row, and selectedIndex indexes all of them.
     */
    private int[] rowIds;
    private String[] titles;
    private String[] column1Values;
    private String[] column2Values;
    private String[] column3Values;
    private String[] column4Values;
    private String[] column5Values;
    /**
     * Hint strings handed to HintsDialogFragment from the options menu.
     */
    private String[] hints;
    private GestureDetector gestureDetector;
    /**
     * Number 1 to 5 of the field last touched. The touch listeners set it before the event reaches
     * gestureDetector, so DoubleTapListener knows which column to edit.
     */
    private int touchedField;

    private AppDatabaseHelper database;

    private String tableName;
    
    private String itemId;

    private final String emptyString = "";

    /**
     * From the "newitems" argument. After a new row is added, column N+1 is prompted for after
     * column N is saved only while this is at least N+2, so a value of 4 walks through columns 1,
     * 2 and 3 and then stops.
     */
    private int newItemCount;
    /**
     * True while that add chain is running. It is set in case 6 of onActivityResult and cleared
     * when the chain stops or column 5 is saved.
     */
    private boolean addPending = false;

    private TextView description0;
    private TextView description1;
    private TextView description2;
    private TextView description3;
    private TextView description4;

    private EditText currentText0;
    private EditText currentText1;
    private EditText currentText2;
    private EditText currentText3;
    private EditText currentText4;

    /**
     * Value each field showed after its last refresh. onActivityResult compares the editor's
     * result against it and writes to the database only when the two differ.
     */
    private String savedText0 = emptyString;
    private String savedText1 = emptyString;
    private String savedText2 = emptyString;
    private String savedText3 = emptyString;
    private String savedText4 = emptyString;

    /**
     * Title entered in the new-row editor; addItem inserts it.
     */
    private String newTitle = emptyString;
	/**
	 * Preference key under which onPause stores selectedIndex and onCreate reads it back, so
	 * instances given different keys keep separate positions.
	 */
	private String spinnerKey;
    private Spinner titleSpinner;
    private ArrayAdapter<String> titleAdapter;
    /**
     * Position of the shown row in the parallel arrays.
     */
    private int selectedIndex = 0;
	/**
	 * Position last handled by the spinner listener. A selection event for that same position
	 * skips the five field refreshes.
	 */
	private int lastIndex = 0;

    /**
     * Created in onCreate only when the "launch_ad_time" preference exists.
     */
    private AdHelper adManager;

    // Hosting activity must implement this listener
    private void bindListener(Activity activity){
        // The cast throws if the host does not implement the interface. It is rethrown with a
        // message naming the host, so attaching to such an activity fails at once.
        try {
            listener = (EditTextFragment.OnSetEditorListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnLaunchEditorListener");
        }
    }

    /**
     * The framework re-creates fragments through a public no-argument constructor, so setup data
     * comes in through getArguments in onCreate rather than through constructor parameters.
     */
    public FiveWindowFragment() {
    }

    /**
     * Shows a message with a single button that only dismisses the dialog; used for refused
     * actions and duplicate titles.
     */
    private void showAlert(String alertText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(alertText);
        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // ok button does nothing
            }
        });
        builder.show();
    }

    /**
     * Returns true when at least one installed activity answers an ACTION_SEND intent of type
     * message/rfc822, the same intent sendEmail builds, so the chooser has something to offer.
     */
    private static boolean canSendEmail(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");

        PackageManager pm = context.getPackageManager();
        assert (pm != null);
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);

        return activities.size() != 0;
    }

    /**
     * Writes titles[selectedIndex] to the row whose _id is rowIds[selectedIndex], then reloads.
     * Matching by id rather than by title is needed here because the stored title is the very
     * value being changed.
     */
    private void updateTitle() {
        ContentValues cv = new ContentValues();
        cv.clear();
        cv.put("title", titles[selectedIndex]);
        String[] args = new String[] {Integer.toString(rowIds[selectedIndex])};
        database.updateRows(tableName, cv, "_id=?", args);
        reloadData();
    }

    /**
     * Reads the database name and version from default shared preferences. An IOException from
     * prepareDatabase or an SQLException on opening becomes an Error carrying a resource message,
     * so the fragment never continues without data.
     */
    void openDatabase() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String database_name = prefs.getString("db_name", "");
        int database_version = prefs.getInt("db_version", 0);
        database = new AppDatabaseHelper(activity, database_name, database_version);
        try {
            database.prepareDatabase(activity);
        } catch (IOException e) {
            throw new Error(resources.getString(R.string.msg_cantcreatedb));
        }
        try {
            database.openReadOnly();
            // Must run before onCreateView, which builds the spinner and fields from the arrays
            // this fills.
            reloadData();
        } catch (SQLException sqle) {
            throw new Error(resources.getString(R.string.msg_cantopendbw));
        }
    }

    /**
     * Runs one query per column, reusing a one-element args array whose single entry is swapped to
     * each column name in turn.
     */
    void reloadData() {
        String[] args = new String[] {"_id"};
        rowIds = database.queryIntIds(tableName, args);
        args[0] = titleColumnName;
        titles = database.queryIds(tableName, args);
        args[0] = col1Name;
        column1Values = database.queryIds(tableName, args);
        args[0] = col2Name;
        column2Values = database.queryIds(tableName, args);
        args[0] = col3Name;
        column3Values = database.queryIds(tableName, args);
        args[0] = col4Name;
        column4Values = database.queryIds(tableName, args);
        args[0] = col5Name;
        column5Values = database.queryIds(tableName, args);
        // Keeps the stored position usable after the table shrinks. For example, a saved index of
        // 5 with only 3 rows falls back to 0.
        if (selectedIndex >= titles.length) selectedIndex = 0;
    }

    /**
     * The subject is the item id, a separator string and the current title. The body lists each
     * caption and its field text on separate lines, with a blank line between fields.
     */
    public void sendEmail() {
        if (canSendEmail(activity)) {
            String message;
            String subject = itemId + resources.getString(R.string.msg_separator0) + titles[selectedIndex];
            message = description0.getText() +
                    System.getProperty("line.separator") +
                    currentText0.getText() +
                    System.getProperty("line.separator") +
                    System.getProperty("line.separator") +
                    description1.getText() +
                    System.getProperty("line.separator") +
                    currentText1.getText() +
                    System.getProperty("line.separator") +
                    System.getProperty("line.separator") +
                    description2.getText() +
                    System.getProperty("line.separator") +
                    currentText2.getText() +
                    System.getProperty("line.separator") +
                    System.getProperty("line.separator") +
                    description3.getText() +
                    System.getProperty("line.separator") +
                    currentText3.getText() +
                    System.getProperty("line.separator") +
                    System.getProperty("line.separator") +
                    description4.getText() +
                    System.getProperty("line.separator") +
                    currentText4.getText();

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            // The chooser lets the user pick among the mail apps that canSendEmail found.
            startActivity(Intent.createChooser(intent, resources.getString(R.string.msg_emailfromphone)));
        }
        else Toast.makeText(activity, resources.getString(R.string.msg_noemail) , Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds the spinner adapter because reloadData replaces the titles array, which the old
     * adapter would still hold. It then reloads all five fields for selectedIndex.
     */
    void refreshAll() {
        titleAdapter = new ArrayAdapter<>(activity, R.layout.ma_custom_spinner, titles);
        titleAdapter.setDropDownViewResource(R.layout.ma_custom_spinner_drop_down_item);
        titleSpinner.setAdapter(titleAdapter);
        // Passing false sets the position without animation.
        titleSpinner.setSelection(selectedIndex, false);
        titleAdapter.notifyDataSetChanged();
        refreshColumn1();
        refreshColumn2();
        refreshColumn3();
        refreshColumn4();
        refreshColumn5();
    }

    void deleteItem () {
        // Rows at or below the OVERVIEW_ID position cannot be deleted; a notice is shown instead.
        if (selectedIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
            showAlert(resources.getString(R.string.oopsnotice0));
            return;
        }
        try {
            database.openReadOnly();
        } catch (SQLException sqle) {
            throw new Error(resources.getString(R.string.msg_cantopendbw));
        }
        String[] args = new String[] {titles[selectedIndex]};
        // Deletes by title. This relies on titles being distinct, which the add and rename paths
        // in onActivityResult check.
        database.deleteRows(tableName, "title=?", args);
        // Moves to the previous row. Since the index was above OVERVIEW_ID, it stays at or above
        // that position.
        selectedIndex--;
        reloadData();
        refreshAll();
    }
    /**
     * Inserts a row with the new title and empty text in all five columns. It then sets
     * selectedIndex to the old row count, one past the previous last entry, before reloading and
     * rebuilding the views.
     */
    void addItem() {
        ContentValues cv = new ContentValues();
        cv.clear();
        cv.put("title", newTitle);
        cv.put(col1Name, emptyString);
        cv.put(col2Name, emptyString);
        cv.put(col3Name, emptyString);
        cv.put(col4Name, emptyString);
        cv.put(col5Name, emptyString);
        database.insertRow(tableName, cv);
        selectedIndex = titles.length;
        reloadData();
        refreshAll();
        // During an add chain, opens the column 1 editor on the new row right away.
        if (addPending) editColumn1();
    }
    void showNewTitleEditor() {
        // The row cap is e raised to the NUM_ITEMS_FACTOR string, truncated to int; a factor of 3
        // would give (int) 20.09 = 20 rows, and any further add is refused with a notice.
        if (titles.length >= (int)Math.exp(Double.valueOf(resources.getString(R.string.NUM_ITEMS_FACTOR)))) {
            showAlert(resources.getString(R.string.oopsnotice1));
        }
        else {
            // The editor gets a one-entry array holding an empty string, so case 6 of
            // onActivityResult reads the new title from entry 0.
            String[] newTitleArray = new String[1];
            newTitleArray[0] = emptyString;
            Bundle args = new Bundle();
            args.putString("edittext", emptyString);
            args.putStringArray("editdefarray", newTitleArray);
            args.putStringArray("editcustarray", newTitleArray);
            args.putInt("editindex", 0);
            args.putInt("exmplindex", -1);
            args.putString("editguidance", resources.getString(R.string.genmsgs0) + " " +
                    itemId + " " +
                    resources.getString(R.string.genmsgs1) + " " +
                    String.valueOf(resources.getInteger(R.integer.MAX_TITLE_LENGTH)) + " " +
                    resources.getString(R.string.genmsgs2));
            args.putInt("inputlimit", resources.getInteger(R.integer.MAX_TITLE_LENGTH));
            args.putInt("editviewlines", resources.getInteger(R.integer.MAX_TITLE_LINES));
            // Request code 6 routes the result to the add branch of onActivityResult.
            args.putInt("requestcode", 6);
            listener.onEditorState(args);
        }
    }
    public void editTitle() {
        // Rows at or below OVERVIEW_ID cannot be renamed. Otherwise the whole titles array goes to
        // the editor together with selectedIndex, so the edited title comes back at that index,
        // where case 7 reads it.
        if (selectedIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
            showAlert(resources.getString(R.string.oopsnotice2));
        }
        else {
            Bundle args = new Bundle();
            args.putString("edittext", titles[selectedIndex]);
            args.putStringArray("editdefarray", titles);
            args.putStringArray("editcustarray", titles);
            args.putInt("editindex", selectedIndex);
            args.putInt("exmplindex", -1);
            args.putString("editguidance", resources.getString(R.string.genmsgs0) + " " +
                    itemId + " " +
                    resources.getString(R.string.genmsgs1) + " " +
                    String.valueOf(resources.getInteger(R.integer.MAX_TITLE_LENGTH)) + " " +
                    resources.getString(R.string.genmsgs2));
            args.putInt("inputlimit", resources.getInteger(R.integer.MAX_TITLE_LENGTH));
            // The rename editor is fixed at one line, while the new-title editor takes its line
            // count from MAX_TITLE_LINES.
            args.putInt("editviewlines", 1);
            args.putInt("requestcode", 7);
            listener.onEditorState(args);
        }
    }
    void editColumn1() {
        // Sends the field's current text, the column's value array and the row position to the
        // editor under request code 1; case 1 of onActivityResult takes the returned array. Rows
        // at or below OVERVIEW_ID are refused.
        if (selectedIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
            showAlert(resources.getString(R.string.oopsnotice3));
        }
        else {
            Bundle args = new Bundle();
            args.putString("edittext", currentText0.getText().toString());
            args.putStringArray("editdefarray", column1Values);
            args.putStringArray("editcustarray", column1Values);
            args.putInt("editindex", selectedIndex);
            args.putInt("exmplindex", -1);
            args.putString("editguidance", col1Guide0 + " " +
                    titles[selectedIndex] + " " +
                    col1Guide1 + " " +
                    String.valueOf(resources.getInteger(R.integer.MAX_TEXT1_LENGTH)) + " " +
                    col1Guide2);
            args.putInt("inputlimit", resources.getInteger(R.integer.MAX_TEXT1_LENGTH));
            args.putInt("editviewlines", resources.getInteger(R.integer.MAX_TEXT1_LINES));
            args.putInt("requestcode", 1);
            listener.onEditorState(args);
        }
    }
    /**
     * Same as editColumn1 for column 2, using request code 2 and the TEXT2 length and line limits.
     */
    void editColumn2() {
        if (selectedIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
            showAlert(resources.getString(R.string.oopsnotice3));
        }
        else {
            Bundle args = new Bundle();
            args.putString("edittext", currentText1.getText().toString());
            args.putStringArray("editdefarray", column2Values);
            args.putStringArray("editcustarray", column2Values);
            args.putInt("editindex", selectedIndex);
            args.putInt("exmplindex", -1);
            args.putString("editguidance", col2Guide0 + " " +
                    titles[selectedIndex] + " " +
                    col2Guide1 + " " +
                    String.valueOf(resources.getInteger(R.integer.MAX_TEXT2_LENGTH)) + " " +
                    col2Guide2);
            args.putInt("inputlimit", resources.getInteger(R.integer.MAX_TEXT2_LENGTH));
            args.putInt("editviewlines", resources.getInteger(R.integer.MAX_TEXT2_LINES));
            args.putInt("requestcode", 2);
            listener.onEditorState(args);
        }
    }
    /**
     * Column 3 variant under request code 3; columns 2 to 5 all use the TEXT2 limits.
     */
    void editColumn3() {
        if (selectedIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
            showAlert(resources.getString(R.string.oopsnotice3));
        }
        else {
            Bundle args = new Bundle();
            args.putString("edittext", currentText2.getText().toString());
            args.putStringArray("editdefarray", column3Values);
            args.putStringArray("editcustarray", column3Values);
            args.putInt("editindex", selectedIndex);
            args.putInt("exmplindex", -1);
            args.putString("editguidance", col3Guide0 + " " +
                    titles[selectedIndex] + " " +
                    col3Guide1 + " " +
                    String.valueOf(resources.getInteger(R.integer.MAX_TEXT2_LENGTH)) + " " +
                    col3Guide2);
            args.putInt("inputlimit", resources.getInteger(R.integer.MAX_TEXT2_LENGTH));
            args.putInt("editviewlines", resources.getInteger(R.integer.MAX_TEXT2_LINES));
            args.putInt("requestcode", 3);
            listener.onEditorState(args);
        }
    }
    /**
     * Column 4 variant under request code 4.
     */
    void editColumn4() {
        if (selectedIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
            showAlert(resources.getString(R.string.oopsnotice3));
        }
        else {
            Bundle args = new Bundle();
            args.putString("edittext", currentText3.getText().toString());
            args.putStringArray("editdefarray", column4Values);
            args.putStringArray("editcustarray", column4Values);
            args.putInt("editindex", selectedIndex);
            args.putInt("exmplindex", -1);
            args.putString("editguidance", col4Guide0 + " " +
                    titles[selectedIndex] + " " +
                    col4Guide1 + " " +
                    String.valueOf(resources.getInteger(R.integer.MAX_TEXT2_LENGTH)) + " " +
                    col4Guide2);
            args.putInt("inputlimit", resources.getInteger(R.integer.MAX_TEXT2_LENGTH));
            args.putInt("editviewlines", resources.getInteger(R.integer.MAX_TEXT2_LINES));
            args.putInt("requestcode", 4);
            listener.onEditorState(args);
        }
    }
    /**
     * Column 5 variant under request code 5.
     */
    void editColumn5() {
        if (selectedIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
            showAlert(resources.getString(R.string.oopsnotice3));
        }
        else {
            Bundle args = new Bundle();
            args.putString("edittext", currentText4.getText().toString());
            args.putStringArray("editdefarray", column5Values);
            args.putStringArray("editcustarray", column5Values);
            args.putInt("editindex", selectedIndex);
            args.putInt("exmplindex", -1);
            args.putString("editguidance", col5Guide0 + " " +
                    titles[selectedIndex] + " " +
                    col5Guide1 + " " +
                    String.valueOf(resources.getInteger(R.integer.MAX_TEXT2_LENGTH)) + " " +
                    col5Guide2);
            args.putInt("inputlimit", resources.getInteger(R.integer.MAX_TEXT2_LENGTH));
            args.putInt("editviewlines", resources.getInteger(R.integer.MAX_TEXT2_LINES));
            args.putInt("requestcode", 5);
            listener.onEditorState(args);
        }
    }
    /**
     * Copies the selected row's value into the field and into savedText0, the baseline for change
     * detection in onActivityResult. The other four refresh methods do the same for their columns.
     */
    void refreshColumn1() {
        savedText0 = column1Values[selectedIndex];
        currentText0.setText(savedText0);
    }
    void refreshColumn2() {
        savedText1 = column2Values[selectedIndex];
        currentText1.setText(savedText1);
    }
    void refreshColumn3() {
        savedText2 = column3Values[selectedIndex];
        currentText2.setText(savedText2);
    }
    void refreshColumn4() {
        savedText3 = column4Values[selectedIndex];
        currentText3.setText(savedText3);
    }
    void refreshColumn5() {
        savedText4 = column5Values[selectedIndex];
        currentText4.setText(savedText4);
    }
    /**
     * Writes the selected row's new column 1 value, matched by title, then refreshes the field so
     * that savedText0 matches what was stored.
     */
    void saveColumn1() {
        Toast.makeText(activity, resources.getString(R.string.save2db), Toast.LENGTH_SHORT).show();
        ContentValues cv = new ContentValues();
        cv.clear();
        cv.put(col1Name, column1Values[selectedIndex]);
        String[] args = new String[] {titles[selectedIndex]};
        database.updateRows(tableName, cv, "title=?", args);
        refreshColumn1();
        // In an add chain, moves on to column 2 when newItemCount is at least 3; otherwise the
        // chain ends.
        if (addPending) {
            if (newItemCount >= 3) {
                editColumn2();
            }
            else addPending = false;
        }
    }
    /**
     * Column 2 save; the add chain continues to column 3 only when newItemCount is at least 4.
     */
    void saveColumn2() {
        Toast.makeText(activity, resources.getString(R.string.save2db), Toast.LENGTH_SHORT).show();
        ContentValues cv = new ContentValues();
        cv.clear();
        cv.put(col2Name, column2Values[selectedIndex]);
        String[] args = new String[] {titles[selectedIndex]};
        database.updateRows(tableName, cv, "title=?", args);
        refreshColumn2();
        if (addPending) {
            if (newItemCount >= 4) {
                editColumn3();
            } else addPending = false;
        }
    }
        /**
         * Column 3 save; the chain continues to column 4 only when newItemCount is at least 5.
         */
        void saveColumn3() {
            Toast.makeText(activity, resources.getString(R.string.save2db), Toast.LENGTH_SHORT).show();
            ContentValues cv = new ContentValues();
            cv.clear();
            cv.put(col3Name, column3Values[selectedIndex]);
            String[] args = new String[] {titles[selectedIndex]};
            database.updateRows(tableName, cv, "title=?", args);
            refreshColumn3();
            if (addPending) {
                if (newItemCount >= 5) {
                    editColumn4();
                } else addPending = false;
            }
        }
    /**
     * Column 4 save; the chain continues to column 5 only when newItemCount is at least 6.
     */
    void saveColumn4() {
        Toast.makeText(activity, resources.getString(R.string.save2db), Toast.LENGTH_SHORT).show();
        ContentValues cv = new ContentValues();
        cv.clear();
        cv.put(col4Name, column4Values[selectedIndex]);
        String[] args = new String[] {titles[selectedIndex]};
        database.updateRows(tableName, cv, "title=?", args);
        refreshColumn4();
        if (addPending) {
            if (newItemCount >= 6) {
                editColumn5();
            } else addPending = false;
        }
    }
    /**
     * Column 5 save; column 5 is the last, so any add chain ends here.
     */
    void saveColumn5() {
        Toast.makeText(activity, resources.getString(R.string.save2db), Toast.LENGTH_SHORT).show();
        ContentValues cv = new ContentValues();
        cv.clear();
        cv.put(col5Name, column5Values[selectedIndex]);
        String[] args = new String[] {titles[selectedIndex]};
        database.updateRows(tableName, cv, "title=?", args);
        refreshColumn5();
        addPending = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // request codes are the "requestcode" values passed to the editor
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // Replaces the whole column array with the editor's returned array; only the
                    // entry at selectedIndex is compared and saved.
                    column1Values = intent.getExtras().getStringArray("returncustarray");
                    assert(column1Values != null);
                    // When the value is unchanged nothing is written, and an add chain stays
                    // pending without moving on to the next column.
                    if (!savedText0.equals(column1Values[selectedIndex])) {
                        saveColumn1();
                    }
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    column2Values = intent.getExtras().getStringArray("returncustarray");
                    if (!savedText1.equals(column2Values[selectedIndex])) {
                        saveColumn2();
                    }
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    column3Values = intent.getExtras().getStringArray("returncustarray");
                    if (!savedText2.equals(column3Values[selectedIndex])) {
                        saveColumn3();
                    }
                }
                break;
            case 4:
                if (resultCode == Activity.RESULT_OK) {
                    column4Values = intent.getExtras().getStringArray("returncustarray");
                    if (!savedText3.equals(column4Values[selectedIndex])) {
                        saveColumn4();
                    }
                }
                break;
            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    column5Values = intent.getExtras().getStringArray("returncustarray");
                    if (!savedText4.equals(column5Values[selectedIndex])) {
                        saveColumn5();
                    }
                }
                break;
            case 6:
                if (resultCode == Activity.RESULT_OK) {
                    newTitle = intent.getExtras().getStringArray("returncustarray")[0];
                    // A blank new title is ignored.
                    if ("".equals(newTitle)) break;
                    // Scans the titles in order: the first match shows a duplicate notice, and
                    // reaching the last index without a match starts the add chain. With no titles
                    // at all the loop body does not run, so nothing is added.
                    for (int i = 0; i < titles.length; i++) {
                        if (newTitle.equals(titles[i])) {
                            showAlert(resources.getString(R.string.duptitle));
                            break;
                        }
                        else if (i == titles.length - 1) {
                            addPending = true;
                            addItem();
                            break;
                        }
                    }
                }
                break;
            case 7:
                if (resultCode == Activity.RESULT_OK) {
                    // Read at selectedIndex because editTitle sent the full titles array together
                    // with that index.
                    String editedTitle = intent.getExtras().getStringArray("returncustarray")[selectedIndex];
                    if ("".equals(editedTitle)) break;
                    // An unchanged title needs no write.
                    if (editedTitle.equals(titles[selectedIndex])) break;
                    // Checks every other title for a clash, stepping over selectedIndex. With 4
                    // titles and selectedIndex 2 it compares indices 0, 1 and 3; then i reaches 4
                    // and the rename goes through updateTitle.
                    int i = 0;
                    while (i < titles.length) {
                        if (editedTitle.equals(titles[i])) {
                            showAlert(resources.getString(R.string.duptitle));
                            break;
                        }
                        i++;
                        if (i == selectedIndex) i++;
                        if (i == titles.length) {
                            // updateTitle reads titles[selectedIndex], so the array entry is
                            // changed first.
                            titles[selectedIndex] = editedTitle;
                            updateTitle();
                            break;
                        }
                    }
                }
                break;
        }
    }
    /**
     * Turns a double tap on one of the five fields into that column's editor, using touchedField
     * as set by the field's touch listener. It returns true for every double tap, even when no
     * field number is recorded.
     */
    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onDoubleTap(MotionEvent e) {
            switch(touchedField) {
                case 1:
                    editColumn1();
                    break;
                case 2:
                    editColumn2();
                    break;
                case 3:
                    editColumn3();
                    break;
                case 4:
                    editColumn4();
                    break;
                case 5:
                    editColumn5();
                    break;
            }
            return true;
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Binds only when the context is an Activity.
        if (context instanceof Activity){
            bindListener((Activity) context);
        }
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On API 23 and later, the Context overload binds the listener, so this overload binds
        // only on older platforms, which call it alone. This keeps the listener bound exactly
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            bindListener(activity);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        activity = getActivity();
        // Arguments are read first because openDatabase and reloadData need tableName and the
        // column names.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            itemId = bundle.getString("itemid");
            spinnerKey = bundle.getString("spinnerid");
            tableName = bundle.getString("tablename");
            titleColumnName = bundle.getString("titlename");
            col1Name = bundle.getString("col1name");
            col1Guide0 = bundle.getString("col1guide0");
            col1Guide1 = bundle.getString("col1guide1");
            col1Guide2 = bundle.getString("col1guide2");
            col2Name = bundle.getString("col2name");
            col2Guide0 = bundle.getString("col2guide0");
            col2Guide1 = bundle.getString("col2guide1");
            col2Guide2 = bundle.getString("col2guide2");
            col3Name = bundle.getString("col3name");
            col3Guide0 = bundle.getString("col3guide0");
            col3Guide1 = bundle.getString("col3guide1");
            col3Guide2 = bundle.getString("col3guide2");
            col4Name = bundle.getString("col4name");
            col4Guide0 = bundle.getString("col4guide0");
            col4Guide1 = bundle.getString("col4guide1");
            col4Guide2 = bundle.getString("col4guide2");
            col5Name = bundle.getString("col5name");
            col5Guide0 = bundle.getString("col5guide0");
            col5Guide1 = bundle.getString("col5guide1");
            col5Guide2 = bundle.getString("col5guide2");
            label0 = bundle.getString("labels0");
            label1 = bundle.getString("labels1");
            label2 = bundle.getString("labels2");
            label3 = bundle.getString("labels3");
            label4 = bundle.getString("labels4");
            newItemCount = bundle.getInt("newitems");
            hints = bundle.getStringArray("hintsarray");
        }
        resources = getResources();
		
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
        // Restores the position saved in onPause, or 0 when none is saved. reloadData, called
        // later through openDatabase, resets it if the table has fewer rows.
        selectedIndex = prefs.getInt(spinnerKey, 0);
		lastIndex = selectedIndex;
        
        gestureDetector = new GestureDetector(activity, new DoubleTapListener());

        // The ad helper is built once, only when launch_ad_time exists. The returned unit id is
        // stored back on the helper for onDestroy to reuse.
        if (prefs.contains("launch_ad_time") && (adManager == null)) {
            adManager = new AdHelper(activity);
            adManager.adUnitId = adManager.loadAd(activity, getString(R.string.adUnitId));
        }
        
        openDatabase();
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState)
    {
        // Builds the views from the arrays loaded in onCreate. The field refreshes at the end
        // index those arrays with selectedIndex, which reloadData keeps within range.
        View v = inflater.inflate(
                R.layout.ma_five_window_layout, container, false);

        description0 = (TextView) v.findViewById(R.id.viewText0Description);
        description1 = (TextView) v.findViewById(R.id.viewText1Description);
        description2 = (TextView) v.findViewById(R.id.viewText2Description);
        description3 = (TextView) v.findViewById(R.id.viewText3Description);
        description4 = (TextView) v.findViewById(R.id.viewText4Description);

        currentText0 = (EditText) v.findViewById(R.id.viewCurrentText0);
        currentText1 = (EditText) v.findViewById(R.id.viewCurrentText1);
        currentText2 = (EditText) v.findViewById(R.id.viewCurrentText2);
        currentText3 = (EditText) v.findViewById(R.id.viewCurrentText3);
        currentText4 = (EditText) v.findViewById(R.id.viewCurrentText4);

        Button mCustomizeText0 = (Button) v.findViewById(R.id.viewCustomizeText0);
        Button mCustomizeText1 = (Button) v.findViewById(R.id.viewCustomizeText1);
        Button mCustomizeText2 = (Button) v.findViewById(R.id.viewCustomizeText2);
        Button mCustomizeText3 = (Button) v.findViewById(R.id.viewCustomizeText3);
        Button mCustomizeText4 = (Button) v.findViewById(R.id.viewCustomizeText4);

        // The adapter wraps the current titles array; refreshAll builds a new adapter whenever
        // reloadData replaces that array.
        titleAdapter = new ArrayAdapter<>(activity, R.layout.ma_custom_spinner, titles);
        titleSpinner = (Spinner) v.findViewById(R.id.viewSpinner0);
        titleAdapter.setDropDownViewResource(R.layout.ma_custom_spinner_drop_down_item);
        titleSpinner.setAdapter(titleAdapter);
        titleSpinner.setSelection(selectedIndex, false);
        ArrowGradientDrawable spinnerDrawable = new ArrowGradientDrawable(activity);
        titleSpinner.setBackground(spinnerDrawable.buildDrawable(activity,
                ContextCompat.getColor(activity, R.color.msBorderLeftColor),
                ContextCompat.getColor(activity, R.color.msBorderRightColor)));
        titleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                selectedIndex = pos;
                // Caps the position at one below the row limit used by showNewTitleEditor. For
                // example, with a limit of 20 a pick at position 25 becomes 19, and the spinner is
                // set back to that position.
                if (selectedIndex >= (int) Math.exp(Double.valueOf(resources.getString(R.string.NUM_ITEMS_FACTOR)))) {
                    selectedIndex = (int) Math.exp(Double.valueOf(resources.getString(R.string.NUM_ITEMS_FACTOR))) - 1;
                }
                titleSpinner.setSelection(selectedIndex, false);
				// Repeated selection events for the position already shown skip the five field
				// refreshes.
				if (selectedIndex != lastIndex) {
					lastIndex = selectedIndex;
					refreshColumn1();
					refreshColumn2();
					refreshColumn3();
					refreshColumn4();
					refreshColumn5();
				}
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        description0.setText(label0);
        mCustomizeText0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editColumn1();
            }
        });
        // All five fields use the MAX_NXT_GOALS_LINES line count.
        currentText0.setLines(resources.getInteger(R.integer.MAX_NXT_GOALS_LINES));
        // Returning false leaves every key event unconsumed, so the field handles it as usual.
        currentText0.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                return false;
            }
        });
        // Records which field was touched before feeding the event to gestureDetector. Returning
        // false lets the field still process the touch normally.
        currentText0.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchedField = 1;
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
        description1.setText(label1);
        mCustomizeText1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editColumn2();
            }
        });
        currentText1.setLines(resources.getInteger(R.integer.MAX_NXT_GOALS_LINES));
        currentText1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                return false;
            }
        });
        currentText1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchedField = 2;
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
        description2.setText(label2);
        mCustomizeText2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editColumn3();
            }
        });
        currentText2.setLines(resources.getInteger(R.integer.MAX_NXT_GOALS_LINES));
        currentText2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                return false;
            }
        });
        currentText2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchedField = 3;
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
        description3.setText(label3);
        mCustomizeText3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editColumn4();
            }
        });
        currentText3.setLines(resources.getInteger(R.integer.MAX_NXT_GOALS_LINES));
        currentText3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                return false;
            }
        });
        currentText3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchedField = 4;
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
        description4.setText(label4);
        mCustomizeText4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editColumn5();
            }
        });
        currentText4.setLines(resources.getInteger(R.integer.MAX_NXT_GOALS_LINES));
        currentText4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                return false;
            }
        });
        currentText4.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchedField = 5;
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
        // The new-record button opens the same title editor as the add menu item.
        ImageButton newTitleButton = (ImageButton)v.findViewById(R.id.viewNewRecord);
        newTitleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showNewTitleEditor();
            }
        });

        // Fills the five fields for the restored position once the views exist.
        refreshColumn1();
        refreshColumn2();
        refreshColumn3();
        refreshColumn4();
        refreshColumn5();

        return v;
    }
    @Override
    public void onDestroy() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // When an ad helper exists and the current time is past the stored launch_ad_time, loads
        // another ad with the saved unit id.
        if (adManager != null && prefs.contains("launch_ad_time")) {
            if (System.currentTimeMillis() > prefs.getLong("launch_ad_time", 0)) {
                adManager.adUnitId = adManager.loadAd(activity, adManager.adUnitId);
            }
        }
        // Closes the database that openDatabase opened in onCreate.
        database.close();
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Each item handled here returns true; any other item goes to the superclass.
        if (menuItem.getItemId() == R.id.menu_hints_fragment) {
            FragmentManager fm = getFragmentManager();
            HintsDialogFragment hintsDialog = HintsDialogFragment.newInstance(hints);
            hintsDialog.show(fm, "fragment_ma_five_window");
            return true;
        }
        if (menuItem.getItemId() == R.id.menu_add) {
            showNewTitleEditor();
            return true;
        }
        if (menuItem.getItemId() == R.id.menu_delete) {
            deleteItem();
            return true;
        }
        if (menuItem.getItemId() == R.id.menu_email) {
            sendEmail();
            return true;
        }
        if (menuItem.getItemId() == R.id.menu_edit_title) {
            editTitle();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items added earlier before inflating event_menu, so the menu shows only this
        // fragment's items.
        menu.clear();
        inflater.inflate(R.menu.event_menu, menu);
    }
    @Override
    public void onResume() {
        super.onResume();
        // The title is the gentitle string, a space and the item id. refreshAll then rebuilds the
        // spinner and fields from the current arrays.
        activity.setTitle(resources.getString(R.string.gentitle) + " " + itemId);
        refreshAll();
    }
    @Override
    public void onPause() {
		android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        // Saves the position under spinnerKey for onCreate to restore; apply writes the change in
        // the background.
        editor.putInt(spinnerKey, selectedIndex);
        editor.apply();
        super.onPause();
    }
}
