/*
 * Shows one row at a time from a database table named in the fragment arguments. A spinner of
 * titles picks the row, and its three text columns appear in fields under labels that also come
 * from the arguments. No edit happens in place: each edit method packs a Bundle with a request
 * code from 1 to 5 and hands it to the host activity through OnSetEditorListener. The edited array
 * then comes back through onActivityResult, which writes it to the database and reloads. loadData
 * fills parallel arrays (ids, titles, three columns), all read at selectedIndex, which onCreate
 * restores from preferences and onPause saves. Adding an item can chain editors, tracked by
 * pendingAdd: insert, then column 1, then columns 2 and 3 depending on the newitems argument.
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

/*
Item Editor Fragment 2: In main fragment, launch Text Editor Fragment for Title, Column 1, 2 and 3 fields
*/

public class ItemEditorFragment2 extends Fragment {

    private Activity activity;
    private Resources resources;

    private TextView text1Description;
    private TextView text2Description;
    private TextView text3Description;
    private EditText editText1;
    private EditText editText2;
    private EditText editText3;
    /**
     * Rebuilt by refreshSpinner, because loadData replaces the titles array it was built on.
     */
    private ArrayAdapter<String> adapter;
    private Spinner spinner;
    private GestureDetector gestureDetector;

    // constants
	private final String emptyText = "";

    // Database access
    private String tableName;
    private AppDatabaseHelper dbHelper;
    private String itemId;
    private String[] titles;
    private String[] col1Values;
    private String[] col2Values;
    private String[] col3Values;
    /**
     * Row _id values, parallel to titles and the column arrays; updateTitle uses them to find the
     * row to change.
     */
    private int[] itemIds;
    private String[] hintsArray;
    /**
     * Comes from the newitems argument. At 3 or more, a new item's editor chain goes on to column
     * 2; at 4 or more, it also goes on to column 3.
     */
    private int newItemCount;
	/**
	 * True while a newly inserted item is walked through its column editors. It is cleared when
	 * the chain ends or when an edit comes back unchanged.
	 */
	private boolean pendingAdd = false;

    // Current Item selection spinner
    public String spinnerId;
    /**
     * Index into all five loaded arrays; saved under the spinnerId preference key.
     */
    public int selectedIndex = 0;
    /**
     * Last index applied to the text fields, so a spinner callback for the same index does not
     * reload them.
     */
    private int previousIndex = 0;

    private int touchedField; //used for all fields (1-3)

	private String labels0;
	private String labels1;
	private String labels2;

    private String titleName;
    private String col1Name;
    private String col1Guide0;
    private String col1Guide1;
    private String col1Guide2;

    private String col2Name;
    private String col2Guide0;
    private String col2Guide1;
    private String col2Guide2;

    private String col3Name;
    private String col3Guide0;
    private String col3Guide1;
    private String col3Guide2;

	/**
	 * Value the field held when it was last loaded; it is compared with the editor's result to
	 * skip saving unchanged text.
	 */
	private String currentText1 = emptyText;
	private String currentText2 = emptyText;
	private String currentText3 = emptyText;

	private String newTitle = emptyText;

	/**
	 * Host activity cast in attachListener; it receives every editor request Bundle.
	 */
	EditTextFragment.OnSetEditorListener listener;

	// Ad support
	private AdHelper adHelper;

	// Make sure the container activity properly implements the editor listener interface
	private void attachListener(Activity activity) {
		// Fails at attach time rather than at the first edit, rethrowing the cast failure with a
		// message naming the activity.
		try
		{
			listener = (EditTextFragment.OnSetEditorListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnLaunchEditorListener");
		}
	}

    /**
     * Modal notice whose Ok button only dismisses the dialog.
     */
    private void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }

	/**
	 * True when at least one installed activity handles ACTION_SEND with the message/rfc822 type,
	 * so the chooser in sendEmail has a target.
	 */
	private static boolean canSendEmail(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		PackageManager pm = context.getPackageManager();
		assert pm != null;
		List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
		return (resInfo.size() != 0);
	}

