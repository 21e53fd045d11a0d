/*
 * Shows and edits a table of titled records, each holding ten text goals, inside an Android
 * fragment. On create it reads the table and column names from its arguments, opens the database
 * and loads parallel arrays of row ids and titles. The spinner picks a title, loadValues reads
 * that row's ten goals, and populateFields copies them into ten EditTexts, which stay locked until
 * a double tap or the edit button unlocks them. Save copies edited fields back into goals and
 * writes them one column at a time. New and renamed titles go through an EditTextFragment swapped
 * into a container, and onActivityResult handles them under request codes 1 and 2, which match the
 * codes put in each bundle.
 */
package com.CalteLin.CalteLinLibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

/**
 * Registers itself with the MAEditTextLayout in onCreateView, so the keyboard callback below can
 * hide and restore the bottom bar buttons.
 */
public class NearTermGoalsFragment extends Fragment
		implements MAEditTextLayout.OnKeyboardVisibilityListener {

	/**
	 * Table name from the fragment arguments, used in every query, insert, update and delete here.
	 */
	private String tableName;

	private ImageButton editButton;
	private ImageButton createButton;
	private ImageButton saveButton;
	private GestureDetector gestureDetector;

	/**
	 * titles and recordIds are parallel arrays filled by reloadRecords in the order the helper
	 * returns rows, so selectedIndex picks the same record in both.
	 */
	private String[] titles;
	private int[] recordIds;
	/**
	 * The ten goal strings of the selected title, in column order 1 to 10, read by loadValues and
	 * matched by position to goalEdit1..goalEdit10.
	 */
	private String[] goals;
	private String[] ltgValues;
	/**
	 * Built by reloadRecords as columnPrefix followed by 1 to 10, and passed to queryRows so goals
	 * comes back in that order.
	 */
	private String[] columnNames;
	private AppDatabaseHelper database;
	private EditTextFragment editFragment;
	private ArrayAdapter<String> titleAdapter;
	private Activity activity;
	private Resources resources;

	private Spinner titleSpinner;
	private String itemId;
	private String spinnerPrefKey;
	private String titleColumn;
	private String ltgColumn;
	private String columnPrefix;
	private String[] hints;
	/**
	 * Id of the view container that the title editor fragment replaces, read from the "toolViewId"
	 * argument with 0 as its default.
	 */
	private int containerId;

	// Empty string used to test for missing input
	private final String blank = "";

	/**
	 * Tracks whether the three buttons are detached from bottomBar, so they are removed or added
	 * back at most once for each keyboard change.
	 */
	private Boolean buttonsHidden = false;

	// Identifies if values changed (i.e. dirty inputs)
	// Order in array should match order of fields in onCreateView
	private final boolean[] changed = { false, false, false, false, false,
			false, false, false, false, false };

	/**
	 * Position of the current title in titles and recordIds; restored from preferences in onCreate
	 * and saved in onPause.
	 */
	private int selectedIndex = 0;
	/**
	 * Last position whose goals were loaded; the spinner listener reloads only when the new
	 * position differs from it.
	 */
	private int lastSelectedIndex = 0;

	// For collecting new titles
	private String newTitle = blank;

	private EditText goalEdit1;
	private EditText goalEdit2;
	private EditText goalEdit3;
	private EditText goalEdit4;
	private EditText goalEdit5;
	private EditText goalEdit6;
	private EditText goalEdit7;
	private EditText goalEdit8;
	private EditText goalEdit9;
	private EditText goalEdit10;

	private RelativeLayout bottomBar;

	private AdHelper adLoader;

	//
	// Helper method
	// 
	private void showMessage(String message) {
		// Simple modal notice whose Ok button has an empty handler, since the dialog closes itself
		// when the button is clicked.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setMessage(message);
		dialogBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface ignored, int ignored2) {
			}
		});
		dialogBuilder.show();
	}

	//
	// Checks whether any app can handle an e-mail send intent
	//
	private static boolean isEmailAvailable(Context context) {
		// Asks the package manager for activities that accept ACTION_SEND with the message/rfc822
		// type; any match means the chooser in emailGoals has a target.
		final Intent CHECK_INTENT = new Intent(Intent.ACTION_SEND);
		CHECK_INTENT.setType("message/rfc822");
		PackageManager packageManager = context.getPackageManager();
		assert packageManager != null;
		List<ResolveInfo> sendApps = packageManager.queryIntentActivities(CHECK_INTENT,0);
		return !sendApps.isEmpty();
	}

	//
	// Load the goals of the selected title
	//
	private void loadValues() {
		// titles must be non-empty and selectedIndex in range here; the row is found by its title
		// text, not by its _id.
		String[] selection = { titles[selectedIndex] };
		goals = database.queryRows
				(tableName, columnNames, "title=?", selection);
	}

	//
	// For adding new title
	//
	private void insertNewRecord() {
		// Every one of the ten goal columns is created as an empty string, so later updates and
		// reads of the row find all columns set.
		ContentValues values = new ContentValues();

		values.clear();
		values.put("title", newTitle);
		for (int i = 0; i < 10; ++i) {
			values.put(columnPrefix + String.valueOf(i + 1), blank);
		}
		database.insertRow(tableName, values);

		// reloadRecords resets the index to 0 only when it is at or beyond the new length; after
		// the insert the new length is the old length plus one, so the old length survives the
		// check.
		selectedIndex = titles.length;  // will later become index of inserted row after reloadRecords
		// The order matters: reload fills titles with the new entry before refreshSpinner builds
		// the adapter and populates the fields from it.
		reloadRecords();
		refreshSpinner();
		loadValues();
	}

	//
	// For updating a title
	//
	private void renameRecord() {
		ContentValues values = new ContentValues();

		values.clear();
		// titles[selectedIndex] already holds the new name, written by onActivityResult before
		// this call; the update finds the row by _id because the old title is gone.
		values.put("title", titles[selectedIndex]);
		String[] selection = { Integer.toString(recordIds[selectedIndex]) };
		database.updateRows(tableName, values, "_id=?", selection);
		reloadRecords();
	}

	//
	// Save goals from current page to database ('goals' array.)
	// 
	private void saveGoals() {

		// Feedback to reinforce Save button
		Toast.makeText(activity, resources.getString(R.string.save2db), Toast.LENGTH_SHORT).show();

		// Copy the string array into ContentValues to supply to updateRows
		// Need to reuse it, so must always call clear beforehand
		ContentValues values = new ContentValues();

		// For WHERE clause
		String[] selection = { titles[selectedIndex] };

		// Each pass clears the values, so a single update sets one column only; with 10 passes the
		// row takes ten updates, all matched by the current title.
		for (int stringIx = 0; stringIx < 10; ++stringIx) {
			values.clear();
			values.put(columnPrefix + String.valueOf(stringIx + 1), goals[stringIx]);
			database.updateRows(tableName, values, "title=?", selection);
		}
		// After storing to db, load the array with entries (left visible)
		loadValues();
	}

	//
	// Create the database and populate the variables
	//
	void initDatabase() {

		//
		// Load database parameters from shared preferences 
		//
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Database name and version come from shared preferences, with "" and 0 as fallbacks when
		// the keys are missing.
		String dbname = prefs.getString("db_name", "");
		int dbversion = prefs.getInt("db_version", 0);

		database = new AppDatabaseHelper(activity, dbname, dbversion);
		// Failure to prepare or open the database is turned into an Error carrying a localized
		// message, which ends the fragment's creation.
		try {
			database.prepareDatabase(activity);
		}
		catch	(IOException e) {
			throw new Error(resources.getString(R.string.msg_cantcreatedb));
		}

		try {
			// Opened before reloadRecords, because all the query calls that follow go through this
			// helper.
			database.openReadOnly();

			// Import the data to be managed, each array has a column's values
			reloadRecords();
		}
		catch (SQLException sqle) {
			throw new Error(resources.getString(R.string.msg_cantopendbw));
		}
	}

	//
	//	Called from MAEditTextLayout to hide the bottom bar buttons while
	//	the keyboard is shown and to add them back afterwards
	//
	@Override
	public void onKeyboardStateChanged(boolean visible) {
		// Add buttons to bottom bar since buttonsHidden
		if (!visible && buttonsHidden) {
			// addView needs the buttons detached; the buttonsHidden check stops them being added
			// while they already have this parent, which Android rejects with an exception.
			bottomBar.addView(editButton);
			bottomBar.addView(createButton);
			bottomBar.addView(saveButton);
			buttonsHidden = false;
		}
		// remove if visible AND NOT buttonsHidden
		else if (visible && !buttonsHidden) {
			bottomBar.removeView(editButton);
			bottomBar.removeView(createButton);
			bottomBar.removeView(saveButton);
			buttonsHidden = true;
		}
	}

	//
	// Read in the record ids (_id column), title column values, and goals columns values
	//
	void reloadRecords() {
		// Used in multiple queries
		String[] idColumn = { "_id" };
		// A single one-element column array is reused for three queries by replacing its only
		// entry between calls.
		recordIds = database.queryIntIds(tableName, idColumn);

		idColumn[0] = titleColumn;
		titles = database.queryIds(tableName, idColumn);

		idColumn[0] = ltgColumn;
		ltgValues = database.queryIds(tableName, idColumn);

		// Built before loadValues below, which passes these names to queryRows; with a prefix of
		// "goal" they would be goal1 to goal10.
		columnNames = new String[10];

		for (int col = 0; col < 10; ++col) {
			columnNames[col] = columnPrefix + String.valueOf(col + 1);
		}

		// Ensure selected index is within bounds
		if (selectedIndex >= titles.length) {
			selectedIndex = 0;
		}
		loadValues();
	}

	//
	// Set all goal text fields to focusable and editable, or not
	//
	void setFieldsEditable(boolean editable) {
		// Only touch focus is switched, so a locked field shows its text but cannot be focused or
		// typed into by tapping.
		goalEdit1.setFocusableInTouchMode(editable);
		goalEdit2.setFocusableInTouchMode(editable);
		goalEdit3.setFocusableInTouchMode(editable);
		goalEdit4.setFocusableInTouchMode(editable);
		goalEdit5.setFocusableInTouchMode(editable);
		goalEdit6.setFocusableInTouchMode(editable);
		goalEdit7.setFocusableInTouchMode(editable);
		goalEdit8.setFocusableInTouchMode(editable);
		goalEdit9.setFocusableInTouchMode(editable);
		goalEdit10.setFocusableInTouchMode(editable);
	}

	/**
	 * Copies goals into the ten fields and locks them again, so any edit mode is ended each time
	 * new values are shown.
	 */
	void populateFields() {
		goalEdit1.setText(goals[0]);
		goalEdit2.setText(goals[1]);
		goalEdit3.setText(goals[2]);
		goalEdit4.setText(goals[3]);
		goalEdit5.setText(goals[4]);
		goalEdit6.setText(goals[5]);
		goalEdit7.setText(goals[6]);
		goalEdit8.setText(goals[7]);
		goalEdit9.setText(goals[8]);
		goalEdit10.setText(goals[9]);
		setFieldsEditable(false);
		// Clearing focus takes the cursor out of a field that was being edited before the reload.
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			// Clear the focus left by a previous layout
			focus.clearFocus();
		}
	}

	/**
	 * Reached from both the edit button and a double tap; positions up to and including the
	 * OVERVIEW_ID resource value get a notice and stay locked.
	 */
	void editRecord() {
		boolean okayToOpen = true;

		if (selectedIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
			String noticetext = resources.getString(R.string.oopsnotice3);
			showMessage(noticetext);
			okayToOpen = false;
		}
		setFieldsEditable(okayToOpen);
	}

	//
	// Collect data from form fields and put into 'goals' array.  Call single save
	// routine.
	// 
	void collectAndSave() {
		// Each field is compared with its stored value and copied into goals only when it differs;
		// the changed flag records which positions were edited.
		if (!goalEdit1.getText().toString().equals(goals[0])) {
			goals[0] = goalEdit1.getText().toString();
			changed[0] = true;
		}
		if (!goalEdit2.getText().toString().equals(goals[1])) {
			goals[1] = goalEdit2.getText().toString();
			changed[1] = true;
		}
		if (!goalEdit3.getText().toString().equals(goals[2])) {
			goals[2] = goalEdit3.getText().toString();
			changed[2] = true;
		}
		if (!goalEdit4.getText().toString().equals(goals[3])) {
			goals[3] = goalEdit4.getText().toString();
			changed[3] = true;
		}
		if (!goalEdit5.getText().toString().equals(goals[4])) {
			goals[4] = goalEdit5.getText().toString();
			changed[4] = true;
		}
		if (!goalEdit6.getText().toString().equals(goals[5])) {
			goals[5] = goalEdit6.getText().toString();
			changed[5] = true;
		}
		if (!goalEdit7.getText().toString().equals(goals[6])) {
			goals[6] = goalEdit7.getText().toString();
			changed[6] = true;
		}
		if (!goalEdit8.getText().toString().equals(goals[7])) {
			goals[7] = goalEdit8.getText().toString();
			changed[7] = true;
		}
		if (!goalEdit9.getText().toString().equals(goals[8])) {
			goals[8] = goalEdit9.getText().toString();
			changed[8] = true;
		}
		if (!goalEdit10.getText().toString().equals(goals[9])) {
			goals[9] = goalEdit10.getText().toString();
			changed[9] = true;
		}
		// Finally, save the values
		saveGoals();
	}

	//
	// To force the spinner to update after reloadRecords as set/change selection
	// causes spinners onItemSelected to fire
	//
	void refreshSpinner() {
		// A new adapter is built because reloadRecords replaces the titles array, and the old
		// adapter still holds the previous one.
		titleAdapter = new ArrayAdapter<>
				(activity, R.layout.ma_custom_spinner, titles);
		titleAdapter.setDropDownViewResource(R.layout.ma_custom_spinner_drop_down_item);
		titleSpinner.setAdapter(titleAdapter);
		// Passing false sets the position without animation; populateFields then shows the goals
		// that loadValues read for it.
		titleSpinner.setSelection(selectedIndex, false);
		titleAdapter.notifyDataSetChanged();
		populateFields();
		setFieldsEditable(false);
	}

	//
	// Delete the entire row, all values
	//
	void deleteRecord() {
		// The same OVERVIEW_ID bound as in editRecord protects the leading rows from deletion.
		if (selectedIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
			showMessage(resources.getString(R.string.oopsnotice0));
			// can't delete this row, simply return

		} else {
			try {
				database.openReadOnly();
			}
			catch (SQLException sqle) {
				throw new Error(resources.getString(R.string.msg_cantopendbw));
			}
			// The delete matches by title text, so every row whose title equals this one is
			// removed.
			String[] selection = { titles[selectedIndex] };
			database.deleteRows(tableName, "title=?", selection);

			// Adjust selected index as will reload array
			--selectedIndex;

			// After the decrement the previous title stays selected; reloadRecords then resets the
			// index to 0 if it has gone past the end of the new titles.
			reloadRecords();

			// Reset spinner after delete; see refreshSpinner for more details
			refreshSpinner();
		}
	}

	//
	// Launch child dialog for new title
	//
	public void openNewTitleDialog() {
		String emptyString = "";

		// Refuse when the maximum number of titles is reached
		if (titles.length >= (int) Math.exp(Double.valueOf(resources.getString(R.string.NUM_ITEMS_FACTOR)))) {
			showMessage(resources.getString(R.string.oopsnotice1));
		} else {
			String[] emptyArray = { emptyString };
			// An empty one-element array with index 0 gives the editor a single blank slot;
			// onActivityResult reads the new title back from index 0.
			int selectedArrayIx = 0;  // Indicates first selection

			editFragment = new EditTextFragment();

			Bundle bundle = new Bundle();
			bundle.putString("edittext", emptyString);
			bundle.putStringArray("editdefarray", emptyArray);
			bundle.putStringArray("editcustarray", emptyArray);
			bundle.putInt("editindex", selectedArrayIx);
			bundle.putInt("exmplindex", -1);
			bundle.putString("editguidance",
					resources.getString(R.string.genmsgs0) + " " + itemId + " "
							+ resources.getString(R.string.genmsgs1) + " "
							+ String.valueOf(resources.getInteger(R.integer.MAX_TITLE_LENGTH)) + " "
							+ resources.getString(R.string.genmsgs2));

			bundle.putInt("inputlimit", resources.getInteger(R.integer.MAX_TITLE_LENGTH));
			bundle.putInt("editviewlines", resources.getInteger(R.integer.MAX_TITLE_LINES));
			// Request code 1 selects the new-title branch of onActivityResult.
			bundle.putInt("requestcode", 1);

			editFragment.setArguments(bundle);

			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// Replacing the container and adding to the back stack lets the back key return to
			// this fragment.
			ft.replace(containerId, editFragment).addToBackStack(null).commit();
		}
	}

	//
	// Launch child dialog for editing title
	//
	public void openEditTitleDialog() {
		// The first rows up to OVERVIEW_ID cannot be renamed.
		if (selectedIndex <= resources.getInteger(R.integer.OVERVIEW_ID)) {
			showMessage(resources.getString(R.string.oopsnotice2));
		} else {
			int numLines = 1;

			editFragment = new EditTextFragment();

			Bundle bundle = new Bundle();
			bundle.putString("edittext", titles[selectedIndex]);
			// The whole titles array and the current index are passed, so the edited name comes
			// back at selectedIndex in the returned array.
			bundle.putStringArray("editdefarray", titles);
			bundle.putStringArray("editcustarray", titles);
			bundle.putInt("editindex", selectedIndex);
			bundle.putInt("exmplindex", -1);
			bundle.putString("editguidance",
					resources.getString(R.string.genmsgs0) + " " + itemId + " "
							+ resources.getString(R.string.genmsgs1) + " "
							+ String.valueOf(resources.getInteger(R.integer.MAX_TITLE_LENGTH)) + " "
							+ resources.getString(R.string.genmsgs2));

			bundle.putInt("inputlimit", resources.getInteger(R.integer.MAX_TITLE_LENGTH));
			bundle.putInt("editviewlines", numLines);
			// Request code 2 selects the rename branch of onActivityResult.
			bundle.putInt("requestcode", 2);

			editFragment.setArguments(bundle);

			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(containerId, editFragment).addToBackStack(null).commit();
		}
	}

	//
	//	Take the data from all the goal textviews and send it to email via intent
	//
	public void emailGoals() {
		// Assumes activity and resources are set already (in onCreate)
		if (isEmailAvailable(activity)) {
			// The subject is itemId, the separator string and the selected title joined together.
			String emailsubject =
					itemId + resources.getString(R.string.msg_separator0) + titles[selectedIndex];

			// The body uses the text now in the fields, so unsaved edits are sent as well, each on
			// its own line after the label.
			String emailbody = resources.getString(R.string.neartermgoalslabels0)
					+ System.getProperty("line.separator") + goalEdit1.getText() 
					+ System.getProperty("line.separator") + goalEdit2.getText()
					+ System.getProperty("line.separator") + goalEdit3.getText()
					+ System.getProperty("line.separator") + goalEdit4.getText()
					+ System.getProperty("line.separator") + goalEdit5.getText()
					+ System.getProperty("line.separator") + goalEdit6.getText()
					+ System.getProperty("line.separator") + goalEdit7.getText()
					+ System.getProperty("line.separator") + goalEdit8.getText()
					+ System.getProperty("line.separator") + goalEdit9.getText()
					+ System.getProperty("line.separator") + goalEdit10.getText();

			final Intent email = new Intent(android.content.Intent.ACTION_SEND);
			email.setType("message/rfc822");
			email.putExtra(android.content.Intent.EXTRA_SUBJECT, emailsubject);
			email.putExtra(android.content.Intent.EXTRA_TEXT, emailbody);

			// The chooser lets the user pick among the mail apps that isEmailAvailable found.
			startActivity(Intent.createChooser(email, resources.getString(R.string.msg_emailfromphone)));
		} else {
			Toast.makeText(activity, resources.getString(R.string.msg_noemail), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Bundle extras;
		String[] editedTitles;
		int i;

		switch (requestCode) {
			case 1:
				// Note: code needed to prevent duplicate title
				if (resultCode == Activity.RESULT_OK) {
					extras = intent.getExtras();
					editedTitles = extras.getStringArray("returncustarray");
					// Only index 0 is read, matching the one-slot array sent by
					// openNewTitleDialog; an empty result means the user gave no title.
					newTitle = editedTitles[0];
					if (blank.equals(newTitle)) {
						// No new title, just leave
						break;
					}
					// Make sure not a duplicate title
					for (i = 0; i < titles.length; ++i) {
						// The insert happens only in the pass for the last title, once every
						// earlier title has failed to match the new one.
						if (newTitle.equals(titles[i])) {
							showMessage(resources.getString(R.string.duptitle));
							break;
						} else if (i + 1 == titles.length) {
							insertNewRecord();
							break;
						}
					}
				}
				break;
			case 2:
				if (resultCode == Activity.RESULT_OK) {
					extras = intent.getExtras();
					editedTitles = extras.getStringArray("returncustarray");
					assert editedTitles != null;
					// The rename result is read at selectedIndex, matching the index sent by
					// openEditTitleDialog.
					if (blank.equals(editedTitles[selectedIndex])) {
						// No new name for title, just leave
						break;
					}
					if (editedTitles[selectedIndex].equals(titles[selectedIndex])) {
						// No update needed if identical to old title
						break;
					}
					// Make sure not a duplicate title, skipping the title being renamed
					for (i = 0; i < titles.length; ) {
						if (editedTitles[selectedIndex].equals(titles[i])) {
							showMessage(resources.getString(R.string.duptitle));
							break;
						} else {
							if (++i == selectedIndex) {
								++i;
							}
							if (i == titles.length) {
								// The array is changed before renameRecord, which writes
								// titles[selectedIndex] to the row with that _id and then reloads.
								titles[selectedIndex] = editedTitles[selectedIndex];
								renameRecord();
								break;
							}
						}
					}
				}
				break;
		}
	}

	//
	// Class that just listens for double taps
	//
	private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Returning true marks the double tap as handled once editRecord has locked or unlocked
		 * the fields.
		 */
		@Override public boolean onDoubleTap(MotionEvent ignored) {
			NearTermGoalsFragment.this.editRecord();
			return true;
		}
	}

	//
	// Fragment onCreate reads arguments and settings and opens the database
	//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this.getActivity();

		// Without arguments the table and column names stay null, and every later query depends on
		// them.
		Bundle argumentsBundle = this.getArguments();
		if (argumentsBundle != null) {
			itemId = argumentsBundle.getString("itemid");
			spinnerPrefKey = argumentsBundle.getString("spinnerid");
			tableName = argumentsBundle.getString("tablename");
			titleColumn = argumentsBundle.getString("titlename");
			ltgColumn = argumentsBundle.getString("ltgname");
			columnPrefix = argumentsBundle.getString("colrootname");
			hints = argumentsBundle.getStringArray("hintsarray");
			containerId = argumentsBundle.getInt("toolViewId", 0);
		}
		resources = getResources();

			//
			// Just restore preferences
			//
			SharedPreferences restorePreferences = PreferenceManager.getDefaultSharedPreferences(activity);
			// Setting lastSelectedIndex to the same value stops the spinner's first selection
			// callback from reloading goals already loaded by initDatabase.
			selectedIndex = restorePreferences.getInt(spinnerPrefKey, 0);
			lastSelectedIndex = selectedIndex;

		gestureDetector = new GestureDetector(activity, new DoubleTapListener());
		// Set up the ad helper once when an ad time is stored
		if (restorePreferences.contains("launch_ad_time") && adLoader == null) {
			adLoader = new AdHelper(activity);
			String adUnitId = getString(R.string.adUnitId);
			adUnitId = adLoader.loadAd(activity, adUnitId);
			adLoader.adUnitId = adUnitId;
		}

		// Must run before onCreateView, which builds the spinner adapter from titles and fills the
		// fields from goals.
		initDatabase();

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first drops items added by the activity, leaving only event_menu's items.
		menu.clear();
		inflater.inflate(R.menu.event_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View fragView = inflater.inflate
				(R.layout.ma_near_term_goals_layout, container, false);

		((MAEditTextLayout) fragView.findViewById(R.id.nearTermGoals))
				.setListener(this);

		titleSpinner = (Spinner) fragView.findViewById(R.id.viewSpinner0);

		TextView ntgLabel0 = (TextView) fragView.findViewById(R.id.nearTermGoalsLabel0);

		goalEdit1 = (EditText) fragView.findViewById(R.id.nearTermGoalsItem01);
		goalEdit2 = (EditText) fragView.findViewById(R.id.nearTermGoalsItem02);
		goalEdit3 = (EditText) fragView.findViewById(R.id.nearTermGoalsItem03);
		goalEdit4 = (EditText) fragView.findViewById(R.id.nearTermGoalsItem04);
		goalEdit5 = (EditText) fragView.findViewById(R.id.nearTermGoalsItem05);
		goalEdit6 = (EditText) fragView.findViewById(R.id.nearTermGoalsItem06);
		goalEdit7 = (EditText) fragView.findViewById(R.id.nearTermGoalsItem07);
		goalEdit8 = (EditText) fragView.findViewById(R.id.nearTermGoalsItem08);
		goalEdit9 = (EditText) fragView.findViewById(R.id.nearTermGoalsItem09);
		goalEdit10 = (EditText) fragView.findViewById(R.id.nearTermGoalsItem10);

		bottomBar = (RelativeLayout) fragView.findViewById(R.id.nearTermGoalsBottom);

		//
		// Spinner and ArrayAdapter
		//
		titleAdapter = new ArrayAdapter<String>
				(activity, R.layout.ma_custom_spinner, titles);
		titleSpinner = (Spinner) fragView.findViewById(R.id.viewSpinner0);
		titleAdapter
				.setDropDownViewResource(R.layout.ma_custom_spinner_drop_down_item);
		titleSpinner.setAdapter(titleAdapter);
		titleSpinner.setSelection(selectedIndex);

		ArrowGradientDrawable spinnerDrawable = new ArrowGradientDrawable(activity);
		int bgleft = ContextCompat.getColor(activity, R.color.msBorderLeftColor);
		int bgright = ContextCompat.getColor(activity, R.color.msBorderRightColor);
		Drawable bckg = spinnerDrawable.buildDrawable(activity, bgleft, bgright);
		titleSpinner.setBackground(bckg);

		titleSpinner.setOnItemSelectedListener
				(new AdapterView.OnItemSelectedListener() {
                // Reset after selection, and may or may not have changed
                public void onItemSelected(AdapterView<?> parent, View v,
                                           int position, long id) {
                    selectedIndex = position;
                    // Clamps the position to one less than the same exp-based limit used in
                    // openNewTitleDialog.
                    if ( selectedIndex >= (int) Math.exp(Double.valueOf(resources.getString(R.string.NUM_ITEMS_FACTOR))) ) {
                        selectedIndex = (int) Math.exp(Double.valueOf(resources.getString(R.string.NUM_ITEMS_FACTOR))) - 1;
                    }
                    // Setting the selection again keeps the spinner in line with a clamped index.
                    titleSpinner.setSelection(selectedIndex);
                    if (selectedIndex != lastSelectedIndex) {
                        // Reload the goals of the newly selected title and show them
                        lastSelectedIndex = selectedIndex;

                        loadValues();
                        populateFields();
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

		// One shared LengthFilter caps every goal field at MAX_GOALS_LENGTH characters.
		InputFilter goalsLengthFilter[] =
			{ new InputFilter.LengthFilter(resources.getInteger(R.integer.MAX_GOALS_LENGTH)) };
		goalEdit1.setFilters(goalsLengthFilter);
		goalEdit1.setLines(resources.getInteger(R.integer.MAX_GOALS_LINES));
		goalEdit1.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent ignored) {
				// Returning true for Enter consumes that key, so no newline can be typed; every
				// other key passes through.
				return keyCode == KeyEvent.KEYCODE_ENTER;
			}
		});
		goalEdit1.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View ignored, MotionEvent motionEvent) {
				// The touch is forwarded to the double-tap detector, and returning false lets the
				// EditText handle it normally too.
				NearTermGoalsFragment.this.gestureDetector.onTouchEvent(motionEvent);
				return false;
			}
		});
		goalEdit2.setFilters(goalsLengthFilter);
		goalEdit2.setLines(resources.getInteger(R.integer.MAX_GOALS_LINES));
		goalEdit2.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent ignored) {
				return keyCode == KeyEvent.KEYCODE_ENTER;
			}
		});
		goalEdit2.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View ignored, MotionEvent motionEvent) {
				NearTermGoalsFragment.this.gestureDetector.onTouchEvent(motionEvent);
				return false;
			}
		});
		goalEdit3.setFilters(goalsLengthFilter);
		goalEdit3.setLines(resources.getInteger(R.integer.MAX_GOALS_LINES));
		goalEdit3.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent ignored) {
				return keyCode == KeyEvent.KEYCODE_ENTER;
			}
		});
		goalEdit3.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View ignored, MotionEvent motionEvent) {
				NearTermGoalsFragment.this.gestureDetector.onTouchEvent(motionEvent);
				return false;
			}
		});
		goalEdit4.setFilters(goalsLengthFilter);
		goalEdit4.setLines(resources.getInteger(R.integer.MAX_GOALS_LINES));
		goalEdit4.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent ignored) {
				return keyCode == KeyEvent.KEYCODE_ENTER;
			}
		});
		goalEdit4.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View ignored, MotionEvent motionEvent) {
				NearTermGoalsFragment.this.gestureDetector.onTouchEvent(motionEvent);
				return false;
			}
		});
		goalEdit5.setFilters(goalsLengthFilter);
		goalEdit5.setLines(resources.getInteger(R.integer.MAX_GOALS_LINES));
		goalEdit5.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent ignored) {
				return keyCode == KeyEvent.KEYCODE_ENTER;
			}
		});
		goalEdit5.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View ignored, MotionEvent motionEvent) {
				NearTermGoalsFragment.this.gestureDetector.onTouchEvent(motionEvent);
				return false;
			}
		});
		goalEdit6.setFilters(goalsLengthFilter);
		goalEdit6.setLines(resources.getInteger(R.integer.MAX_GOALS_LINES));
		goalEdit6.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent ignored) {
				return keyCode == KeyEvent.KEYCODE_ENTER;
			}
		});
		goalEdit6.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View ignored, MotionEvent motionEvent) {
				NearTermGoalsFragment.this.gestureDetector.onTouchEvent(motionEvent);
				return false;
			}
		});
		goalEdit7.setFilters(goalsLengthFilter);
		goalEdit7.setLines(resources.getInteger(R.integer.MAX_GOALS_LINES));
		goalEdit7.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent ignored) {
				return keyCode == KeyEvent.KEYCODE_ENTER;
			}
		});
		goalEdit7.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View ignored, MotionEvent motionEvent) {
				NearTermGoalsFragment.this.gestureDetector.onTouchEvent(motionEvent);
				return false;
			}
		});
		goalEdit8.setFilters(goalsLengthFilter);
		goalEdit8.setLines(resources.getInteger(R.integer.MAX_GOALS_LINES));
		goalEdit8.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent ignored) {
				return keyCode == KeyEvent.KEYCODE_ENTER;
			}
		});
		goalEdit8.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View ignored, MotionEvent motionEvent) {
				NearTermGoalsFragment.this.gestureDetector.onTouchEvent(motionEvent);
				return false;
			}
		});
		goalEdit9.setFilters(goalsLengthFilter);
		goalEdit9.setLines(resources.getInteger(R.integer.MAX_GOALS_LINES));
		goalEdit9.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent ignored) {
				return keyCode == KeyEvent.KEYCODE_ENTER;
			}
		});
		goalEdit9.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View ignored, MotionEvent motionEvent) {
				NearTermGoalsFragment.this.gestureDetector.onTouchEvent(motionEvent);
				return false;
			}
		});
		goalEdit10.setFilters(goalsLengthFilter);
		goalEdit10.setLines(resources.getInteger(R.integer.MAX_GOALS_LINES));
		goalEdit10.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent ignored) {
				return keyCode == KeyEvent.KEYCODE_ENTER;
			}
		});
		goalEdit10.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View ignored, MotionEvent motionEvent) {
				NearTermGoalsFragment.this.gestureDetector.onTouchEvent(motionEvent);
				return false;
			}
		});

		editButton = (ImageButton) fragView.findViewById(R.id.viewEditRecord);
		// Unlocks the fields for editing, the same action as a double tap.
		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View ignored) {
				NearTermGoalsFragment.this.editRecord();
			}
		});

		createButton = (ImageButton) fragView.findViewById(R.id.viewCreateNewRecord);
		createButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View ignored) {
				NearTermGoalsFragment.this.openNewTitleDialog();
			}
		});

		saveButton = (ImageButton) fragView.findViewById(R.id.viewSaveRecord);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View ignored) {
				// Writes all ten fields back to the database.
				NearTermGoalsFragment.this.collectAndSave();
			}
		});

		// Fills the fields from the goals loaded in onCreate; populateFields already locks them,
		// and the next call repeats that.
		populateFields();
		setFieldsEditable(false);

		return fragView;
	}

	@Override
	public void onDestroy() {
		// Reload the ad once its stored time has passed
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (adLoader != null && prefs.contains("launch_ad_time")) {
			// The ad reloads only after the stored launch time has passed; a missing key would
			// read as 0.
			if (System.currentTimeMillis() > prefs.getLong("launch_ad_time", 0L)) {
				String adUnitId = adLoader.adUnitId;
				adUnitId = adLoader.loadAd(activity, adUnitId);
				adLoader.adUnitId = adUnitId;
			}
		}
		// Closes the helper opened in initDatabase, so no database call may follow it.
		database.close();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each handled item returns true; any other item falls through to the base class.
		if (item.getItemId() == R.id.menu_hints_fragment) {
			FragmentManager fm = getFragmentManager();
			HintsDialogFragment hintsFragment = HintsDialogFragment.newInstance(hints);
			hintsFragment.show(fm, "fragment_ma_one_window");
			return true;
		} else if (item.getItemId() == R.id.menu_edit_title) {
			openEditTitleDialog();
			return true;
		} else if (item.getItemId() == R.id.menu_add) {
			openNewTitleDialog();
			return true;
		} else if (item.getItemId() == R.id.menu_delete) {
			deleteRecord();
			return true;
		} else if (item.getItemId() == R.id.menu_email) {
			emailGoals();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {

		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		// Saves the position under the key from the "spinnerid" argument, which onCreate reads
		// back the next time.
		prefsEditor.putInt(spinnerPrefKey, selectedIndex);
		prefsEditor.apply();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The activity title is the gentitle string followed by itemId.
		activity.setTitle(resources.getString(R.string.gentitle) + " " + itemId);
		// populateFields is called from refreshSpinner
		refreshSpinner();
	}
}
