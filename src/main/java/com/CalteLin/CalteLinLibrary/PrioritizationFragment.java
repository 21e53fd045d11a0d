/*
 * Shows five priority texts for a work or home set chosen in a spinner, reading the title, default
 * and custom columns of the prioritizations table into parallel arrays when the fragment is
 * created. Each text shows its custom value, or the default when the custom one is empty or null.
 * A button or a double-tap on a field records that field's priority index and guidance, then
 * passes a bundle to the host activity through its editor listener; onActivityResult takes the
 * edited custom array back, stores the changed entry by title and redraws the fields. The spinner
 * choice is saved to shared preferences on pause and restored on create, and the options menu
 * offers hints and sending the texts by email.
 */
package com.CalteLin.CalteLinLibrary;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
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
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

//
//  Priorities Fragment Class
//

public class PrioritizationFragment extends Fragment
{
	//
	//  General Variables
	//

	EditTextFragment.OnSetEditorListener launchEditorListener;

	/**
	 * Host activity cached in onCreate; it serves as the Context for preferences, toasts, views
	 * and the database helper throughout.
	 */
	private Activity activity;
	private Resources resources;
	private AdHelper adHelper;
	private AppDatabaseHelper dbHelper;
	/**
	 * Priority slot, 0 to 4, chosen by the last edit method called; launchEditor, onActivityResult
	 * and saveCustomValue all read it, so an edit method must run before the editor result
	 * arrives.
	 */
	private int priorityIndex = 0;
	/**
	 * Prompt text built by the edit methods and sent to the editor under "editguidance".
	 */
	private String guidance = "";
	/**
	 * Row titles in table order; saveCustomValue uses titles[priorityIndex] as the key of the row
	 * to update.
	 */
	private String[] titles;

	//
	//  Arrays for default and custom values.
	//

	private String[] defaultWorkValues;
	/**
	 * Custom arrays are parallel to the default arrays, index 0 to 4; an empty or null entry means
	 * the default for that slot is shown.
	 */
	private String[] customWorkValues;
	private String[] defaultHomeValues;
	private String[] customHomeValues;

	//
	//  View Attributes
	//

	private Spinner prioritySpinner;

	private EditText immediateEditText;
	private EditText highEditText;
	private EditText mediumEditText;
	private EditText lowEditText;
	private EditText dnwEditText;

	//
	//  Preference Attributes
	//

	private int spinnerPosition = 0;
	/**
	 * Last spinner position acted on, so a selection callback repeating the current position does
	 * not redraw the fields.
	 */
	private int lastSpinnerPosition = 0;

	//
	//  Gesture Detector
	//

	private GestureDetector gestureDetector;  // needed to detect double-taps.

	/**
	 * One-based field number, 1 to 5, unlike the zero-based priorityIndex; each touch listener
	 * sets it before feeding the event to the shared gesture detector.
	 */
	private int editFieldIndex;  // used just prior to detecting a double-tap.