    /**
     * Opens the editor for the field last recorded in touchedField. The touch listeners set that
     * field before passing the event to the detector, so a double tap acts on the field it landed
     * in.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            switch (touchedField)
            {
                case 1:
                    editText1();     // Launch editor for column 1
                    break;
                case 2:
                    editText2();
                    break;
                case 3:
                    editText3();
                    break;
                default:
                    break;
            }
            // Returning true consumes the double tap.
            return true;
        }
    }

	/**
	 * Finds the row by _id rather than by title, because titles[selectedIndex] already holds the
	 * new name when this runs. It then reloads every array.
	 */
	private void updateTitle() {
		ContentValues values = new ContentValues();
		values.clear();
		values.put("title", titles[selectedIndex]);
		String whereArgs[] = {Integer.toString(itemIds[selectedIndex])};
		dbHelper.updateRows(tableName, values, "_id=?", whereArgs);
		loadData();
	}

    /**
     * Routes editor results by request code: 1 to 3 for column text, 4 for a new title, 5 for a
     * renamed title. Every code reads the edited strings from the returncustarray extra, and any
     * result other than RESULT_OK is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String[] returnText;
        switch (requestCode) {
			case 1:
				if (resultCode == Activity.RESULT_OK) {
					Bundle extras = data.getExtras();
					// The returned array replaces the column. An unchanged value at selectedIndex
					// skips the database write and ends a new item chain.
					col1Values = extras.getStringArray("returncustarray");
					assert col1Values != null;
					if (currentText1.equals(col1Values[selectedIndex])) {
						pendingAdd = false;
						return;
					}
					saveText1();
				}
				break;
			case 2:
				if (resultCode == Activity.RESULT_OK) {
					Bundle extras = data.getExtras();
					col2Values = extras.getStringArray("returncustarray");
					assert col2Values != null;
					if (currentText2.equals(col2Values[selectedIndex])) {
						pendingAdd = false;
						return;
					}
					saveText2();
				}
				break;
			case 3:
				if (resultCode == Activity.RESULT_OK) {
					Bundle extras = data.getExtras();
					col3Values = extras.getStringArray("returncustarray");
					assert col3Values != null;
					if (currentText3.equals(col3Values[selectedIndex])) {
						pendingAdd = false;
						return;
					}
					saveText3();
				}
				break;
            case 4:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    returnText = extras.getStringArray("returncustarray");
                    // launchNewItemEditor sent a one-element array, so the new title is at index
                    // 0.
                    newTitle = returnText[0];
                    if (emptyText.equals(newTitle))
                        return;
                    if (titles.length == 0)
                        return;
                    // Titles must stay unique, because the column saves and deleteItem find rows
                    // by title.
                    for (String title : titles) {
                        if (newTitle.equals(title)) {
							showMessage(resources.getString(R.string.duptitle));
                            return;
                        }
                    }
					// Starts the new-item chain, which insertItem continues into the column 1
					// editor.
					pendingAdd = true;
                    insertItem();
                }
                break;
            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    returnText = extras.getStringArray("returncustarray");
                    assert returnText != null;
                    // editTitle sent the whole titles array, so only the entry at selectedIndex
                    // was edited; an empty or unchanged name is dropped.
                    if (emptyText.equals(returnText[selectedIndex]))
                        return;
                    if (returnText[selectedIndex].equals(titles[selectedIndex]))
                        return;
                    for (int r = 0; r < titles.length; r++) {
                        // the edited item itself is not a duplicate
                        if (r == selectedIndex)
                            continue;
                        if (returnText[selectedIndex].equals(titles[r])) {
							showMessage(resources.getString(R.string.duptitle));
                            return;
                        }
                    }
                    // The array is updated first so that updateTitle writes the new value.
                    titles[selectedIndex] = returnText[selectedIndex];
                    updateTitle();
                }
                break;
        }
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// On API 23 and later, onAttach(Context) also runs and attaches the listener. This
		// overload therefore attaches only on older versions, so the listener is not attached
		// twice.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// Deprecated in API level 23
			attachListener(activity);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Only an Activity host is cast; any other context leaves listener unset.
		if (context instanceof Activity) {
			attachListener((Activity) context);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        resources = getResources();

        Bundle args = getArguments();
        // Without arguments, these fields stay null and newItemCount stays 0.
        if (args != null) {
            itemId = args.getString("itemid");
            spinnerId = args.getString("spinnerid");
            tableName = args.getString("tablename");
            titleName = args.getString("titlename");
            col1Name = args.getString("col1name");
            col1Guide0 = args.getString("col1guide0");
            col1Guide1 = args.getString("col1guide1");
            col1Guide2 = args.getString("col1guide2");
            col2Name = args.getString("col2name");
            col2Guide0 = args.getString("col2guide0");
            col2Guide1 = args.getString("col2guide1");
            col2Guide2 = args.getString("col2guide2");
            col3Name = args.getString("col3name");
            col3Guide0 = args.getString("col3guide0");
            col3Guide1 = args.getString("col3guide1");
            col3Guide2 = args.getString("col3guide2");

            labels0 = args.getString("labels0");
            labels1 = args.getString("labels1");
            labels2 = args.getString("labels2");

            newItemCount = args.getInt("newitems");
            hintsArray = args.getStringArray("hintsarray");
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Restores the item shown last time. previousIndex is set equal to it, so the spinner's
        // first callback does not count as a change.
        selectedIndex = prefs.getInt(spinnerId, 0);
        previousIndex = selectedIndex;

		// AdHelper
		if (prefs.contains("launch_ad_time") && adHelper == null) {
			// Ads are set up only when the launch_ad_time preference exists. onDestroy reloads only
			// through a helper made here.
			adHelper = new AdHelper(activity);
			// The unit id returned by loadAd is stored for the reload in onDestroy.
			adHelper.adUnitId = adHelper.loadAd(activity, getString(R.string.adUnitId));
		}

		// Create gesture detector
		gestureDetector = new GestureDetector(activity, new GestureListener());

        // Open database
        initDatabase();
        setHasOptionsMenu(true);	// Fragment must implement menu create
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears any items already in the menu before inflating event_menu, so its items are not
        // added twice.
        menu.clear();
        inflater.inflate(R.menu.event_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The adapter below needs titles and the column arrays, which initDatabase loaded in
        // onCreate.
        View view = inflater.inflate(R.layout.ma_three_window_layout, container, false);

		text1Description = (TextView) view.findViewById(R.id.viewText1Description);
		text2Description = (TextView) view.findViewById(R.id.viewText2Description);
		text3Description = (TextView) view.findViewById(R.id.viewText3Description);

		editText1 = (EditText) view.findViewById(R.id.viewCurrentText1);
		editText2 = (EditText) view.findViewById(R.id.viewCurrentText2);
		editText3 = (EditText) view.findViewById(R.id.viewCurrentText3);
		Button customizeButton1 = (Button) view.findViewById(R.id.viewCustomizeText1);
		Button customizeButton2 = (Button) view.findViewById(R.id.viewCustomizeText2);
		Button customizeButton3 = (Button) view.findViewById(R.id.viewCustomizeText3);

        // Spinner Setup
        // Assign adapter to Spinner; set Spinner to saved index
        adapter = new ArrayAdapter<>(activity, R.layout.ma_custom_spinner, titles);
        spinner = (Spinner) view.findViewById(R.id.viewSpinner0);

        adapter.setDropDownViewResource(R.layout.ma_custom_spinner_drop_down_item);
        spinner.setAdapter(adapter);
        // Passing false skips the selection animation; the fields are filled at the end of this
        // method.
        spinner.setSelection(selectedIndex, false);

		// Set spinner arrow color
		ArrowGradientDrawable spinnerBackground = new ArrowGradientDrawable(activity);
		spinner.setBackground(spinnerBackground.buildDrawable(activity,
				ContextCompat.getColor(activity, R.color.msBorderLeftColor),
				ContextCompat.getColor(activity, R.color.msBorderRightColor)));

        // Save current index on new Item selection
        AdapterView.OnItemSelectedListener selectionListener = new AdapterView.OnItemSelectedListener() {
            // Caps the position at (int) e raised to NUM_ITEMS_FACTOR, minus one. For example, a
            // factor of 2.0 gives (int) 7.389 = 7, so positions 0 to 6 are allowed and any higher
            // position is pulled back to 6.
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                selectedIndex = pos;
                // don't select beyond the item limit
                    if (selectedIndex >= (int) Math.exp(Double.valueOf(resources.getString(R.string.NUM_ITEMS_FACTOR))))
                        selectedIndex = (int) Math.exp(Double.valueOf(resources.getString(R.string.NUM_ITEMS_FACTOR))) - 1;
                    // Reapplying the selection moves the spinner back to the capped position.
                    spinner.setSelection(selectedIndex, false);
                // The fields reload only when the index differs from the one last shown.
                if (selectedIndex != previousIndex) {
                    previousIndex = selectedIndex;
                    updateText1Field();
					updateText2Field();
					updateText3Field();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        spinner.setOnItemSelectedListener(selectionListener);

		text1Description.setText(labels0);
        customizeButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editText1();
            }
        });

        // customize edit text 1, set listener for double tap
        editText1.setLines(resources.getInteger(R.integer.MAX_TEXT1_LINES));
        // Returning false lets the EditText handle every key as usual.
        editText1.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent keyevent) {
                return false;
            }
        });
        // Records field 1 before feeding the event to the detector. Returning false keeps normal
        // touch handling such as focus and cursor placement.
        editText1.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent motionevent) {
                touchedField = 1;
                gestureDetector.onTouchEvent(motionevent);
                return false;
            }
        });

        text2Description.setText(labels1);
        customizeButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editText2();
            }
        });

        // customize edit text 2, set listener for double tap
        editText2.setLines(resources.getInteger(R.integer.MAX_TEXT2_LINES));
        editText2.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent keyevent) {
                return false;
            }
        });
        // Same as field 1, recording field 2.
        editText2.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent motionevent) {
                touchedField = 2;
                gestureDetector.onTouchEvent(motionevent);
                return false;
            }
        });

        text3Description.setText(labels2);
        customizeButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editText3();
            }
        });

        // customize edit text 3, set listener for double tap
        editText3.setLines(resources.getInteger(R.integer.MAX_TEXT2_LINES));
        editText3.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent keyevent) {
                return false;
            }
        });
        // Same as field 1, recording field 3.
        editText3.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent motionevent) {
                touchedField = 3;
                gestureDetector.onTouchEvent(motionevent);
                return false;
            }
        });

        // new item button
        ImageButton newRecord = (ImageButton) view.findViewById(R.id.viewNewRecord);
        newRecord.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchNewItemEditor();
            }
        });

        // Fills all three fields from the arrays at selectedIndex.
        updateText1Field();
		updateText2Field();
		updateText3Field();
        return view;
    }

    @Override
    public void onDestroy() {
		// Check if we need to load new ad
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Reloads an ad once the stored launch time has passed, if onCreate made adHelper (the
		// preference may have been set since).
		if (adHelper != null && prefs.contains("launch_ad_time") &&
				System.currentTimeMillis() > prefs.getLong("launch_ad_time", 0)) {
			adHelper.adUnitId = adHelper.loadAd(activity, adHelper.adUnitId);
		}
        // Closes the database helper opened by initDatabase in onCreate.
        dbHelper.close();
        super.onDestroy();
    }

    /**
     * Each of the five recognised menu ids is handled here and returns true; any other id goes to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_hints_fragment) {
            // Launch Hints Dialog Fragment
            FragmentManager fm = getFragmentManager();
            HintsDialogFragment hintsDialog = HintsDialogFragment.newInstance(hintsArray);
            hintsDialog.show(fm, "fragment_ma_three_window");
            return true;
        }
        if (item.getItemId() == R.id.menu_edit_title) {
            // Launch Editor Fragment to edit current item title
            editTitle();
            return true;
        }
        if (item.getItemId() == R.id.menu_add) {
            // Launch Editor Fragment to create new item title
            launchNewItemEditor();
            return true;
        }
        if (item.getItemId() == R.id.menu_email) {
            sendEmail();
            return true;
        }
        if (item.getItemId() == R.id.menu_delete) {
            deleteItem();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Save current spinner item index
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // apply writes in the background; onCreate reads the same spinnerId key back.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(spinnerId, selectedIndex);
        ed.apply();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set title
        activity.setTitle(resources.getString(R.string.gentitle) + " " + itemId);
        // Rebuilds the spinner and fields so they show arrays that an editor result reloaded while
        // the fragment was paused.
        refreshSpinner();
    }

    /**
     * The database name and version come from preferences, defaulting to empty and 0.
     * prepareDatabase runs before the database is opened, and either failure is rethrown as an
     * Error carrying a resource message.
     */
    void initDatabase(){
        // Create a database helper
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
            loadData();
        } catch (SQLException sqle) {
            throw new Error(resources.getString(R.string.msg_cantopendbw));
        }
    }

    /**
     * Runs one query per column, reusing the single-element columnNames array. All five arrays are
     * read at the same index, so the code relies on each query returning rows in the same order.
     */
    void loadData() {
        // Load database data for display
        String[] columnNames = new String[1];

        columnNames[0] = "_id";
        itemIds = dbHelper.queryIntIds(tableName, columnNames);

        columnNames[0] = titleName;
        titles = dbHelper.queryIds(tableName, columnNames);

        columnNames[0] = col1Name;
        col1Values = dbHelper.queryIds(tableName, columnNames);

        columnNames[0] = col2Name;
        col2Values = dbHelper.queryIds(tableName, columnNames);

        columnNames[0] = col3Name;
        col3Values = dbHelper.queryIds(tableName, columnNames);

        // An index past the row count falls back to 0; for example, a saved index of 5 with only 3
        // rows left becomes 0.
        if (selectedIndex >= titles.length)
            selectedIndex = 0;
    }

	public void sendEmail() {
			if (canSendEmail(activity)) {
				// The subject joins itemId and the current title with the msg_separator0 string.
				String subject = itemId + resources.getString(R.string.msg_separator0) + titles[selectedIndex];
				// The body is each label followed by its field text, with a blank line between the
				// three pairs.
				String message = text1Description.getText() + System.getProperty("line.separator") + editText1.getText() +
						System.getProperty("line.separator") + System.getProperty("line.separator") +
						text2Description.getText() + System.getProperty("line.separator") + editText2.getText()
						+ System.getProperty("line.separator") + System.getProperty("line.separator") +
						text3Description.getText() + System.getProperty("line.separator") + editText3.getText();
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(Intent.createChooser(intent, resources.getString(R.string.msg_emailfromphone)));
			} else
				Toast.makeText(activity, resources.getString(R.string.msg_noemail), Toast.LENGTH_SHORT).show();
	}

    /**
     * A new adapter is needed because loadData assigns new arrays, and an ArrayAdapter built on an
     * array stays bound to that array.
     */
    void refreshSpinner() {
        adapter = new ArrayAdapter<>(activity, R.layout.ma_custom_spinner, titles);
        adapter.setDropDownViewResource(R.layout.ma_custom_spinner_drop_down_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selectedIndex, false);
        adapter.notifyDataSetChanged();
        updateText1Field();
		updateText2Field();
		updateText3Field();
    }

    void deleteItem() {
        // delete database item, maintaining selection index
        if (selectedIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
            showMessage(resources.getString(R.string.oopsnotice0));
            return;
        }
        try {
            dbHelper.openReadOnly();
        } catch (SQLException sqle) {
            throw new Error(resources.getString(R.string.msg_cantopendbw));
        }
        String [] whereArgs = new String[1];
        whereArgs[0] = titles[selectedIndex];
        // The row is matched by title, which the add and rename paths keep unique.
        dbHelper.deleteRows(tableName, "title=?", whereArgs);
        // Selects the previous item. Because the guard required an index above OVERVIEW_ID, the
        // new index is at least OVERVIEW_ID.
        selectedIndex--;
        loadData();
        refreshSpinner();
    }

    void insertItem() {
        // Insert new database item
        ContentValues values = new ContentValues();
        values.clear();
        values.put("title", newTitle);
        values.put(col1Name, emptyText);
		values.put(col2Name, emptyText);
		values.put(col3Name, emptyText);
        dbHelper.insertRow(tableName, values);
        // Points at the slot the new row should fill: with 5 titles the index becomes 5, which is
        // the sixth row after the reload. If the reload finds no row there, loadData resets the
        // index to 0.
        selectedIndex = titles.length;
        loadData();
        refreshSpinner();

		// During the new-item chain, opens the column 1 editor for the inserted item.
		if (pendingAdd)
			editText1();
    }

    void launchNewItemEditor() {
        // Uses the same item limit as the spinner cap; with a limit of 7, a seventh title blocks
        // adding another.
        if (titles.length >= (int) Math.exp(Double.valueOf(resources.getString(R.string.NUM_ITEMS_FACTOR)))) {
            showMessage(resources.getString(R.string.oopsnotice1));
            return;
        }
        // The single empty entry at index 0 is what the editor edits and what request code 4 reads
        // back.
        String[] newTitleArray = new String[1];
        newTitleArray[0] = emptyText;

        Bundle args = new Bundle();
        args.putString("edittext", emptyText);
        args.putStringArray("editdefarray", newTitleArray);
        args.putStringArray("editcustarray", newTitleArray);
        args.putInt("editindex", 0);
        args.putInt("exmplindex", AdapterView.INVALID_POSITION);
        // new item, same guidance for all names
        args.putString("editguidance",
				resources.getString(R.string.genmsgs0) + " " + itemId + " " +
				resources.getString(R.string.genmsgs1) + " " +
				String.valueOf(resources.getInteger(R.integer.MAX_TITLE_LENGTH)) + " " +
				resources.getString(R.string.genmsgs2));
        args.putInt("inputlimit", resources.getInteger(R.integer.MAX_TITLE_LENGTH));
        args.putInt("editviewlines", resources.getInteger(R.integer.MAX_TITLE_LINES));
        // Routes the result to the new-title branch of onActivityResult.
        args.putInt("requestcode", 4);
        listener.onEditorState(args);
    }

    public void editTitle() {
        // Titles at or below OVERVIEW_ID cannot be renamed.
        if (selectedIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
            showMessage(resources.getString(R.string.oopsnotice2));
            return;
        }

        Bundle args = new Bundle();
        args.putString("edittext", titles[selectedIndex]);
        // The whole titles array goes out with editindex set to selectedIndex; request code 5
        // reads that index back.
        args.putStringArray("editdefarray", titles);
        args.putStringArray("editcustarray", titles);
        args.putInt("editindex", selectedIndex);
        args.putInt("exmplindex", AdapterView.INVALID_POSITION);
        // same guidance for all names
        args.putString("editguidance",
				resources.getString(R.string.genmsgs0) + " " + itemId + " " +
				resources.getString(R.string.genmsgs1) + " " +
				String.valueOf(resources.getInteger(R.integer.MAX_TITLE_LENGTH)) + " " +
				resources.getString(R.string.genmsgs2));
        args.putInt("inputlimit", resources.getInteger(R.integer.MAX_TITLE_LENGTH));
        args.putInt("editviewlines", 1);
        args.putInt("requestcode", 5);
        listener.onEditorState(args);
    }

    void editText1() {
        // column 1
        if (selectedIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
            showMessage(resources.getString(R.string.oopsnotice3));
            return;
        }

        Bundle args = new Bundle();
        // The editor starts from the text shown in the field. The full column array goes with
        // editindex, so the result is compared and saved at selectedIndex.
        args.putString("edittext", editText1.getText().toString());
        args.putStringArray("editdefarray", col1Values);
        args.putStringArray("editcustarray", col1Values);
        args.putInt("editindex", selectedIndex);
        args.putInt("exmplindex", AdapterView.INVALID_POSITION);
        // The guidance text is guide0, the current title, guide1, the length limit and guide2,
        // joined with spaces.
        args.putString("editguidance", col1Guide0 + " " + titles[selectedIndex] + " " + col1Guide1 + " " +
                String.valueOf(resources.getInteger(R.integer.MAX_TEXT1_LENGTH)) + " " + col1Guide2);
        args.putInt("inputlimit", resources.getInteger(R.integer.MAX_TEXT1_LENGTH));
        args.putInt("editviewlines", resources.getInteger(R.integer.MAX_TEXT1_LINES));
        // Routes the result to the column 1 branch of onActivityResult.
        args.putInt("requestcode", 1);
        listener.onEditorState(args);
    }

	void editText2() {
		// column 2
		if (selectedIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
			showMessage(resources.getString(R.string.oopsnotice3));
			return;
		}

		Bundle args = new Bundle();
		args.putString("edittext", editText2.getText().toString());
		args.putStringArray("editdefarray", col2Values);
		args.putStringArray("editcustarray", col2Values);
		args.putInt("editindex", selectedIndex);
		args.putInt("exmplindex", AdapterView.INVALID_POSITION);
		args.putString("editguidance", col2Guide0 + " " + titles[selectedIndex] + " " + col2Guide1 + " " +
				String.valueOf(resources.getInteger(R.integer.MAX_TEXT2_LENGTH)) + " " + col2Guide2);
		args.putInt("inputlimit", resources.getInteger(R.integer.MAX_TEXT2_LENGTH));
		args.putInt("editviewlines", resources.getInteger(R.integer.MAX_TEXT2_LINES));
		args.putInt("requestcode", 2);
		listener.onEditorState(args);
	}

	void editText3() {
		// column 3
		if (selectedIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
			showMessage(resources.getString(R.string.oopsnotice3));
			return;
		}

		Bundle args = new Bundle();
		args.putString("edittext", editText3.getText().toString());
		args.putStringArray("editdefarray", col3Values);
		args.putStringArray("editcustarray", col3Values);
		args.putInt("editindex", selectedIndex);
		args.putInt("exmplindex", AdapterView.INVALID_POSITION);
		args.putString("editguidance", col3Guide0 + " " + titles[selectedIndex] + " " + col3Guide1 + " " +
				String.valueOf(resources.getInteger(R.integer.MAX_TEXT2_LENGTH)) + " " + col3Guide2);
		args.putInt("inputlimit", resources.getInteger(R.integer.MAX_TEXT2_LENGTH));
		args.putInt("editviewlines", resources.getInteger(R.integer.MAX_TEXT2_LINES));
		args.putInt("requestcode", 3);
		listener.onEditorState(args);
	}

    /**
     * Keeps currentText1 in step with the field so that onActivityResult can spot an unchanged
     * result.
     */
    void updateText1Field() {
        currentText1 = col1Values[selectedIndex];
        editText1.setText(currentText1);
    }

	void updateText2Field() {
		currentText2 = col2Values[selectedIndex];
		editText2.setText(currentText2);
	}

	void updateText3Field() {
		currentText3 = col3Values[selectedIndex];
		editText3.setText(currentText3);
	}

	/**
	 * Writes column 1 at selectedIndex, finding the row by title, then refreshes the field and
	 * currentText1.
	 */
	void saveText1() {
		// update col 1 text to database
		Toast.makeText(activity, resources.getString(R.string.save2db), Toast.LENGTH_SHORT).show();
		ContentValues values = new ContentValues();
		values.clear();
		values.put(col1Name, col1Values[selectedIndex]);
		String whereArgs[] = {titles[selectedIndex]};
		dbHelper.updateRows(tableName, values, "title=?", whereArgs);
		updateText1Field();

		// A new item goes on to column 2 only when newItemCount is at least 3; otherwise the chain
		// ends here.
		if (pendingAdd) {
			if (newItemCount >= 3)
				editText2();
			else
				pendingAdd = false;
		}
	}

	void saveText2() {
		// update col 2 text to database
		Toast.makeText(activity, resources.getString(R.string.save2db), Toast.LENGTH_SHORT).show();
		ContentValues values = new ContentValues();
		values.clear();
		values.put(col2Name, col2Values[selectedIndex]);
		String whereArgs[] = {titles[selectedIndex]};
		dbHelper.updateRows(tableName, values, "title=?", whereArgs);
		updateText2Field();

		// Goes on to column 3 only when newItemCount is at least 4.
		if (pendingAdd) {
			if (newItemCount >= 4)
				editText3();
			else
				pendingAdd = false;
		}
	}

	void saveText3() {
		// update col 3 text to database
		Toast.makeText(activity, resources.getString(R.string.save2db), Toast.LENGTH_SHORT).show();
		ContentValues values = new ContentValues();
		values.clear();
		values.put(col3Name, col3Values[selectedIndex]);
		String whereArgs[] = {titles[selectedIndex]};
		dbHelper.updateRows(tableName, values, "title=?", whereArgs);
		updateText3Field();
		// Column 3 is the last editor in the chain, so the chain always ends here.
		pendingAdd = false;
	}
}
