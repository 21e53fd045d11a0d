/*
 * Shows and edits one row at a time from a database table of goals, chosen through a spinner; each
 * row has a title, image URI, start and end dates, a description and five milestone names.
 * onCreate reads the table and column names from the arguments, restores currentIndex and opens
 * the database, and reloadData loads every column into parallel arrays that currentIndex
 * addresses. onCreateView and refreshViews copy the current row into the widgets. Edits go out
 * through the host activity's listeners, a date picker or an image picker, and come back through
 * onActivityResult or onDateSet, which write one column and refresh the affected view. Rows at or
 * below OVERVIEW_ID can be viewed but not retitled, deleted, dated, described or given images.
 */
package com.CalteLin.CalteLinLibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

public class LongTermGoalsImageFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    /**
     * The table name and every column name below come from the fragment arguments in onCreate, and
     * every query and update in this class is built from them.
     */
    private String tableName;
    private final String blank = "";
    /**
     * Description of the current row as last shown by refreshEditText; onActivityResult compares
     * the edited text with it and skips the database write when nothing changed.
     */
    private String savedCol1Value = "";

    private String spinnerId;
    /**
     * Title typed in the add-record editor; onActivityResult case 2 sets it and insertRecord reads
     * it.
     */
    private String pendingTitle = "";
    /**
     * Milestone position, 0 to 4, that onResume opens when the activity was launched with
     * launchlongtermgoals; readLaunchExtras sets it.
     */
    private int pendingMilestone;
    /**
     * Used in the activity title, the email subject and the guidance text of the title editor.
     */
    private String itemId;
    private String titleColumn;
    private String imageColumn;
    private String startColumn;
    private String endColumn;
    private String ms1Column;
    private String ms2Column;
    private String ms3Column;
    private String ms4Column;
    private String ms5Column;
    /**
     * Column holding each row's description; saveCol1Value writes it and insertRecord sets it
     * empty for new rows.
     */
    private String col1Column = "";
    private String label0;
    private String label1;
    private String label2;
    private String col1Guide0;
    private String col1Guide1;
    private String col1Guide2;
    /**
     * Passed unchanged to HintsDialogFragment when the hints menu item is chosen.
     */
    private String[] hintsArray;

    /**
     * Position of the shown row in every parallel array. onCreate restores it from preferences,
     * and it changes with the spinner, inserts, deletes and launch extras. onPause saves it again.
     */
    private int currentIndex = 0;
    /**
     * Last position the spinner listener refreshed for, so that selecting the row already shown
     * does not reload the views.
     */
    private int previousIndex = 0;

    // Screen dimensions
    private int screenWidth;
    /**
     * Only the height is read, by loadImage, to cap the image at 30% of the screen.
     */
    private int screenHeight;

    // Identify which item is being edited
    private final int modeNone = 0;
    private final int modeText = 1;
    private final int modeSpare2 = 2;
    private final int modeSpare3 = 3;
    /**
     * The touch sources for the image, start date field and end date field; DoubleTapHandler
     * switches on them.
     */
    private final int modeImage = 4;
    private final int modeStartDate = 5;
    private final int modeEndDate = 6;

    /**
     * Values stored in pendingDateField: dateFieldStart means start date, dateFieldEnd means end
     * date. -1 means no picker is pending.
     */
    private final int dateFieldStart = 0;
    private final int dateFieldEnd = 1;

    private Resources resources;
    /**
     * Opened in openDatabase from onCreate and closed in onDestroy; every read and write in the
     * class goes through it.
     */
    private AppDatabaseHelper dbHelper;
    /**
     * Created in onCreate only when the launch_ad_time preference exists, so onDestroy checks it
     * for null before use.
     */
    private AdHelper adLoader;

    private Activity activity;

    /**
     * Set by readLaunchExtras; when true, onResume opens the milestone editor at pendingMilestone
     * straight away.
     */
    private boolean launchFromGoals;

    /**
     * Parallel arrays, one entry per table row, all replaced together by reloadData. Every read
     * indexes them with currentIndex, so each must have as many entries as titles.
     */
    private int[] recordIds;
    private String[] titles;
    private String[] imageUris;
    private String[] startDates;
    private String[] endDates;
    private String[] ms1Values;
    private String[] ms2Values;
    private String[] ms3Values;
    private String[] ms4Values;
    private String[] ms5Values;
    private String[] col1Values;

    /**
     * Wraps the titles array that was current when it was built; refreshViews builds a new one
     * because reloadData replaces titles with a new array.
     */
    private ArrayAdapter<String> spinnerAdapter;

    // Widgets
    private ImageView imageView;
    private TextView startDateLabel;
    private EditText startDateField;
    private TextView endDateLabel;
    private EditText endDateField;
    private TextView itemDescriptionView;
    private EditText currentText;

    private TextView ms1NameView;
    private TextView ms2NameView;
    private TextView ms3NameView;
    private TextView ms4NameView;
    private TextView ms5NameView;

    private Spinner spinner;
    private GestureDetector gestureDetector;

    /**
     * Both are the host activity, cast in bindListeners; description and title edits go to
     * editorListener, milestone edits to milestoneListener.
     */
    EditTextFragment.OnSetEditorListener editorListener;
    LongTermGoalsFragment.EditorCallback milestoneListener;

    // Remember which view was touched
    private int touchSource;

    // Associates the date picker with the field being edited
    private int pendingDateField = -1;

    /**
     * Set true just before the milestone editor is opened in launchMilestone, and cleared again in
     * onResume.
     */
    public Boolean pendingRefresh = false;

    /**
     * Refuses once the row count reaches the item limit. Otherwise it asks the host to open the
     * text editor with an empty title and request code 2. The limit is e raised to the number in
     * NUM_ITEMS_FACTOR_5, truncated to int; for example, a stored 2.0 would give exp(2.0) = 7.389,
     * so 7.
     */
    public void addRecord() {
        int maxItems = ((int) Math.exp(Double.valueOf(resources.getString(R.string.NUM_ITEMS_FACTOR_5))));
        if (titles.length >= maxItems) {
            showMessage(resources.getString(R.string.oopsnotice4));
            return;
        }
        // Build edit guidance text including item name
        String newName = "";
        // One-element arrays, because onActivityResult case 2 reads the new title from element 0
        // of the returned array.
        String[] defaultValues = { "" };
        Bundle bundle = new Bundle();
        bundle.putString("edittext", newName);
        bundle.putStringArray("editdefarray", defaultValues);
        bundle.putStringArray("editcustarray", defaultValues);
        bundle.putInt("editindex", 0);
        bundle.putInt("exmplindex", -1);
        // The guidance text names the item type and the MAX_TITLE_LENGTH limit, which is also
        // passed as the input limit.
        bundle.putString("editguidance", resources.getString(R.string.genmsgs0) + " " + itemId + " " + resources.getString(R.string.genmsgs1) + " " + String.valueOf(resources.getInteger(R.integer.MAX_TITLE_LENGTH)) + " " + resources.getString(R.string.genmsgs2));
        bundle.putInt("inputlimit", resources.getInteger(R.integer.MAX_TITLE_LENGTH));
        bundle.putInt("editviewlines", resources.getInteger(R.integer.MAX_TITLE_LINES));
        bundle.putInt("requestcode", 2);
        editorListener.onEditorState(bundle);
    }

    /**
     * Sends the whole titles array and currentIndex with request code 3, so the returned array
     * holds the new title at currentIndex. Rows at or below OVERVIEW_ID are refused with a notice
     * first.
     */
    public void editTitle() {
        if (currentIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
            showMessage(resources.getString(R.string.oopsnotice2));
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("edittext", titles[currentIndex]);
        bundle.putStringArray("editdefarray", titles);
        bundle.putStringArray("editcustarray", titles);
        bundle.putInt("editindex", currentIndex);
        bundle.putInt("exmplindex", -1);
        bundle.putString("editguidance", resources.getString(R.string.genmsgs0) + " " + itemId + " " + resources.getString(R.string.genmsgs1) + " " + String.valueOf(resources.getInteger(R.integer.MAX_TITLE_LENGTH)) + " " + resources.getString(R.string.genmsgs2));
        bundle.putInt("inputlimit", resources.getInteger(R.integer.MAX_TITLE_LENGTH));
        bundle.putInt("editviewlines", 1);
        bundle.putInt("requestcode", 3);
        editorListener.onEditorState(bundle);
    }

    /**
     * Matches the row by _id, not by title, because the title is the value being changed. The
     * other save methods match on title, which depends on the duplicate checks in onActivityResult
     * keeping titles unique. reloadData then re-reads every array from the database.
     */
    public void saveTitle() {
        ContentValues values = new ContentValues();
        values.clear();
        values.put("title", titles[currentIndex]);
        String[] arg = {Integer.toString(recordIds[currentIndex])};
        dbHelper.updateRows(tableName, values, "_id=?", arg);
        reloadData();
    }

    /**
     * Empties the stored URI and lets saveImageUri write it and redraw, which shows the
     * placeholder. Rows at or below OVERVIEW_ID are refused before anything changes.
     */
    public void clearImage() {
        if (currentIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
            showMessage(resources.getString(R.string.oopsnotice2));
            return;
        }
        imageUris[currentIndex] = "";
        saveImageUri();
    }

    public void sendEmail() {
        // The subject is itemId, a separator and the current title. The body is the on-screen text
        // of each label and field, one per line, so it reflects what is displayed rather than the
        // arrays. If no app can send email, only a short toast is shown.
        if (canSendEmail(activity)) {
            String subject = itemId + resources.getString(R.string.msg_separator0) + titles[currentIndex];
            // The label and field pairing follows onCreateView, where startDateLabel sits beside
            // startDateField and endDateLabel beside endDateField.
            String body = startDateLabel.getText() + " " +  startDateField.getText() +
                    System.getProperty("line.separator") +
                    endDateLabel.getText() + " " +  endDateField.getText() +
                    System.getProperty("line.separator") +
                    itemDescriptionView.getText() +
                    System.getProperty("line.separator") +
                    currentText.getText() +
                    System.getProperty("line.separator") +
                    ms1NameView.getText() +
                    System.getProperty("line.separator") +
                    ms2NameView.getText() +
                    System.getProperty("line.separator") +
                    ms3NameView.getText() +
                    System.getProperty("line.separator") +
                    ms4NameView.getText() +
                    System.getProperty("line.separator") +
                    ms5NameView.getText();

            // The message/rfc822 type matches the query in canSendEmail, so the chooser offers the
            // same apps that check found.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);

            startActivity(Intent.createChooser(emailIntent, resources.getString(R.string.msg_emailfromphone)));
        } else {
            Toast.makeText(activity, resources.getString(R.string.msg_noemail), Toast.LENGTH_SHORT).show();
        }
    }

    @Override

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request codes: 1 is a description edit from launchEditText, 2 a new title from
        // addRecord, 3 a renamed title from editTitle, and 4 an image from pickImage. Any result
        // other than RESULT_OK leaves arrays and database unchanged.
        switch(requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // Check that text actually changed before saving
                    col1Values = intent.getExtras().getStringArray("returncustarray");
                    if (savedCol1Value.equals(col1Values[currentIndex])) {
                        return;
                    }
                    saveCol1Value();
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // Check for a blank title (OK was hit rather than Cancel)
                    String[] editedTitles = intent.getExtras().getStringArray("returncustarray");
                    // Title is first element of array
                    pendingTitle = editedTitles[0];
                    if ("".equals(pendingTitle)) {
                        return;
                    }
                    // Check for duplicate title and disallow - check is case-sensitive
                    for (int ii = 0; ii < titles.length; ii++) {
                        if (pendingTitle.equals(titles[ii])) {
                            showMessage(resources.getString(R.string.duptitle));
                            return;
                        }
                        if (ii == titles.length - 1) {
                            insertRecord();
                            break;
                        }
                    }
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    // Check for blank title (OK was hit rather than Cancel)
                    String[] editedTitles = intent.getExtras().getStringArray("returncustarray");
                    assert editedTitles != null;
                    if ("".equals(editedTitles[currentIndex])) {
                        return;
                    }
                    // Check that text actually changed before saving
                    if (editedTitles[currentIndex].equals(titles[currentIndex])) {
                        return;
                    }
                    // Check for duplicate title and disallow - check is case-sensitive
                    for (int ii = 0; ii < titles.length; ii++) {
                        if (editedTitles[currentIndex].equals(titles[ii])) {
                            showMessage(resources.getString(R.string.duptitle));
                            return;
                        }
                        // Skip the record being renamed
                        if (ii + 1 == currentIndex) {
                            ii = currentIndex;
                        }
                        if (ii + 1 == titles.length) {
                            titles[currentIndex] = editedTitles[currentIndex];
                            saveTitle();
                            break;
                        }
                    }
                }
                break;
            case 4:
                if (resultCode == Activity.RESULT_OK) {
                    // The stored value is the URI's string form, so picking the image already
                    // stored returns here without a write or a toast.
                    final Uri currentImageUri = intent.getData();
                    if (currentImageUri.toString().equals(imageUris[currentIndex])) {
                        return;
                    }
                    imageUris[currentIndex] = currentImageUri.toString();
                    // Persist URI permission across reboots on API 19 onwards
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        int takeFlags = intent.getFlags();
                        // Only the read and write grant bits may be passed to
                        // takePersistableUriPermission, so every other bit of the result's flags
                        // is masked off.
                        takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        activity.getContentResolver().takePersistableUriPermission(currentImageUri, takeFlags);
                    }
                    saveImageUri();
                }
                break;
        }
    }

    /**
     * On API 23 and later, the Context overload does the binding, so this overload binds only on
     * older releases, where it is the one the framework calls.
     */
    @Override

    // On API 23 onAttach(Context) is called, not onAttach(Activity)
    public void onAttach(Activity launchingActivity) {
        super.onAttach(launchingActivity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            bindListeners(launchingActivity);
        }
    }

    /**
     * Binds only when the context is an Activity; any other context leaves both listeners null.
     */
    @Override

    // onAttach(Activity) is deprecated on API 23
    public void onAttach(Context launchingContext) {
        super.onAttach(launchingContext);
        if (launchingContext instanceof Activity){
            bindListeners((Activity) launchingContext);
        }
    }

    /**
     * Must run before onCreateView. It reads the table and column names, restores currentIndex and
     * opens the database, and openDatabase's reloadData fills the arrays that onCreateView's
     * adapter and refresh calls index.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        // Unpack the options received from the host activity
        Bundle args = getArguments();
        if (args != null) {
            itemId = args.getString("itemid");
            spinnerId = args.getString("spinnerid");
            tableName = args.getString("tablename");
            titleColumn = args.getString("titlename");
            imageColumn = args.getString("imagename");
            startColumn = args.getString("startname");
            endColumn = args.getString("endname");
            ms1Column = args.getString("ms1name");
            ms2Column = args.getString("ms2name");
            ms3Column = args.getString("ms3name");
            ms4Column = args.getString("ms4name");
            ms5Column = args.getString("ms5name");

            // Description column, its guidance and the field labels
            col1Column = args.getString("col1name");
            col1Guide0 = args.getString("col1guide0");
            col1Guide1 = args.getString("col1guide1");
            col1Guide2 = args.getString("col1guide2");
            label0 = args.getString("labels0");
            label1 = args.getString("labels1");
            label2 = args.getString("labels2");

            hintsArray = args.getStringArray("hintsarray");

        }

        // Get all resources needed
        resources = getResources();

        // Saved spinner positions are kept in preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Initialize spinner positions
        currentIndex = prefs.getInt(spinnerId, 0);
        previousIndex = currentIndex;

        // Gesture detector, callbacks implemented by DoubleTapHandler
        gestureDetector = new GestureDetector(activity, new DoubleTapHandler());

        // An ad is prepared only when the launch_ad_time preference exists, and at most once per
        // fragment instance because of the null check.
        if (prefs.contains("launch_ad_time") && adLoader == null) {
            adLoader = new AdHelper(activity);
            adLoader.adUnitId = adLoader.loadAd(activity, getString(R.string.adUnitId));
        }

        // Open the database to read and write to it
        openDatabase();

        // This fragment has a menu
        setHasOptionsMenu(true);
    }

    /**
     * Clears any items already in the menu before inflating, so only image_menu's items show while
     * this fragment is active.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.image_menu, menu);
    }

    // Populate screen
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Looks up every widget, wires the spinner, touch and click listeners, then fills the
        // views from the row at currentIndex. The arrays must already have been loaded by
        // onCreate.
        View rootView = inflater.inflate(R.layout.ma_long_term_goals_img_layout, container, false);

        // Get display dimensions
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // Main Image
        imageView = (ImageView) rootView.findViewById(R.id.viewLTGImage1);

        startDateLabel = (TextView) rootView.findViewById(R.id.viewDateLbl1);
        endDateLabel = (TextView) rootView.findViewById(R.id.viewDateLbl2);

        startDateField = (EditText) rootView.findViewById(R.id.viewDate1);
        endDateField = (EditText) rootView.findViewById(R.id.viewDate2);

        itemDescriptionView = (TextView) rootView.findViewById(R.id.viewItemDescription);

        currentText = (EditText) rootView.findViewById(R.id.viewCurrentText0);

        Button editTextButton = (Button) rootView.findViewById(R.id.viewCustomize);

        // Data for spinner
        spinnerAdapter = new ArrayAdapter<>(activity, R.layout.ma_custom_spinner, titles);

        // Spinner
        spinner = (Spinner) rootView.findViewById(R.id.viewSpinner0);
        spinnerAdapter.setDropDownViewResource(R.layout.ma_custom_spinner_drop_down_item);
        spinner.setAdapter(spinnerAdapter);

        // Set spinner selection on starting up
        spinner.setSelection(currentIndex, false);

        ArrowGradientDrawable spinnerDrawable = new ArrowGradientDrawable(activity);
        spinner.setBackground(spinnerDrawable.buildDrawable(activity,
                ContextCompat.getColor(activity, R.color.msBorderLeftColor),
                ContextCompat.getColor(activity, R.color.msBorderRightColor)));

        // Listen for spinner drop-down changes
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Clamps the position to one below the same e-based item limit that addRecord
                // uses, and writes the clamped value back to the spinner. A change of row reloads
                // the image, both dates, the description and the milestones.
                currentIndex = position;
                // Keep the index below the maximum number of items
                if (currentIndex >= ((int) Math.exp(Double.valueOf(resources.getString(R.string.NUM_ITEMS_FACTOR_5))))) {
                    currentIndex = ((int) Math.exp(Double.valueOf(resources.getString(R.string.NUM_ITEMS_FACTOR_5)))) - 1;
                }
                spinner.setSelection(currentIndex, false);
                // Only refresh when the selection changed
                if (currentIndex != previousIndex) {
                    previousIndex = currentIndex;
                    // Refresh display of values if item changed
                    loadImage();
                    refreshStartDate();
                    refreshEndDate();
                    refreshEditText();
                    refreshMilestones();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // Image
        imageView.setOnTouchListener(new View.OnTouchListener() {
            // Each touch listener records which view was touched before passing the event to the
            // shared detector, so DoubleTapHandler can tell the views apart. Returning false lets
            // the view handle the touch as well.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchSource = modeImage;
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // Start date
        startDateLabel.setText(label1);
        startDateField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchSource = modeStartDate;
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // End date
        endDateLabel.setText(label2);
        endDateField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchSource = modeEndDate;
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // Main (top) editable item
        itemDescriptionView.setText(label0);
        editTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchEditText();
            }
        });

        // The visible line count comes from MAX_LTG_LINES; the editor opened by launchEditText
        // uses MAX_DESC_LINES instead.
        currentText.setLines(resources.getInteger(R.integer.MAX_LTG_LINES));
        currentText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Key events are not consumed here
                return false;
            }
        });

        // Main layout gesture detection
        currentText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchSource = modeText;
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // Milestone names
        ms1NameView = (TextView) rootView.findViewById(R.id.longTermGoalsMS1Name);

        ms2NameView = (TextView) rootView.findViewById(R.id.longTermGoalsMS2Name);

        ms3NameView = (TextView) rootView.findViewById(R.id.longTermGoalsMS3Name);

        ms4NameView = (TextView) rootView.findViewById(R.id.longTermGoalsMS4Name);

        ms5NameView = (TextView) rootView.findViewById(R.id.longTermGoalsMS5Name);

        // Set click listeners for each milestone part of the view
        LinearLayout item1Layout = (LinearLayout) rootView.findViewById(R.id.longTermGoalsItem1);
        // Each milestone row opens the milestone editor at its zero-based position, 0 through 4,
        // matching ms1 through ms5.
        item1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMilestone(0);
            }
        });

        LinearLayout item2Layout = (LinearLayout) rootView.findViewById(R.id.longTermGoalsItem2);
        item2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMilestone(1);
            }
        });

        LinearLayout item3Layout = (LinearLayout) rootView.findViewById(R.id.longTermGoalsItem3);
        item3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMilestone(2);
            }
        });

        LinearLayout item4Layout = (LinearLayout) rootView.findViewById(R.id.longTermGoalsItem4);
        item4Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMilestone(3);
            }
        });

        LinearLayout item5Layout = (LinearLayout) rootView.findViewById(R.id.longTermGoalsItem5);
        item5Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMilestone(4);
            }
        });

        // Apply borders
        TriangleGradientDrawable borderFactory = new TriangleGradientDrawable(activity);
        // Each milestone row gets its own drawable from the same factory and colour pair used for
        // the spinner.
        item1Layout.setBackground(borderFactory.buildDrawable(activity, ContextCompat.getColor(activity, R.color.msBorderLeftColor), ContextCompat.getColor(activity, R.color.msBorderRightColor)));
        item2Layout.setBackground(borderFactory.buildDrawable(activity, ContextCompat.getColor(activity, R.color.msBorderLeftColor), ContextCompat.getColor(activity, R.color.msBorderRightColor)));
        item3Layout.setBackground(borderFactory.buildDrawable(activity, ContextCompat.getColor(activity, R.color.msBorderLeftColor), ContextCompat.getColor(activity, R.color.msBorderRightColor)));
        item4Layout.setBackground(borderFactory.buildDrawable(activity, ContextCompat.getColor(activity, R.color.msBorderLeftColor), ContextCompat.getColor(activity, R.color.msBorderRightColor)));
        item5Layout.setBackground(borderFactory.buildDrawable(activity, ContextCompat.getColor(activity, R.color.msBorderLeftColor), ContextCompat.getColor(activity, R.color.msBorderRightColor)));

        // Button to launch edit title screen
        ImageButton newRecord = (ImageButton) rootView.findViewById(R.id.viewCreateNewRecord);
        // Set a listener for the button click
        newRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRecord();
            }
        });

        // Initial fill of the views from the row at currentIndex, in the same order refreshViews
        // uses, without rebuilding the adapter just created above.
        loadImage();
        refreshStartDate();
        refreshEndDate();
        refreshEditText();
        refreshMilestones();
        return rootView;
    }

    /**
     * DatePicker months are zero-based, so one is added before storing. The date is kept as
     * year/month/day with no zero padding; for example, monthOfYear 0 and day 5 end in /1/5.
     * showDatePicker splits on / and subtracts one to reverse this.
     */
    @Override

    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Convert date to correct format - a String
        String valDate = String.valueOf(year) + "/" + String.valueOf(monthOfYear + 1) + "/" + String.valueOf(dayOfMonth);
        // pendingDateField was set by showDatePicker. With -1 or any other value, nothing is
        // stored.
        switch (pendingDateField) {
            case dateFieldStart:
                startDates[currentIndex] = valDate;
                saveStartDate();
                break;
            case dateFieldEnd:
                endDates[currentIndex] = valDate;
                saveEndDate();
                break;
            default:
                break;
        }

        // Clear pending field
        pendingDateField = -1;

    }

    /**
     * Calls loadAd again once the current time is past the stored launch_ad_time, then closes the
     * database opened in onCreate.
     */
    @Override
    public void onDestroy() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        if (adLoader != null && prefs.contains("launch_ad_time") && System.currentTimeMillis() > prefs.getLong("launch_ad_time", 0L)) {
            // Loaded ad should be shown
            adLoader.adUnitId = adLoader.loadAd((Context) activity, adLoader.adUnitId);
        }
        dbHelper.close();
        super.onDestroy();
    }

    /**
     * Each handled item returns true; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_hints_fragment) {
            FragmentManager fm = getFragmentManager();
            HintsDialogFragment hintsDialog = HintsDialogFragment.newInstance(hintsArray);
            hintsDialog.show(fm, "fragment_ma_one_window");
            return true;
        }

        if (item.getItemId() == R.id.menu_edit_title) {
            editTitle();
            return true;
        }

        if (item.getItemId() == R.id.menu_add) {
            addRecord();
            return true;
        }

        if (item.getItemId() == R.id.menu_delete) {
            deleteRecord();
            return true;
        }

        if (item.getItemId() == R.id.menu_clear_image) {
            clearImage();
            return true;
        }

        if (item.getItemId() == R.id.menu_email) {
            sendEmail();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves currentIndex under the spinnerId key that onCreate reads back when the fragment is
     * created again.
     */
    @Override
    public void onPause() {
        // Save all the current spinner indices
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(spinnerId, currentIndex);
        editor.apply();
        super.onPause();
    }

    /**
     * reloadData runs first, so the arrays reflect the database when returning from another
     * screen. readLaunchExtras may then replace currentIndex and open a milestone editor. Finally
     * refreshViews redraws everything from the resulting index.
     */
    @Override
    public void onResume() {
        super.onResume();
        pendingRefresh = false;
        reloadData();
        readLaunchExtras();
        if (launchFromGoals) {
            launchMilestone(pendingMilestone);
        }
        activity.setTitle(resources.getString(R.string.gentitle) + " " + itemId);
        refreshViews();
    }

    // Launch the editor for one milestone of the current goal
    private void launchMilestone(int gotoMilestone) {
        // Packs the milestone editor's configuration: the current title as recordid, the milestone
        // position, this table's name, and column roots, guidance and labels from resources.
        // ok2edit is false for rows at or below OVERVIEW_ID.
        Bundle bundle = new Bundle();
        bundle.putString("itemid", resources.getString(R.string.ltgmilestonesitemid));
        bundle.putString("recordid", titles[currentIndex]);
        bundle.putInt("milestone", gotoMilestone);
        // Prevent editing of the overview record ...
        bundle.putBoolean("ok2edit", currentIndex > resources.getInteger(R.integer.OVERVIEW_ID));
        bundle.putString("tablename", tableName);
        bundle.putString("titlename", resources.getString(R.string.ltgmilestonestitleroot));
        bundle.putString("colallroot", resources.getString(R.string.ltgmilestonescolumnallroot));
        // Column roots and guidance messages
        bundle.putString("col1root", resources.getString(R.string.ltgmilestonescolumn1root));
        bundle.putString("col1guide0", resources.getString(R.string.ltgmilestonesmsgs0));
        bundle.putString("col1guide1", resources.getString(R.string.ltgmilestonesmsgs1));
        bundle.putString("col2root", resources.getString(R.string.ltgmilestonescolumn2root));
        bundle.putString("col1guide2", resources.getString(R.string.ltgmilestonesmsgs2));
        bundle.putString("col2guide0", resources.getString(R.string.ltgmilestonesmsgs3));
        bundle.putString("col2guide1", resources.getString(R.string.ltgmilestonesmsgs4));
        bundle.putString("col2guide2", resources.getString(R.string.ltgmilestonesmsgs5));
        bundle.putString("col3root", resources.getString(R.string.ltgmilestonescolumn3root));
        bundle.putString("col4root", resources.getString(R.string.ltgmilestonescolumn4root));
        bundle.putString("col5root", resources.getString(R.string.ltgmilestonescolumn5root));

        // Field labels
        bundle.putString("labels0", resources.getString(R.string.ltgmilestoneslabels2));
        bundle.putString("labels1", resources.getString(R.string.ltgmilestoneslabels0));
        bundle.putString("labels2", resources.getString(R.string.ltgmilestoneslabels3));
        bundle.putString("labels3", resources.getString(R.string.ltgmilestoneslabels1));
        bundle.putString("labels4", resources.getString(R.string.ltgmilestoneslabels4));
        bundle.putStringArray("hintsarray", resources.getStringArray(R.array.ltgmilestoneshints));
        pendingRefresh = true;
        milestoneListener.openEditor(bundle);
     }

    /**
     * Casts the host activity to both callback interfaces. A host that lacks either fails the
     * cast, which is rethrown as a ClassCastException naming the activity.
     */
    private void bindListeners(Activity listeningActivity) {
        // Ensure the host activity implements the onLaunchEditor listener(s)
        try {
            editorListener = (EditTextFragment.OnSetEditorListener) listeningActivity;
            milestoneListener = (LongTermGoalsFragment.EditorCallback) listeningActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(listeningActivity.toString() + " must implement OnLaunchEditorListener");
        }
    }

    /**
     * Acts on double taps only. touchSource, set by a view's touch listener just before the event
     * arrives, picks the action: the image opens the picker, the date fields the date picker, and
     * the description field the text editor.
     */
    private class DoubleTapHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {

            // Identify which view is the source of the double tap
            boolean processed = true;
            // The default case covers modeNone. touchSource is reset afterwards, so a double tap
            // that reaches the detector without a fresh touch source does nothing.
            switch (touchSource) {
                case modeImage:
                    pickImage();
                    break;
                case modeStartDate:
                    showDatePicker(dateFieldStart);
                    break;
                case modeEndDate:
                    showDatePicker(dateFieldEnd);
                    break;
                case modeText:
                    launchEditText();
                    break;
                default:
                    processed = false;
                    break;
            }

            // Clear record of the touch source
            touchSource = modeNone;

            // Report whether the double tap was handled
            return processed;

        }

        /**
         * Its return value is what the detector's onTouchEvent reports for a down event; the view
         * listeners ignore it and return false.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            // Always report single finger-down
            return true;
        }
    }

    /**
     * Modal notice with one neutral button. The dialog closes when the button is pressed, so the
     * button listener has nothing to do.
     */
    private void showMessage(String message) {

        // Set up builder
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);

        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // just dismiss it....
            }
        });

        builder.show();
    }

    /**
     * True when at least one installed activity resolves ACTION_SEND with type message/rfc822.
     * sendEmail uses it to choose between the chooser and a toast.
     */
    private static boolean canSendEmail(Context context) {
        // Get all apps that can handle sending email
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        PackageManager pm = context.getPackageManager();
        assert(pm != null);
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        return list.size() != 0;
    }

    /**
     * Refuses rows at or below OVERVIEW_ID. Otherwise it records in pendingDateField which field
     * the result belongs to, and opens the picker on the stored date, or on today when that date
     * is null or empty.
     */
    private void showDatePicker(int gotoDateField) {
        if (currentIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
            showMessage(resources.getString(R.string.oopsnotice3));
            return;
        }
        Integer year;
        Integer monthOfYear;
        Integer dayOfMonth;

        // Set field being edited and recover from DB if non-blank
        // Recover date
        String pickedDate;
        switch (gotoDateField) {
            case dateFieldStart:
                pickedDate = startDates[currentIndex];
                pendingDateField = dateFieldStart;
                break;
            case dateFieldEnd:
                pickedDate = endDates[currentIndex];
                pendingDateField = dateFieldEnd;
                break;
            default:
                pickedDate = startDates[currentIndex];
                break;
        }
        if (pickedDate != null && !pickedDate.equals("")) {
            // Stored dates are year/month/day with a one-based month, as onDateSet writes them;
            // the month is turned back to zero-based for the picker.
            String[] dateParts = pickedDate.split("/");
            year = Integer.valueOf(dateParts[0]);
            monthOfYear = Integer.valueOf(dateParts[1]) - 1;
            dayOfMonth = Integer.valueOf(dateParts[2]);
        } else {
            // Default to current date
            final Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            monthOfYear = c.get(Calendar.MONTH);
            dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        }

        // Open dialog
        DatePickerFragment.newInstance(year, monthOfYear, dayOfMonth).show(getFragmentManager(), "datePicker");
    }

    // Read launch extras if present
    private void readLaunchExtras() {
        // When the launching intent carries launchlongtermgoals, this takes the goal index and
        // milestone from it and removes all three extras, so later resumes do not reopen the
        // milestone editor. Otherwise pendingMilestone stays 0 and launchFromGoals false.
        pendingMilestone = 0;
        launchFromGoals = false;
        Bundle bundleLaunch = activity.getIntent().getExtras();
        if (bundleLaunch.getBoolean("launchlongtermgoals", false)) {
            currentIndex = bundleLaunch.getInt("longtermgoalnum", 0);
            pendingMilestone = bundleLaunch.getInt("ltgmilestonenum", 0);
            launchFromGoals = bundleLaunch.getBoolean("launchlongtermgoals", false);
            activity.getIntent().removeExtra("longtermgoalnum");
            activity.getIntent().removeExtra("ltgmilestonenum");
            activity.getIntent().removeExtra("launchlongtermgoals");
        }
    }

    // Adds a record to database when 'Create new' is hit
    private void insertRecord() {
        // Writes the new title, an empty image and description, and the default milestone names
        // from resources. currentIndex is then set to the old row count, which is the new last row
        // after reloadData: with 4 titles it becomes 4, the fifth entry. The description editor
        // then opens for the new row.
        ContentValues values = new ContentValues();
        values.clear();
        // Title is required
        values.put("title", pendingTitle);

        // Insert with the image and description empty
        values.put(imageColumn, "");
        values.put(col1Column, "");
        values.put(ms1Column, resources.getString(R.string.ltgdefaulttitle1));
        values.put(ms2Column, resources.getString(R.string.ltgdefaulttitle2));
        values.put(ms3Column, resources.getString(R.string.ltgdefaulttitle3));
        values.put(ms4Column, resources.getString(R.string.ltgdefaulttitle4));
        values.put(ms5Column, resources.getString(R.string.ltgdefaulttitle5));
        dbHelper.insertRow(tableName, values);

        // New record is added at the end
        currentIndex = titles.length;

        // Update data, show new record
        reloadData();
        refreshViews();
        launchEditText();
    }

    // Launch the text editor for the description of the current item
    private void launchEditText() {
        // Rows at or below OVERVIEW_ID are refused. Otherwise it sends the current on-screen text
        // and the whole description array with currentIndex and request code 1, and
        // onActivityResult case 1 reads the edited array back. The guidance names the current
        // title and the MAX_DESC_LENGTH limit.
        if (currentIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
            showMessage(resources.getString(R.string.oopsnotice3));
            return;
        }
        // Build edit guidance text including item name
        Bundle bundle = new Bundle();
        bundle.putString("edittext", currentText.getText().toString());
        bundle.putStringArray("editdefarray", col1Values);
        bundle.putStringArray("editcustarray", col1Values);
        bundle.putInt("editindex", currentIndex);
        bundle.putInt("exmplindex", -1);
        bundle.putString("editguidance", col1Guide0 + " " + titles[currentIndex] + " " + col1Guide1 + " " + String.valueOf(resources.getInteger(R.integer.MAX_DESC_LENGTH)) + " " + col1Guide2);
        bundle.putInt("inputlimit", resources.getInteger(R.integer.MAX_DESC_LENGTH));
        bundle.putInt("editviewlines", resources.getInteger(R.integer.MAX_DESC_LINES));
        bundle.putInt("requestcode", 1);
        editorListener.onEditorState(bundle);
    }

    // Let the user pick an image
    private void pickImage() {
        // Rows at or below OVERVIEW_ID are refused. The chosen image returns to onActivityResult
        // with request code 4, which stores its URI; on older releases ACTION_PICK is used instead
        // of the document picker.
        if (currentIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
            showMessage(resources.getString(R.string.oopsnotice2));
            return;
        }
        Intent galleryIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // API 19 onwards: uses ACTION_OPEN_DOCUMENT so we can take a persistent URI permission
            galleryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            galleryIntent.setType("image/*");
            galleryIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        } else {
            galleryIntent = new Intent(Intent.ACTION_PICK);
            galleryIntent.setType("image/*");
        }
        startActivityForResult(galleryIntent, 4);
    }

    // Displays selected image or a placeholder
    private void loadImage() {
        // Load & resize main screen image
        int viewHeight = (int) Math.round(screenHeight * 0.3);
        // Caps the view at 30% of the screen height, for example 576 px on a 1920 px screen. It
        // then decodes the stored URI into the view, or draws a text placeholder when the URI is
        // null or empty.
        imageView.setMaxHeight(viewHeight);

        // If photo exists in DB, load it to imageView
        boolean noImage = (imageUris[currentIndex] == null) || (imageUris[currentIndex].equals(""));
        if (!noImage) {
            try {
                Uri pickedUri = Uri.parse(imageUris[currentIndex]);
                InputStream iStream = activity.getContentResolver().openInputStream(pickedUri);
                Bitmap image = BitmapFactory.decodeStream(iStream);
                iStream.close();
                imageView.setImageBitmap(image);
            } catch (NullPointerException | IOException permissionError) {
                // The stored Uri can no longer be read
                permissionError.printStackTrace();
                // No simple way to handle, so discard the offending Uri & reload
                Toast.makeText(activity, resources.getString(R.string.imgmsgs2), Toast.LENGTH_SHORT).show();
                // clearImage empties the stored URI for records above OVERVIEW_ID; a built-in
                // record's is dropped for this load only. Either way the following load shows
                // the placeholder.
                if (currentIndex <= resources.getInteger(R.integer.OVERVIEW_ID))
                    imageUris[currentIndex] = "";
                else
                    clearImage();
                // The URI is now empty, so this call takes the placeholder branch and the
                // recursion stops after one level.
                loadImage();
            }
        } else {
            // No photo in DB, so load placeholder
            String photoPrompt;
            // Rows at or below OVERVIEW_ID get a prompt that names their title; other rows get a
            // generic prompt.
            if (currentIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
                photoPrompt =  resources.getString(R.string.imgmsgs1) + " " + titles[currentIndex];
            } else {
                photoPrompt =  resources.getString(R.string.imgmsgs0);
            }
            TextBannerDrawable imagePainter = new TextBannerDrawable(activity);
            Bitmap bMap = imagePainter.renderText(activity, photoPrompt);
            imageView.setImageBitmap(bMap);
        }
    }

    /**
     * Also records the shown text in savedCol1Value, which onActivityResult uses to tell whether
     * an edit changed anything.
     */
    private void refreshEditText() {
        savedCol1Value = col1Values[currentIndex];
        currentText.setText(savedCol1Value);
    }

    /**
     * Shows the five milestone names of the current row, in the same order as the clickable rows
     * that launchMilestone opens.
     */
    private void refreshMilestones() {
        // Display milestones
        ms1NameView.setText(ms1Values[currentIndex]);
        ms2NameView.setText(ms2Values[currentIndex]);
        ms3NameView.setText(ms3Values[currentIndex]);
        ms4NameView.setText(ms4Values[currentIndex]);
        ms5NameView.setText(ms5Values[currentIndex]);
    }

    /**
     * Updates the row matched by title, which the duplicate checks keep unique, then redraws the
     * image from the new value. An empty value redraws the placeholder.
     */
    private void saveImageUri() {
        Toast.makeText(activity, resources.getString(R.string.save2db), Toast.LENGTH_SHORT).show();

        // Update contents of db record
        ContentValues values = new ContentValues();
        values.clear();
        values.put(imageColumn, imageUris[currentIndex]);
        String[] selectionArgs = {titles[currentIndex]};
        dbHelper.updateRows(tableName, values, "title=?", selectionArgs);

        loadImage();
    }

    /**
     * Writes the edited description from col1Values at currentIndex and redisplays it;
     * redisplaying also updates the savedCol1Value baseline.
     */
    private void saveCol1Value() {
        Toast.makeText(activity, resources.getString(R.string.save2db), Toast.LENGTH_SHORT).show();

        // Update contents of db record
        ContentValues values = new ContentValues();
        values.clear();
        values.put(col1Column, col1Values[currentIndex]);
        String[] selectionArgs = {titles[currentIndex]};
        dbHelper.updateRows(tableName, values, "title=?", selectionArgs);

        refreshEditText();
    }

    /**
     * Builds the helper from the database name and version stored in preferences, prepares and
     * opens it, then fills the arrays. An IOException or SQLException is rethrown as an Error with
     * a resource message, so the fragment does not continue without its data.
     */
    void openDatabase() {
        // Database name and version are kept in preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Get database name and version from preferences
        String dbname = prefs.getString("db_name", "");
        int dbversion = prefs.getInt("db_version", 0);

        // Open the database
        dbHelper = new AppDatabaseHelper(activity, dbname, dbversion);

        // Prepare the database
        try {
            dbHelper.prepareDatabase(activity);
        } catch (IOException e) {
            throw new Error(resources.getString(R.string.msg_cantcreatedb));
        }

        try {
            dbHelper.openReadOnly();
        } catch (SQLException e) {
            throw new Error(resources.getString(R.string.msg_cantopendbw));
        }

        reloadData();
    }

    void reloadData() {
        // Query the database from scratch
        String[] columnNames = {"_id"};
        // Runs one query per column, reusing the one-element column array. The results replace
        // every array outright, so adapters and views built on the old arrays need refreshViews to
        // pick up changes.
        recordIds = dbHelper.queryIntIds(tableName, columnNames);
        columnNames[0] = titleColumn;
        titles = dbHelper.queryIds(tableName, columnNames);
        columnNames[0] = imageColumn;
        imageUris = dbHelper.queryIds(tableName, columnNames);
        columnNames[0] = startColumn;
        startDates = dbHelper.queryIds(tableName, columnNames);
        columnNames[0] = endColumn;
        endDates = dbHelper.queryIds(tableName, columnNames);
        columnNames[0] = ms1Column;
        ms1Values = dbHelper.queryIds(tableName, columnNames);
        columnNames[0] = ms2Column;
        ms2Values = dbHelper.queryIds(tableName, columnNames);
        columnNames[0] = ms3Column;
        ms3Values = dbHelper.queryIds(tableName, columnNames);
        columnNames[0] = ms4Column;
        ms4Values = dbHelper.queryIds(tableName, columnNames);
        columnNames[0] = ms5Column;
        ms5Values = dbHelper.queryIds(tableName, columnNames);
        columnNames[0] = col1Column;
        col1Values = dbHelper.queryIds(tableName, columnNames);

        // Prevent index > # items
        if (currentIndex >= titles.length) {
            // Falls back to the first row when the index is past the end; for example, a saved
            // index of 5 after the table shrank to 3 rows.
            currentIndex = 0;
        }
    }

    /**
     * A new adapter is needed because the old one wraps the array that reloadData replaced. After
     * it is set, the selection is restored and every view is refilled from currentIndex.
     */
    void refreshViews() {
        // Update spinner data
        spinnerAdapter = new ArrayAdapter<>(activity, R.layout.ma_custom_spinner, titles);
        spinnerAdapter.setDropDownViewResource(R.layout.ma_custom_spinner_drop_down_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setSelection(currentIndex, false);
        spinnerAdapter.notifyDataSetChanged();

        // Update all views
        loadImage();
        refreshStartDate();
        refreshEndDate();
        refreshEditText();
        refreshMilestones();
    }

    /**
     * Deletes the row with the current title and moves to the previous row. The guard means
     * currentIndex was above OVERVIEW_ID, so after the decrement it is at least OVERVIEW_ID.
     */
    void deleteRecord() {
        if (currentIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
            showMessage(resources.getString(R.string.oopsnotice0));
            return;
        }

        // Re-open database
        try {
            dbHelper.openReadOnly();
        } catch (SQLException e) {
            throw new Error(resources.getString(R.string.msg_cantopendbw));
        }

        // Identify & remove selected record
        String[] selectionArgs = {titles[currentIndex]};
        dbHelper.deleteRows(tableName, "title=?", selectionArgs);

        // Go to the previous index
        currentIndex--;

        // Update data
        reloadData();

        // Update all views
        refreshViews();
    }

    /**
     * Shows the stored string as it is, in the year/month/day form that onDateSet writes.
     */
    void refreshStartDate() {
        startDateField.setText(startDates[currentIndex]);
    }

    void refreshEndDate() {
        endDateField.setText(endDates[currentIndex]);
    }

    /**
     * Writes the date that onDateSet placed in startDates to the row matched by the current title,
     * then redisplays it.
     */
    void saveStartDate() {
        ContentValues values = new ContentValues();
        values.clear();
        values.put(startColumn, startDates[currentIndex]);
        String[] arg = {titles[currentIndex]};
        dbHelper.updateRows(tableName, values, "title=?", arg);
        refreshStartDate();
    }

    /**
     * Same as saveStartDate but for the end date column and field.
     */
    void saveEndDate() {
        ContentValues values = new ContentValues();
        values.clear();
        values.put(endColumn, endDates[currentIndex]);
        String[] arg = {titles[currentIndex]};
        dbHelper.updateRows(tableName, values, "title=?", arg);
        refreshEndDate();
    }

}