	/**
	 * Turns a double-tap on a field into the same editor launch as that field's button, using the
	 * field number stored by the touch listener.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDoubleTap (MotionEvent event)
		{
			switch (editFieldIndex)
			{
				case 1: editImmediate();
						break;
				case 2: editHigh();
						break;
				case 3: editMedium();
						break;
				case 4: editLow();
						break;
				case 5: editDnw();
						break;
				default: break;
			}
			// Returning true marks the double-tap as handled, even when the field number matched
			// no case.
			return true;
		}
	}

    //---------------------------------------------------------------//
    //                        Fragment Methods                       //
    //---------------------------------------------------------------//

    public PrioritizationFragment ()
    {
		/* Required empty public constructor */
    }

    //
	//  Attach listener references to activity.
	//

	private void attachListener (Activity activity)
	{
		try
		{
			// The host activity must implement the editor listener; launchEditor calls it to open
			// the editor.
			launchEditorListener = (EditTextFragment.OnSetEditorListener) activity;
		}
		catch (ClassCastException e)
		{
			// Rethrown with the activity's name so the failing host can be identified.
			throw new ClassCastException(activity.toString() + " must implement OnLaunchEditorListener");
		}
	}

	//
	// Used to check whether an email app is available.
	//

	private static boolean canSendEmail(Context context)
	{
		// An email intent typed as message/rfc822, so only apps that accept mail messages match
		// the query.
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("message/rfc822");
		PackageManager manager = context.getPackageManager();
		assert(manager != null);
		List<ResolveInfo> list = manager.queryIntentActivities(email, 0);
		// True when at least one activity can handle the intent; sendEmail shows a toast instead
		// of a chooser when none can.
		return (list.size() != 0);
	}

	//
	//  Open the database using database creation helper utility
	//

    void openDatabase()
    {
		// Database name and version come from default shared preferences, written elsewhere; the
		// fallbacks are an empty name and version 0.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		String dbName = settings.getString("db_name", "");
		int dbVersion = settings.getInt("db_version", 0);

		dbHelper = new AppDatabaseHelper(activity, dbName, dbVersion);
		// A failure to prepare or open the database ends the app with an Error carrying a
		// localized message rather than leaving the arrays unloaded.
		try { dbHelper.prepareDatabase(activity); }
		catch (IOException e) { throw new Error(resources.getString(R.string.msg_cantcreatedb)); }
		try { dbHelper.openReadOnly(); }
		catch (SQLException e) { throw new Error(resources.getString(R.string.msg_cantopendbw)); }

		// Fills the five arrays that onCreateView, refreshEditTexts and launchEditor read, so it
		// must finish before the view is built.
		loadPrioritizations();
	}

	//
	//  Load the Priority items from the database
	//

	void loadPrioritizations()
	{
		// One array is reused for each query, with only the column name changed, to read every
		// column of the prioritizations table in row order.
		String[] argumentArray = new String[1];

		argumentArray[0] = "title";
		titles = dbHelper.queryIds("prioritizations", argumentArray);

		argumentArray[0] = "defaultwork";
		defaultWorkValues = dbHelper.queryIds("prioritizations", argumentArray);

		argumentArray[0] = "customwork";
		customWorkValues = dbHelper.queryIds("prioritizations", argumentArray);

		argumentArray[0] = "defaulthome";
		defaultHomeValues = dbHelper.queryIds("prioritizations", argumentArray);

		argumentArray[0] = "customhome";
		customHomeValues = dbHelper.queryIds("prioritizations", argumentArray);
	}

	/**
	 * Mails the five texts as shown on screen, not as stored, so an empty custom value is sent as
	 * its default.
	 */
	public void sendEmail()
	{
		if (canSendEmail(activity))
		{
			// Subject joins the screen name, a separator and the work or home label at
			// spinnerPosition, such as the name plus the home label for position 1.
			String messageSubjectString = resources.getString(R.string.priosname) +
				resources.getString(R.string.msg_separator0) +
				resources.getStringArray(R.array.workhomearray)[spinnerPosition];

			// Body holds five blocks, each a label on one line and its text on the next, with a
			// blank line between blocks.
			String messageText = resources.getString(R.string.prioslabels0) +
				System.getProperty("line.separator") + immediateEditText.getText() +
				System.getProperty("line.separator") + System.getProperty("line.separator") +
				resources.getString(R.string.prioslabels1) +
				System.getProperty("line.separator") + highEditText.getText() +
				System.getProperty("line.separator") + System.getProperty("line.separator") +
				resources.getString(R.string.prioslabels2) +
				System.getProperty("line.separator") + mediumEditText.getText() +
				System.getProperty("line.separator") + System.getProperty("line.separator") +
				resources.getString(R.string.prioslabels3) +
				System.getProperty("line.separator") + lowEditText.getText() +
				System.getProperty("line.separator") + System.getProperty("line.separator") +
				resources.getString(R.string.prioslabels4) +
				System.getProperty("line.separator") + dnwEditText.getText();

			final Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");

			emailIntent.putExtra(Intent.EXTRA_SUBJECT, messageSubjectString);
			emailIntent.putExtra(Intent.EXTRA_TEXT, messageText);

			// A chooser lets the user pick among the mail apps found by canSendEmail.
			startActivity(Intent.createChooser(emailIntent, resources.getString(R.string.msg_emailfromphone)));
		}
		else Toast.makeText(activity, resources.getString(R.string.msg_noemail), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Position 0 shows the work arrays and 1 the home arrays; any other position leaves the fields
	 * as they are.
	 */
	void refreshEditTexts()
	{
		switch (spinnerPosition)
		{
			// Checks an empty or null custom entry: if customWorkValues[0] is "" or null the field
			// gets defaultWorkValues[0], otherwise the custom text; the same test repeats for
			// slots 1 to 4.
			case 0:	if ("".equals(customWorkValues[0]) | (customWorkValues[0] == null)) immediateEditText.setText(defaultWorkValues[0]);
					else immediateEditText.setText(customWorkValues[0]);
					if ("".equals(customWorkValues[1]) | (customWorkValues[1] == null)) highEditText.setText(defaultWorkValues[1]);
					else highEditText.setText(customWorkValues[1]);
					if ("".equals(customWorkValues[2]) | (customWorkValues[2] == null)) mediumEditText.setText(defaultWorkValues[2]);
					else mediumEditText.setText(customWorkValues[2]);
					if ("".equals(customWorkValues[3]) | (customWorkValues[3] == null)) lowEditText.setText(defaultWorkValues[3]);
					else lowEditText.setText(customWorkValues[3]);
					if ("".equals(customWorkValues[4]) | (customWorkValues[4] == null)) dnwEditText.setText(defaultWorkValues[4]);
					else dnwEditText.setText(customWorkValues[4]);
					break;
			// Same custom-over-default choice as the work case, applied to the home arrays.
			case 1:	if ("".equals(customHomeValues[0]) | (customHomeValues[0] == null)) immediateEditText.setText(defaultHomeValues[0]);
					else immediateEditText.setText(customHomeValues[0]);
					if ("".equals(customHomeValues[1]) | (customHomeValues[1] == null)) highEditText.setText(defaultHomeValues[1]);
					else highEditText.setText(customHomeValues[1]);
					if ("".equals(customHomeValues[2]) | (customHomeValues[2] == null)) mediumEditText.setText(defaultHomeValues[2]);
					else mediumEditText.setText(customHomeValues[2]);
					if ("".equals(customHomeValues[3]) | (customHomeValues[3] == null)) lowEditText.setText(defaultHomeValues[3]);
					else lowEditText.setText(customHomeValues[3]);
					if ("".equals(customHomeValues[4]) | (customHomeValues[4] == null)) dnwEditText.setText(defaultHomeValues[4]);
					else dnwEditText.setText(customHomeValues[4]);
					break;
			default: break;
		}
    }

    //
	//  Launch editor methods.
	//

	void editImmediate()
	{
		// Slot 0 pairs with field number 1 in the double-tap switch; each edit method sets its
		// slot and guidance before launching the editor.
		priorityIndex = 0;
		// Guidance reads as the slot's prompt, a space, the maximum length from resources, a space
		// and a shared closing text.
		guidance = resources.getString(R.string.priosmsgs0) + " " +
				String.valueOf(resources.getInteger(R.integer.MAX_PRIO_LENGTH)) + " " +
				resources.getString(R.string.priosmsgs5);

        launchEditor();
	}

	void editHigh()
	{
		priorityIndex = 1;
		guidance = resources.getString(R.string.priosmsgs1) + " " +
				String.valueOf(resources.getInteger(R.integer.MAX_PRIO_LENGTH)) + " " +
				resources.getString(R.string.priosmsgs5);

        launchEditor();
	}

	void editMedium()
	{
		priorityIndex = 2;
		guidance = resources.getString(R.string.priosmsgs2) + " " +
				String.valueOf(resources.getInteger(R.integer.MAX_PRIO_LENGTH)) + " " +
				resources.getString(R.string.priosmsgs5);

        launchEditor();
	}

	void editLow()
	{
		priorityIndex = 3;
		guidance = resources.getString(R.string.priosmsgs3) + " " +
				String.valueOf(resources.getInteger(R.integer.MAX_PRIO_LENGTH)) + " " +
				resources.getString(R.string.priosmsgs5);

        launchEditor();
	}

	void editDnw()
	{
		priorityIndex = 4;
		guidance = resources.getString(R.string.priosmsgs4) + " " +
				String.valueOf(resources.getInteger(R.integer.MAX_PRIO_LENGTH)) + " " +
				resources.getString(R.string.priosmsgs5);

        launchEditor();
	}

	//
	//  Launch the editor
	//

	void launchEditor()
	{
		// Bundle carries everything the editor needs, so it can show the text, fall back to
		// defaults and return the whole custom array.
		Bundle bundle = new Bundle();

		switch (spinnerPosition)
		{
			// Only the custom value is sent as the starting text, so it may be empty or null while
			// the field shows the default.
			case 0:	bundle.putString("edittext", customWorkValues[priorityIndex]);
					bundle.putStringArray("editdefarray", defaultWorkValues);
					bundle.putStringArray("editcustarray", customWorkValues);
					break;
			case 1:	bundle.putString("edittext", customHomeValues[priorityIndex]);
					bundle.putStringArray("editdefarray", defaultHomeValues);
					bundle.putStringArray("editcustarray", customHomeValues);
					break;
			default: break;
		}
		// The same slot index goes out under both "editindex" and "exmplindex".
		bundle.putInt("editindex", priorityIndex);
		bundle.putInt("exmplindex", priorityIndex);
		bundle.putString("editguidance", guidance);
		bundle.putInt("inputlimit", resources.getInteger(R.integer.MAX_PRIO_LENGTH));
		bundle.putInt("editviewlines", resources.getInteger(R.integer.MAX_PRIO_LINES));
		// Request code 1 is the one onActivityResult checks before it reads any result.
		bundle.putInt("requestcode", 1);

		// Hands the bundle to the host activity.
		launchEditorListener.onEditorState(bundle);
    }

    //
	//  Save edited priority value to the database.
	//

	void saveCustomValue()
	{
		ContentValues values = new ContentValues();
		String whereClause = "title=?";
		String[] whereArgs = new String[1];
		String columnName;
		// Rows are matched by title, so the title at priorityIndex selects the single row to
		// change.
		whereArgs[0] = titles[priorityIndex];

		// The toast is shown before the update runs.
		Toast.makeText(activity,resources.getString(R.string.save2db), Toast.LENGTH_SHORT).show();

		switch (spinnerPosition)
		{
			// Only the column for the current set is written, holding the custom value at
			// priorityIndex.
			case 0: columnName = "customwork";
					values.put(columnName, customWorkValues[priorityIndex]);
					break;
			case 1: columnName = "customhome";
					values.put(columnName, customHomeValues[priorityIndex]);
					break;
			default: break;
		}

		dbHelper.updateRows("prioritizations", values, whereClause, whereArgs);
		// Redraws the fields so the saved value, or its default if the saved value is empty,
		// appears at once.
		refreshEditTexts();
	}

	//
	//  Initiate handling of the return from the editor.
	//

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// Stays false unless an edited value differs from the stored one; it decides between
		// saving and just redrawing.
		Boolean valueChanged = false;

        // Results for other request codes fall through to a redraw only.
        if (requestCode == 1)
        {
			if (resultCode == Activity.RESULT_OK)
			{
				String [] editedValues;
				Bundle bundle = data.getExtras();

				editedValues = bundle.getStringArray("returncustarray");

				assert(editedValues != null);

				// A null edited entry is treated as no change.
				if (editedValues[priorityIndex] != null)
				{
					switch (spinnerPosition)
					{
						// Only the slot being edited is compared; when it differs, the whole
						// returned array replaces the stored one for that set.
						case 0: if (!editedValues[priorityIndex].equals(customWorkValues[priorityIndex]))
								{
									customWorkValues = editedValues;
									valueChanged = true;
								}
								break;
						case 1: if (!editedValues[priorityIndex].equals(customHomeValues[priorityIndex]))
								{
									customHomeValues = editedValues;
									valueChanged = true;
								}
								break;
						default: break;
					}
				}
			}
		}

        // Saving also redraws, so every path through this method refreshes the fields.
        if (valueChanged) saveCustomValue(); else refreshEditTexts();
    }

    /**
     * On API 23 and up the framework's onAttach(Context) also calls this method, so the version
     * check keeps attachListener from running twice.
     */
    @Override
	public void onAttach (Activity activity)
	{
		super.onAttach(activity);

		//
		// Only use this routine if API < 23.
		//

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) attachListener(activity);
	}

	@Override
	public void onAttach (Context context)
	{
		super.onAttach(context);

		//
		//  Only use this routine if API >= 23.
		//

		if (context instanceof Activity)
		{
			// On API 23 and up this is where the listener gets attached.
			attachListener((Activity) context);
		}
	}

	@Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Activity and resources are cached here because later methods use them without checking
        // for null.
        activity = getActivity();
        resources = getResources();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

		// Restores the work or home choice saved by onPause, defaulting to 0.
		spinnerPosition = settings.getInt("prioSpinnerpos", 0);
		// Matching the last position stops the spinner's first selection callback from redrawing
		// the fields needlessly.
		lastSpinnerPosition = spinnerPosition;

		// One detector serves all five fields; the touch listeners tell it which field is touched.
		gestureDetector = new GestureDetector(activity, new GestureListener());

        // The ad helper is created only when "launch_ad_time" is present. onDestroy() uses it
        // only if it was made here.
        if (settings.contains("launch_ad_time") && (adHelper == null))
        {
			adHelper = new AdHelper(activity);
			adHelper.adUnitId = adHelper.loadAd(activity, getString(R.string.adUnitId));
        }

		// The database is opened here so the arrays exist before onCreateView reads them.
		openDatabase();
		// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
		setHasOptionsMenu(true);
    }

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Clears items already in the menu so it holds only the standard menu.
		menu.clear();
		inflater.inflate(R.menu.std_menu, menu);
	}

    @Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragmentView = inflater.inflate(R.layout.ma_prioritization_layout, container, false);
		Button button0;
		Button button1;
		Button button2;
		Button button3;
		Button button4;

		button0 = fragmentView.findViewById(R.id.prioCstmzImm0);
		button1 = fragmentView.findViewById(R.id.prioCstmzHgh0);
		button2 = fragmentView.findViewById(R.id.prioCstmzMdm0);
		button3 = fragmentView.findViewById(R.id.prioCstmzLw0);
		button4 = fragmentView.findViewById(R.id.prioCstmzDNW0);
		immediateEditText = fragmentView.findViewById(R.id.prioImmTxt0);
		highEditText = fragmentView.findViewById(R.id.prioHighTxt0);
		mediumEditText = fragmentView.findViewById(R.id.prioMdmTxt0);
		lowEditText = fragmentView.findViewById(R.id.prioLwTxt0);
		dnwEditText = fragmentView.findViewById(R.id.prioDNWTxt0);

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(activity, R.layout.ma_custom_spinner, resources.getStringArray(R.array.workhomearray));
		prioritySpinner = fragmentView.findViewById(R.id.viewPriospinner0);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.ma_custom_spinner_drop_down_item);
		prioritySpinner.setAdapter(spinnerArrayAdapter);
		// Passing false sets the restored position without animating.
		prioritySpinner.setSelection(spinnerPosition, false);

		//
		//  Build the gradient drawable and assign it to the spinner.
		//

		ArrowGradientDrawable arrowGradientDrawable = new ArrowGradientDrawable(activity);
		prioritySpinner.setBackground(arrowGradientDrawable.buildDrawable(
				activity, ContextCompat.getColor(activity, R.color.msBorderLeftColor), ContextCompat.getColor(activity, R.color.msBorderRightColor)));

		// A new position updates spinnerPosition and redraws the fields from the other set;
		// reselecting the current position changes nothing.
		prioritySpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener()
				{

					@Override
					public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
					{
						spinnerPosition = position;
						prioritySpinner.setSelection(position);
						if (spinnerPosition != lastSpinnerPosition)
						{
							lastSpinnerPosition = position;
							refreshEditTexts();
						}
					}

					@Override
					public void onNothingSelected (AdapterView<?> parent)
					{
					}
				}
		);

		//
		//  Permanently mount the edit listener.
		//

		button0.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick (View v)
					{
						editImmediate();
					}
				}
		);

        // Each field keeps at least the resource's maximum line count, so its height stays steady
        // across texts.
        immediateEditText.setMinLines(resources.getInteger(R.integer.MAX_PRIO_LINES));
        immediateEditText.setOnKeyListener(
			new View.OnKeyListener()
			{
				@Override
				public boolean onKey (View view, int keyCode, KeyEvent keyEvent)
				{
					// Returning false leaves key events unconsumed, so the field handles them as
					// usual.
					return false;
				}
			}
		);
		immediateEditText.setOnTouchListener(
			new View.OnTouchListener()
	        {
				@Override
				public boolean onTouch (View v, MotionEvent event)
				{
					// The field number is stored before the detector sees the event, so
					// onDoubleTap reads the right field.
					editFieldIndex = 1;
					gestureDetector.onTouchEvent(event);

					// Returning false lets the field also handle the touch itself.
					return false;
				}
			}
		);

		//
		//  Permanently mount the edit listener.
		//

		button1.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick (View v)
					{
						editHigh();
					}
				}
		);

        highEditText.setMinLines(resources.getInteger(R.integer.MAX_PRIO_LINES));
        highEditText.setOnKeyListener(
			new View.OnKeyListener()
			{
				@Override
				public boolean onKey (View view, int keyCode, KeyEvent keyEvent)
				{
					return false;
				}
			}
		);
		highEditText.setOnTouchListener(
			new View.OnTouchListener()
	        {
				@Override
				public boolean onTouch (View v, MotionEvent event)
				{
					// Field number 2 leads a double-tap to editHigh.
					editFieldIndex = 2;
					gestureDetector.onTouchEvent(event);

					return false;
				}
			}
		);

		//
		//  Permanently mount the edit listener.
		//

		button2.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick (View v)
					{
						editMedium();
					}
				}
		);

        mediumEditText.setMinLines(resources.getInteger(R.integer.MAX_PRIO_LINES));
        mediumEditText.setOnKeyListener(
			new View.OnKeyListener()
			{
				@Override
				public boolean onKey (View view, int keyCode, KeyEvent keyEvent)
				{
					return false;
				}
			}
		);
		mediumEditText.setOnTouchListener(
			new View.OnTouchListener()
	        {
				@Override
				public boolean onTouch (View v, MotionEvent event)
				{
					// Field number 3 leads a double-tap to editMedium.
					editFieldIndex = 3;
					gestureDetector.onTouchEvent(event);

					return false;
				}
			}
		);

		//
		//  Permanently mount the edit listener.
		//

		button3.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick (View v)
					{
						editLow();
					}
				}
		);

        lowEditText.setMinLines(resources.getInteger(R.integer.MAX_PRIO_LINES));
        lowEditText.setOnKeyListener(
			new View.OnKeyListener()
			{
				@Override
				public boolean onKey (View view, int keyCode, KeyEvent keyEvent)
				{
					return false;
				}
			}
		);
		lowEditText.setOnTouchListener(
			new View.OnTouchListener()
	        {
				@Override
				public boolean onTouch (View v, MotionEvent event)
				{
					// Field number 4 leads a double-tap to editLow.
					editFieldIndex = 4;
					gestureDetector.onTouchEvent(event);

					return false;
				}
			}
		);

		//
		//  Permanently mount the edit listener.
		//

		button4.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick (View v)
				{
					editDnw();
				}
			}
		);

        dnwEditText.setMinLines(resources.getInteger(R.integer.MAX_PRIO_LINES));
        dnwEditText.setOnKeyListener(
			new View.OnKeyListener()
			{
				@Override
				public boolean onKey (View view, int keyCode, KeyEvent keyEvent)
				{
					return false;
				}
			}
		);
		dnwEditText.setOnTouchListener(
			new View.OnTouchListener()
	        {
				@Override
				public boolean onTouch (View v, MotionEvent event)
				{
					// Field number 5 leads a double-tap to editDnw.
					editFieldIndex = 5;
					gestureDetector.onTouchEvent(event);

					return false;
				}
			}
		);

        // Fills the fields once the views exist, since onCreate loaded the data before any view
        // was built.
        refreshEditTexts();

		return fragmentView;
	}

    @Override
    public void onDestroy ()
    {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

        // An ad loads here only when this fragment made the helper and the current time is past
        // the stored "launch_ad_time" in milliseconds.
        if (adHelper != null && settings.contains("launch_ad_time"))
			if (System.currentTimeMillis() > settings.getLong("launch_ad_time", 0))
				adHelper.adUnitId = adHelper.loadAd(activity, adHelper.adUnitId);

		// The database closes before super.onDestroy, ending the helper opened in onCreate.
		dbHelper.close();
    	super.onDestroy();
    }

    @Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
    	if (item.getItemId() == R.id.menu_hints_fragment)
    	{
    		FragmentManager fm = getFragmentManager();
    		// Hints come from a string array resource and are shown in a dialog under a fixed tag.
    		HintsDialogFragment hf = HintsDialogFragment.newInstance(resources.getStringArray(R.array.tools_prio_hints));
    		hf.show(fm, "fragment_ma_prioritizations");
    		return true;
    	}

		if (item.getItemId() == R.id.menu_email)
		{
			sendEmail();
			return true;
		}

		return super.onOptionsItemSelected(item);
    }

	@Override
	public void onPause ()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = settings.edit();

		// Saves the spinner choice for onCreate to restore; apply writes it without blocking the
		// pause.
		editor.putInt("prioSpinnerpos", spinnerPosition);
		editor.apply();

		super.onPause();
	}

	@Override
	public void onResume ()
	{
		super.onResume();

		// Sets the activity title and redraws the fields each time the fragment resumes.
		activity.setTitle(resources.getString(R.string.priostitle));

		refreshEditTexts();
	}
}
