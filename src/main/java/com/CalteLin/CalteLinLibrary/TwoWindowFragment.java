/*
 * Shows one row of a database table at a time: a spinner lists the titles, and two text areas show
 * the first and second column value for the selected title, preferring the custom value over the
 * default. onCreate reads the table name, column names, labels, guidance and hints from the
 * fragment arguments, restores the spinner row from shared preferences, and opens the database,
 * which fills five arrays that are all indexed by selectedIndex. Edit buttons or a double tap pass
 * a bundle to the host activity through OnSetEditorListener, and onActivityResult writes a changed
 * custom value back to the table. onPause saves the spinner row, and the options menu offers
 * backup, restore, hints, email and a details link.
 */
package com.CalteLin.CalteLinLibrary;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class TwoWindowFragment extends Fragment {
    private final static boolean assertionsOff = true;

    /**
     * Custom values equal to this string count as missing, so the show methods fall back to the
     * default value.
     */
    private final String blank = "";
    private String hintsArray[];
    private String labels0;
    private String labels1;
    private String col1Guide0;
    private String col1Guide1;
    private String col1Guide2;
    private String col2Guide0;
    private String col2Guide1;
    private String col2Guide2;
    private String itemId;
    private String spinnerId;
    private String tableName;
    private String titleName;
    /**
     * These four hold column names: loadValues queries with them, and the save methods use the
     * custom ones as ContentValues keys.
     */
    private String col1Default = blank;
    private String col1Custom = blank;
    private String col2Default = blank;
    private String col2Custom = blank;
    /**
     * Filled by loadValues; the code reads all five with the same selectedIndex, so they must line
     * up row by row with titleArray.
     */
    private String titleArray[];
    private String col1DefaultArray[];
    private String col2DefaultArray[];
    private String col1CustomArray[];
    private String col2CustomArray[];
    /**
     * A value of 1 selects std_menu; any other value, including the default 0, selects std_menu_2.
     */
    private int numViews = 0;
    private int selectedIndex = 0;
    /**
     * The row last shown by the spinner callback, which lets a repeated selection of the same row
     * skip the refresh.
     */
    private int lastIndex = 0;
    /**
     * 1 for the first text area and 2 for the second, set on touch and read on double tap; it
     * starts at 0, so a double tap before any touch does nothing.
     */
    private int touchedField;

    private Spinner spinner;
    private AppDatabaseHelper dbHelper;
    private AdHelper adHelper;
    private Activity activity;
    private Resources resources;
    private EditText maniText, mitiText;

    private GestureDetector gestureDetector;
    /**
     * The host activity, set in bindListener during attach; editManiValue and editMitiValue hand
     * it their bundles, so it must be set before either runs.
     */
    EditTextFragment.OnSetEditorListener listener;

    // A double tap opens the editor for the field that was last touched.
    private class DoubleTapListener extends SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            switch (touchedField) {
                case 1:
                    editManiValue();
                    break;
                case 2:
                    editMitiValue();
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From API 23 on, the platform calls onAttach(Context), whose super call reaches this
        // overload as well; the version check keeps the listener from being bound twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            bindListener(activity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            bindListener((Activity) context);
        }
    }

    /**
     * The host must implement EditTextFragment.OnSetEditorListener; otherwise attach fails with a
     * ClassCastException that names the activity.
     */
    private void bindListener(Activity a) {
        try {
            listener = (EditTextFragment.OnSetEditorListener) a;
        } catch (ClassCastException e) {
            throw new ClassCastException(a.toString() + " must implement OnLaunchEditorListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        resources = getResources();

        // With no arguments the four column names stay blank, numViews stays 0 and the other
        // strings stay null; a key that is missing from the bundle also yields null.
        Bundle args = getArguments();
        if (args != null) {
            itemId = args.getString("itemid");
            spinnerId = args.getString("spinnerid");
            tableName = args.getString("tablename");
            titleName = args.getString("titlename");
            col1Default = args.getString("col1default");
            col1Custom = args.getString("col1custom");
            col1Guide0 = args.getString("col1guide0");
            col1Guide1 = args.getString("col1guide1");
            col1Guide2 = args.getString("col1guide2");
            col2Default = args.getString("col2default");
            col2Custom = args.getString("col2custom");
            col2Guide0 = args.getString("col2guide0");
            col2Guide1 = args.getString("col2guide1");
            col2Guide2 = args.getString("col2guide2");
            labels0 = args.getString("labels0");
            labels1 = args.getString("labels1");
            hintsArray = args.getStringArray("hintsarray");
            numViews = args.getInt("numViews", 0);
        }

        gestureDetector = new GestureDetector(activity, new DoubleTapListener());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Restores the row that onPause stored under the spinnerId key, or 0 when none was stored;
        // loadValues later resets it to 0 if it is out of range.
        selectedIndex = prefs.getInt(spinnerId, 0);
        lastIndex = selectedIndex;

        // The ad helper is created only when a launch_ad_time preference exists and no helper is
        // held yet, and it keeps whatever loadAd returns as its unit id.
        if (prefs.contains("launch_ad_time") && adHelper == null) {
            adHelper = new AdHelper(activity);
            adHelper.adUnitId = adHelper.loadAd(activity, getString(R.string.adUnitId));
        }

        // Must follow the argument and preference reads, because loadValues queries with the
        // column names and checks selectedIndex against the titles; onCreateView then needs
        // titleArray to be filled.
        openDatabase();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ma_two_window_fxd_layout, container, false);

        spinner = (Spinner) v.findViewById(R.id.myExpsSpinner0);
        TextView maniLabel = (TextView) v.findViewById(R.id.myExpsManiLbl);
        Button editManiBtn = (Button) v.findViewById(R.id.myExpsCustManiBtn);
        maniText = (EditText) v.findViewById(R.id.myExpsManiText);
        TextView mitiLabel = (TextView) v.findViewById(R.id.myExpsMitiLbl);
        Button editMitiBtn = (Button) v.findViewById(R.id.myExpsCustMitiBtn);
        mitiText = (EditText) v.findViewById(R.id.myExpsMitiText);

        // titleArray was filled in onCreate, so the spinner lists the table's titles in query
        // order.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.ma_custom_spinner, titleArray);
        adapter.setDropDownViewResource(R.layout.ma_custom_spinner_drop_down_item);
        spinner.setAdapter(adapter);

        // Setting the row before the listener is attached means the first selection callback
        // reports the same row as lastIndex and does not redraw the values.
        spinner.setSelection(selectedIndex);
        ArrowGradientDrawable bkg = new ArrowGradientDrawable(activity);
        // The spinner background is an ArrowGradientDrawable built from the left and right border
        // colors.
        spinner.setBackground(bkg.buildDrawable(activity, ContextCompat.getColor(activity, R.color.msBorderLeftColor), ContextCompat.getColor(activity, R.color.msBorderRightColor)));


        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The text areas refresh only when the row changes; for example, if row 2 was
                // restored and the user picks 2 again nothing changes, but picking 4 sets
                // lastIndex to 4 and reloads both areas.
                selectedIndex = pos;
                spinner.setSelection(pos);
                if (selectedIndex != lastIndex) {
                    lastIndex = pos;
                    showManiValue();
                    showMitiValue();
                }
            }
        });

        editManiBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TwoWindowFragment.this.editManiValue();
            }
        });
        // The first area takes its height from MAX_MANI_LINES, the same count that editManiValue
        // passes to the editor.
        maniText.setLines(resources.getInteger(R.integer.MAX_MANI_LINES));
        maniText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
        // Records field 1 before the detector sees the event, so a double tap here edits the first
        // column; returning false keeps the EditText's own touch handling.
        maniText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                touchedField = 1;
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        editMitiBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TwoWindowFragment.this.editMitiValue();
            }
        });
        mitiText.setLines(resources.getInteger(R.integer.MAX_MITI_LINES));
        mitiText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
        // Same pattern as the first area, but records field 2 so a double tap edits the second
        // column.
        mitiText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                touchedField = 2;
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // Labels come straight from the arguments and also head the two blocks of the email body.
        maniLabel.setText(labels0);
        mitiLabel.setText(labels1);
        showManiValue();
        showMitiValue();

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        // numViews chooses between the two menu resources; clearing first keeps only this
        // fragment's items.
        inflater.inflate(numViews == 1 ? R.menu.std_menu : R.menu.std_menu_2, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A separate helper, distinct from the field, is built on the name and version stored in
        // preferences for backup and restore; an IOException from either makes the method return
        // false.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String dbName = prefs.getString("db_name", "");
        int dbVersion = prefs.getInt("db_version", 0);
        AppDatabaseHelper dbHelper = new AppDatabaseHelper(activity, dbName, dbVersion);
        try {
            if (item.getItemId() == R.id.menu_backup) {
                dbHelper.exportDbToSdCard(activity);
            } else if (item.getItemId() == R.id.menu_restore) {
                dbHelper.importDbFromSdCard(activity);
            } else if (item.getItemId() == R.id.menu_hints_fragment) {
                FragmentManager fm = getFragmentManager();
                HintsDialogFragment hintsFragment = HintsDialogFragment.newInstance(hintsArray);
                hintsFragment.show(fm, "fragment_ma_two_window_fxd");
            } else if (item.getItemId() == R.id.menu_email) {
                sendEmail();
            } else if (item.getItemId() == R.id.menu_details) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                // Opens the msdetails resource string as a URI with ACTION_VIEW.
                myIntent.setData(Uri.parse(resources.getString(R.string.msdetails)));
                startActivity(myIntent);
            } else {
                return super.onOptionsItemSelected(item);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is gentitle plus the item id, and both values are redrawn each time the
        // fragment becomes visible again.
        activity.setTitle(resources.getString(R.string.gentitle) + " " + itemId);
        showManiValue();
        showMitiValue();
    }

    @Override
    public void onPause() {
        // Saves the spinner row under spinnerId so the next onCreate restores it; apply writes it
        // in the background.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Editor editor = prefs.edit();
        editor.putInt(spinnerId, selectedIndex);
        editor.apply();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Calls loadAd only when a helper exists and the stored launch time has passed; the cast
        // selects the Context overload, and the current unit id is passed back in.
        if (adHelper != null && prefs.contains("launch_ad_time") && System.currentTimeMillis() > prefs.getLong("launch_ad_time", 0L)) {
            adHelper.adUnitId = adHelper.loadAd((Context) activity, adHelper.adUnitId);
        }
        // Closes the helper that openDatabase created in onCreate.
        dbHelper.close();
        super.onDestroy();
    }

    /**
     * The file is prepared first and then opened read-only; a failure in either step throws an
     * Error carrying a message from the resources.
     */
    void openDatabase() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String dbName = prefs.getString("db_name", "");
        int dbVersion = prefs.getInt("db_version", 0);
        dbHelper = new AppDatabaseHelper(activity, dbName, dbVersion);
        try {
            dbHelper.prepareDatabase(activity);
        } catch (IOException ioe) {
            throw new Error(resources.getString(R.string.msg_cantcreatedb));
        }
        try {
            dbHelper.openReadOnly();
        } catch (SQLException sqle) {
            throw new Error(resources.getString(R.string.msg_cantopendbw));
        }
        loadValues();
    }

    /**
     * Runs one queryIds per column, reusing a single-element values array to name the column each
     * time.
     */
    void loadValues() {
        String values[] = new String[1];
        values[0] = titleName;
        titleArray = dbHelper.queryIds(tableName, values);
        values[0] = col1Default;
        col1DefaultArray = dbHelper.queryIds(tableName, values);
        values[0] = col2Default;
        col2DefaultArray = dbHelper.queryIds(tableName, values);
        values[0] = col1Custom;
        col1CustomArray = dbHelper.queryIds(tableName, values);
        values[0] = col2Custom;
        col2CustomArray = dbHelper.queryIds(tableName, values);

        // Clamps a stale saved row; for example, a saved index of 5 with 3 titles becomes 0.
        if (selectedIndex >= titleArray.length)
            selectedIndex = 0;
    }

    /**
     * Shows the custom value unless it is blank or null, in which case it shows the default;
     * equals on a null argument returns false, so the non-short-circuit | is harmless here.
     */
    void showManiValue() {
        String s = blank.equals(col1CustomArray[selectedIndex]) | (col1CustomArray[selectedIndex] == null) ?
                col1DefaultArray[selectedIndex] : col1CustomArray[selectedIndex];
        maniText.setText(s);
    }

    void showMitiValue() {
        String s = blank.equals(col2CustomArray[selectedIndex]) | (col2CustomArray[selectedIndex] == null) ?
                col2DefaultArray[selectedIndex] : col2CustomArray[selectedIndex];
        mitiText.setText(s);
    }

    /**
     * Builds the editor request for the current row: its custom text, both full arrays, the index,
     * a guidance sentence joining the three guide parts with the title and MAX_MANI_LENGTH, the
     * input limit and the line count; requestcode 1 routes the result back to the first column.
     */
    void editManiValue() {
        Bundle editBundle = new Bundle();
        editBundle.putString("edittext", col1CustomArray[selectedIndex]);
        editBundle.putStringArray("editdefarray", col1DefaultArray);
        editBundle.putStringArray("editcustarray", col1CustomArray);
        editBundle.putInt("editindex", selectedIndex);
        editBundle.putInt("exmplindex", selectedIndex);
        editBundle.putString("editguidance", col1Guide0 + " " + titleArray[selectedIndex] + " " +
                col1Guide1 + " " + String.valueOf(resources.getInteger(R.integer.MAX_MANI_LENGTH)) + " " + col1Guide2);
        editBundle.putInt("inputlimit", resources.getInteger(R.integer.MAX_MANI_LENGTH));
        editBundle.putInt("editviewlines", resources.getInteger(R.integer.MAX_MANI_LINES));
        editBundle.putInt("requestcode", 1);
        listener.onEditorState(editBundle);
    }

    /**
     * Same request as editManiValue but for the second column, with the MITI limits and
     * requestcode 2.
     */
    void editMitiValue() {
        Bundle editBundle = new Bundle();
        editBundle.putString("edittext", col2CustomArray[selectedIndex]);
        editBundle.putStringArray("editdefarray", col2DefaultArray);
        editBundle.putStringArray("editcustarray", col2CustomArray);
        editBundle.putInt("editindex", selectedIndex);
        editBundle.putInt("exmplindex", selectedIndex);
        editBundle.putString("editguidance", col2Guide0 + " " + titleArray[selectedIndex] + " " +
                col2Guide1 + " " + String.valueOf(resources.getInteger(R.integer.MAX_MITI_LENGTH)) + " " + col2Guide2);
        editBundle.putInt("inputlimit", resources.getInteger(R.integer.MAX_MITI_LENGTH));
        editBundle.putInt("editviewlines", resources.getInteger(R.integer.MAX_MITI_LINES));
        editBundle.putInt("requestcode", 2);
        listener.onEditorState(editBundle);
    }

    /**
     * Request codes 1 and 2 match those placed in the editor bundles, and results other than
     * RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle resultBundle = data.getExtras();
                    String editedValues[] = resultBundle.getStringArray("returncustarray");
                    if (!assertionsOff && editedValues == null)
                        throw new AssertionError();

                    // A null or unchanged value for the current row only redraws the area and
                    // skips the database write.
                    if (editedValues[selectedIndex] == null || editedValues[selectedIndex].equals(col1CustomArray[selectedIndex]))
                    {
                        showManiValue();
                        break;
                    }
                    // The whole returned array replaces the stored one, but only the current row
                    // is written to the table.
                    col1CustomArray = editedValues;
                    saveManiValue();
                    showManiValue();
                }
                break;

            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle resultBundle = data.getExtras();
                    String editedValues[] = resultBundle.getStringArray("returncustarray");
                    if (!assertionsOff && editedValues == null)
                        throw new AssertionError();

                    if (editedValues[selectedIndex] == null || editedValues[selectedIndex].equals(col2CustomArray[selectedIndex]))
                    {
                        showMitiValue();
                        break;
                    }
                    col2CustomArray = editedValues;
                    saveMitiValue();
                    showMitiValue();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Updates the first custom column in rows whose title equals the selected title; the toast is
     * shown before the update runs.
     */
    void saveManiValue() {
        Toast.makeText(activity, resources.getString(R.string.save2db), Toast.LENGTH_SHORT).show();
        ContentValues cv = new ContentValues();
        String selectionArgs[] = new String[1];
        selectionArgs[0] = titleArray[selectedIndex];
        cv.put(col1Custom, col1CustomArray[selectedIndex]);
        dbHelper.updateRows(tableName, cv, "title=?", selectionArgs);
    }

    /**
     * Same update as saveManiValue, but on the second custom column.
     */
    void saveMitiValue() {
        Toast.makeText(activity, resources.getString(R.string.save2db), Toast.LENGTH_SHORT).show();
        ContentValues cv = new ContentValues();
        String selectionArgs[] = new String[1];
        selectionArgs[0] = titleArray[selectedIndex];
        cv.put(col2Custom, col2CustomArray[selectedIndex]);
        dbHelper.updateRows(tableName, cv, "title=?", selectionArgs);
    }

    /**
     * The subject is the item id, a separator resource and the selected title; the body puts each
     * label above the text currently on screen, with a blank line between the two blocks.
     */
    public void sendEmail() {
        if (hasEmailApp(activity)) {
            String subject = itemId + resources.getString(R.string.msg_separator0) +
                    titleArray[selectedIndex];
            String body = labels0 + System.getProperty("line.separator") +
                    maniText.getText() + System.getProperty("line.separator") +
                    System.getProperty("line.separator") +
                    labels1 + System.getProperty("line.separator") +
                    mitiText.getText();

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(Intent.createChooser(emailIntent, resources.getString(R.string.msg_emailfromphone)));
        } else {
            Toast.makeText(activity, resources.getString(R.string.msg_noemail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true when at least one activity accepts an ACTION_SEND of type message/rfc822, which
     * sendEmail needs before it starts the chooser.
     */
    private static boolean hasEmailApp(Context context) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        PackageManager pm = context.getPackageManager();
        if (!assertionsOff && pm == null) throw new AssertionError();
        return pm.queryIntentActivities(emailIntent, 0).size() != 0;
    }
}
