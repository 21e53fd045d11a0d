/*
 * Shows seven daily-goal text boxes filled from the dailygoals table, lets the user unlock them
 * for editing, writes edited texts back and can mail them all. onCreateView builds the boxes, then
 * loadGoals reads titles and texts into two arrays paired by index, and showGoals copies the texts
 * into the boxes in a fixed order with touch focus locked. A double tap or the edit button unlocks
 * the boxes. saveGoals compares each box with its cached text and marks differing indexes in
 * changedFlags, and writeChangedGoals updates each marked row by its title. Keyboard visibility
 * hides or restores the bottom buttons.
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
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

/**
 * Registered with the MAEditTextLayout in onCreateView, so onKeyboardStateChanged is called when
 * the soft keyboard appears or hides.
 */
public class DailyGoalsFragment extends Fragment
			implements MAEditTextLayout.OnKeyboardVisibilityListener {  

	private EditText accomplish10Text;
	private EditText accomplish20Text;
	private EditText accomplish30Text;
	private EditText doThingsText;
	private EditText learnMoreText;
	private EditText improveText;
	private EditText commitmentText;
	private GestureDetector gestureDetector;
	private AppDatabaseHelper database;

	/**
	 * Title column values from dailygoals, used as the row key in writeChangedGoals; goalTitles[i]
	 * names the row whose text is goalTexts[i].
	 */
	private String[] goalTitles;
	/**
	 * Cached goal texts: indexes 0 to 2 are the three accomplish boxes, then do-things,
	 * learn-more, improve and commitment; saveGoals compares box contents against these.
	 */
	private String[] goalTexts;
	/**
	 * One flag per box in goalTexts order, set in saveGoals and read in writeChangedGoals. That
	 * loop runs to goalTexts.length, so dailygoals needs exactly seven rows: more would index past
	 * this array, and fewer would fail in showGoals.
	 */
	private final boolean changedFlags[] = {false,false,false,false,false,false,false};
	private AdHelper adManager;	
	private ImageButton editGoalsButton;	
	private ImageButton saveGoalsButton;	
	private RelativeLayout bottomLayout;
	/**
	 * True while the keyboard is shown and the save and edit buttons are detached from
	 * bottomLayout; starts false, matching the buttons as inflated.
	 */
	private Boolean editMode = false;
	
	/**
	 * Set in onCreate; loadGoals, the toasts, the preference reads and the mail check all need
	 * these before onCreateView runs.
	 */
	private Activity activity;
	private Resources resources;
		
	/** Determine if activity is available for "send email" intent. */
	private static boolean canSendEmail(Context context) {
		// The message/rfc822 type limits matches to apps that handle mail messages, the same
		// intent emailGoals later sends.
		Intent mailer  = new Intent(Intent.ACTION_SEND); 
		mailer.setType("message/rfc822");	
	    PackageManager pm = context.getPackageManager();
	    assert pm != null;
	    // Flags 0 adds no match restrictions; an empty list means no activity can take the send
	    // intent, so emailGoals shows a toast instead.
	    List<ResolveInfo> activityList = pm.queryIntentActivities(mailer, 0);
	    return !(activityList.size()==0); 		// true if some app can handle the email intent
	}	

	/**
	 * Called from onCreateView after every box exists, because showGoals writes into them. The
	 * database name and version come from default preferences and fall back to an empty name and 0
	 * when absent.
	 */
	void loadGoals() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String dbName = prefs.getString("db_name", "");
		int dbVersion = prefs.getInt("db_version", 0);
		database = new AppDatabaseHelper(activity,dbName,dbVersion);
		
		try {
			database.prepareDatabase(activity);
		} catch (IOException e) {
			// Failures are rethrown as Error, which is unchecked and caught nowhere here, so a
			// database that cannot be prepared or opened ends the app instead of showing empty
			// goals.
			throw new Error(resources.getString(R.string.msg_cantcreatedb));
		}
		
		try {
			database.openWritable();
		} catch (SQLException sqle){
			throw new Error(resources.getString(R.string.msg_cantopendbw));
		}
		
		// The same one-element array is reused for the second query by swapping its column, so
		// both arrays come from dailygoals and are then paired by position.
		String[] fields = {"title"};
		goalTitles = database.queryIds("dailygoals", fields);		
		fields[0] = "goaltext";
		goalTexts = database.queryIds("dailygoals",fields);
  		
		//close the database
		database.close();	
		
		// Runs after close because it uses only the cached goalTexts, not the database.
		showGoals();
	}
		
    // double tap on a goal field enables editing
    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Only double taps are handled; other gestures keep the SimpleOnGestureListener defaults,
		 * and returning true reports the double tap as consumed.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent evt) {		
			enableEditing();
			return true;
		}
	}
	
    /**
     * The guards make each change happen once. A second removal would do nothing, and a second add
     * would throw, because a view that already has a parent cannot be added again.
     */
    @Override public void onKeyboardStateChanged(boolean visible) {
    	if (visible) {
    		if (editMode) {
    			return;
    		} else {
           		bottomLayout.removeView(saveGoalsButton);
        		bottomLayout.removeView(editGoalsButton);
        		editMode = true;
    		}
    	} else {
    		if (!editMode) {
    			return;
    		} else {
    			// Re-adding appends the buttons as the last children, save before edit; their
    			// placement still comes from the layout params they kept while removed.
    			bottomLayout.addView(saveGoalsButton);
        		bottomLayout.addView(editGoalsButton);
        		editMode = false;
    		}
    	}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
     	activity = getActivity();
    	resources = getResources();

    	activity.setTitle(resources.getString(R.string.goalstitle));
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    	
	    // One detector serves all seven boxes. Each box's touch listener feeds it events, so a
	    // double tap on any box calls enableEditing.
	    gestureDetector = new GestureDetector(activity,new DoubleTapListener());
		
	    // Ads are set up only once a launch_ad_time preference exists, and the null check skips
	    // setup when a helper is already held.
	    if (prefs.contains("launch_ad_time")
	    	&& 	adManager==null) {
	    	adManager = new AdHelper(activity);
	    	// The id that loadAd returns is stored on the helper, so onDestroy can reload the ad
	    	// with it.
	    	adManager.adUnitId = adManager.loadAd(activity,getString(R.string.adUnitId));
	    }
	    
		setHasOptionsMenu(true);	//this is necessary to get the onCreateOptionsMenu called. 
	}
	
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);
		// Clearing first drops items already in the menu, so only goals_menu items reach
		// onOptionsItemSelected.
		menu.clear();
		inflater.inflate(R.menu.goals_menu, menu);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.ma_daily_goals_layout, container, false);
        ((MAEditTextLayout)rootView.findViewById(R.id.dailyGoals))
    		.setListener(this);
  		
		// One filter array is shared by all seven boxes and caps each at MAX_GOALS_LENGTH
		// characters.
		InputFilter[] thisFilters = new InputFilter[1];
		thisFilters[0] = new InputFilter.LengthFilter(resources.getInteger(R.integer.MAX_GOALS_LENGTH));
		accomplish10Text=(EditText)rootView.findViewById(R.id.dailyGoalsAcmpBx10);
		accomplish10Text.setFilters(thisFilters);
		// setLines fixes the visible height at MAX_GOALS_LINES rows.
		accomplish10Text.setLines(resources.getInteger(R.integer.MAX_GOALS_LINES));
   		accomplish10Text.setOnKeyListener(new View.OnKeyListener() {
   			@Override	public boolean onKey(View v, int keyCode, KeyEvent event) {				
   				// Returning true for Enter, on both key down and key up, consumes the key, so a
   				// key-event Enter never inserts a newline.
   				if (keyCode == KeyEvent.KEYCODE_ENTER) {
   					return true;	
   				} else {
   					return false;
   				}
   			}	
   		});
		accomplish10Text.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				// The detector only watches; returning false lets the EditText handle the touch
				// itself, so cursor placement and focus still work once editing is enabled.
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});
		// Same setup as the first box: shared length filter, fixed lines, Enter swallowed, touches
		// forwarded to the detector.
		accomplish20Text=(EditText)rootView.findViewById(R.id.dailyGoalsAcmpBx20);
		accomplish20Text.setFilters(thisFilters);
		accomplish20Text.setLines(resources.getInteger(R.integer.MAX_GOALS_LINES));
		accomplish20Text.setOnKeyListener(new View.OnKeyListener() {
			@Override public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					return true;	
				} else {
					return false;
				}
			}
		});
		accomplish20Text.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});
		accomplish30Text=(EditText)rootView.findViewById(R.id.dailyGoalsAcmpBx30);
		accomplish30Text.setFilters(thisFilters);
		accomplish30Text.setLines(resources.getInteger(R.integer.MAX_GOALS_LINES));
		accomplish30Text.setOnKeyListener(new View.OnKeyListener() {
			@Override public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					return true;	
				} else {
					return false;
				}
			}
		});
		accomplish30Text.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});
		
		// The remaining boxes repeat that setup. Which goalTexts index each box shows is set by
		// the order in showGoals, not by these ids.
		doThingsText=(EditText)rootView.findViewById(R.id.dailyGoalsDoThsBx0);
		doThingsText.setFilters(thisFilters);
		doThingsText.setLines(resources.getInteger(R.integer.MAX_GOALS_LINES));
		doThingsText.setOnKeyListener(new View.OnKeyListener() {
			@Override public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					return true;	
				} else {
					return false;
				}
			}
		});
		doThingsText.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});

		learnMoreText=(EditText)rootView.findViewById(R.id.dailyGoalsLrnMrBx0);
		learnMoreText.setFilters(thisFilters);
		learnMoreText.setLines(resources.getInteger(R.integer.MAX_GOALS_LINES));
		learnMoreText.setOnKeyListener(new View.OnKeyListener() {
			@Override public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					return true;	
				} else {
					return false;
				}
			}
		});
		learnMoreText.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});

		improveText=(EditText)rootView.findViewById(R.id.dailyGoalsImprvBx0);
		improveText.setFilters(thisFilters);
		improveText.setLines(resources.getInteger(R.integer.MAX_GOALS_LINES));
		improveText.setOnKeyListener(new View.OnKeyListener() {
			@Override public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					return true;	
				} else {
					return false;
				}
			}
		});
		improveText.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});

		commitmentText=(EditText)rootView.findViewById(R.id.dailyGoalsCmmBx0);
		commitmentText.setFilters(thisFilters);
		commitmentText.setLines(resources.getInteger(R.integer.MAX_GOALS_LINES));
		commitmentText.setOnKeyListener(new View.OnKeyListener() {
			@Override public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					return true;	
				} else {
					return false;
				}
			}
		});
		commitmentText.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});

		bottomLayout=(RelativeLayout)rootView.findViewById(R.id.dailyGoalsBottom);
		
		editGoalsButton=(ImageButton)rootView.findViewById(R.id.dailyGoalseditgoals0);
				editGoalsButton.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						enableEditing();
					}
				});
		saveGoalsButton=(ImageButton)rootView.findViewById(R.id.dailyGoalssavegoals0);
				// Save works even if editing was never enabled; saveGoals then finds no box that
				// differs from the cache.
				saveGoalsButton.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						saveGoals();
					}
				});
		
		// Loading comes last because showGoals writes into the boxes looked up above.
		loadGoals();
	
		return rootView;
	}
    
	/**
	 * Only unlocks touch focus and leaves the text as is. showGoals is what locks the boxes again,
	 * and it runs only during loading.
	 */
	void enableEditing() {
		accomplish10Text.setFocusableInTouchMode(true);
		accomplish20Text.setFocusableInTouchMode(true);
		accomplish30Text.setFocusableInTouchMode(true);
		doThingsText.setFocusableInTouchMode(true);
		learnMoreText.setFocusableInTouchMode(true);
		improveText.setFocusableInTouchMode(true);
		commitmentText.setFocusableInTouchMode(true);
	}
	/**
	 * Assumes goalTexts has at least seven entries; fewer rows in dailygoals would throw
	 * ArrayIndexOutOfBoundsException here.
	 */
	void showGoals() {
    	accomplish10Text.setText(goalTexts[0]);
    	accomplish10Text.setFocusableInTouchMode(false);
    	accomplish20Text.setText(goalTexts[1]);
    	accomplish20Text.setFocusableInTouchMode(false);
    	accomplish30Text.setText(goalTexts[2]);
    	accomplish30Text.setFocusableInTouchMode(false);
    	doThingsText.setText(goalTexts[3]);
    	doThingsText.setFocusableInTouchMode(false);
    	learnMoreText.setText(goalTexts[4]);
    	learnMoreText.setFocusableInTouchMode(false);
    	improveText.setText(goalTexts[5]);
    	improveText.setFocusableInTouchMode(false);
    	commitmentText.setText(goalTexts[6]);
    	commitmentText.setFocusableInTouchMode(false);
	}
	/**
	 * A box that differs from its cached text updates the cache and sets its flag. Example: box 3
	 * reads Run while goalTexts[3] is Walk, so goalTexts[3] becomes Run and changedFlags[3]
	 * becomes true.
	 */
	void saveGoals() {
		String newText;

		newText = accomplish10Text.getText().toString();
		// A null cached value compares unequal, so that box counts as changed.
		if (!newText.equals(goalTexts[0])) {
			goalTexts[0] = newText;
			changedFlags[0] = true;
		}
		newText = accomplish20Text.getText().toString();
		if (!newText.equals(goalTexts[1])) {
			goalTexts[1] = newText;
			changedFlags[1] = true;
		}
		newText = accomplish30Text.getText().toString();
		if (!newText.equals(goalTexts[2])) {
			goalTexts[2] = newText;
			changedFlags[2] = true;
		}
		newText = doThingsText.getText().toString();
		if (!newText.equals(goalTexts[3])) {
			goalTexts[3] = newText;
			changedFlags[3] = true;
		}
		newText = learnMoreText.getText().toString();
		if (!newText.equals(goalTexts[4])) {
			goalTexts[4] = newText;
			changedFlags[4] = true;
		}
		newText = improveText.getText().toString();
		if (!newText.equals(goalTexts[5])) {
			goalTexts[5] = newText;
			changedFlags[5] = true;
		}
		newText = commitmentText.getText().toString();
		if (!newText.equals(goalTexts[6])) {
			goalTexts[6] = newText;
			changedFlags[6] = true;
		}	
		
		writeChangedGoals();
	}

	void writeChangedGoals() {	
		try {
			database.openReadOnly();
		} catch (SQLException sqle){
			throw new Error(resources.getString(R.string.msg_cantopendbw));
		}
		
		// Makes the save toast appear once per call, and only when at least one flag is set.
		boolean informedSaving = false;		
		
		// One ContentValues and one argument array are reused for every row; clear removes the
		// previous row's value before the new text is put.
		ContentValues values = new ContentValues();
		String[] idArray = new String[1];
		idArray[0] = goalTitles[0];
		// Loops over every cached text and relies on changedFlags and goalTitles being at least as
		// long.
		for (int idx=0; idx < goalTexts.length; idx++) {
			if (!changedFlags[idx]) {continue;}
			
			if (!informedSaving) {
				Toast.makeText(activity, resources.getString(R.string.save2db), Toast.LENGTH_SHORT).show();
				informedSaving = true;
			}
		
			values.clear();
			values.put("goaltext", goalTexts[idx]);
			idArray[0] = goalTitles[idx];
			// The title is bound through the ? placeholder instead of being spliced into the where
			// clause; rows that share a title all receive the same text.
			database.updateRows("dailygoals",values,"title=?",idArray);
		}
	}
	
	/**
	 * Reads the boxes directly, not goalTexts, so unsaved edits are included in the mail.
	 */
	public void emailGoals( ) {
//Create the email message with text from edit boxes
//@formatter:off   
	    if (canSendEmail(activity)) { 	
	    	String subject = resources.getString(R.string.goalsname);
	    	String body; 
	    	// Each section is a label line, then its box lines, then a blank line; the commitment
	    	// text ends the body with no trailing separator.
	    	body = resources.getString(R.string.goalslabels1) + System.getProperty("line.separator");   
	    	body += accomplish10Text.getText() + System.getProperty("line.separator");    	
	    	body += accomplish20Text.getText() + System.getProperty("line.separator");    	
	    	body += accomplish30Text.getText() + System.getProperty("line.separator");    	
	    	body += System.getProperty("line.separator");
	    	body += resources.getString(R.string.goalslabels2) + System.getProperty("line.separator");
	    	body += doThingsText.getText() + System.getProperty("line.separator");
	    	body += System.getProperty("line.separator");
	    	body += resources.getString(R.string.goalslabels3) + System.getProperty("line.separator");
	    	body += learnMoreText.getText() + System.getProperty("line.separator");
	    	body += System.getProperty("line.separator");
	    	body += resources.getString(R.string.goalslabels4) + System.getProperty("line.separator");
	    	body += improveText.getText() + System.getProperty("line.separator");
	    	body += System.getProperty("line.separator");
	    	body += resources.getString(R.string.goalslabels5) + System.getProperty("line.separator");
	    	body += commitmentText.getText();	    	
			Intent mailer  = new Intent(Intent.ACTION_SEND); 
			mailer.setType("message/rfc822");	
			mailer.putExtra(Intent.EXTRA_SUBJECT, subject); 
			mailer.putExtra(Intent.EXTRA_TEXT, body);			
			// The chooser lets the user pick among the apps that match this mail intent, the same
			// match canSendEmail checked.
			startActivity(Intent.createChooser(mailer,resources.getString(R.string.msg_emailfromphone)));
	    } else {
		    //if there is no email app available, post to user and exit handler 
			Toast.makeText(activity, resources.getString(R.string.msg_noemail),
					Toast.LENGTH_SHORT).show();
	    }       
// @formatter:on  
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks an item as handled; ids not matched here go to the superclass.
        if (item.getItemId() == R.id.menu_hints_fragment) { 
            FragmentManager fm = getFragmentManager();
            HintsDialogFragment hintDialog = HintsDialogFragment.newInstance(
            		resources.getStringArray(R.array.tools_dg_hints));    	
            // The tag names this dialog in the fragment manager.
            hintDialog.show(fm, "fragment_ma_dailygoals");
            return true;
    	}
    	if (item.getItemId() == R.id.menu_save) {
    	saveGoals();
    	return true;
    	}
    	if (item.getItemId() == R.id.menu_email) {
    	emailGoals();
    	return true;
    	}
        return super.onOptionsItemSelected(item);
	}
		
	/**
	 * onPause and onResume only defer to the superclass.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}
	
    @Override
    public void onResume() {
		super.onResume();
    }

	@Override
	public void onDestroy() {
		// The ad reloads only after the current time has passed launch_ad_time; the contains check
		// means the 0 default is never used.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (adManager != null && prefs.contains("launch_ad_time") 
			&& 	System.currentTimeMillis() > prefs.getLong("launch_ad_time", 0)) {	    
			adManager.adUnitId = adManager.loadAd(activity,adManager.adUnitId);
		}
		// Closes the helper built in loadGoals; writeChangedGoals does not close it after its
		// updates.
		database.close();
		super.onDestroy();
	}
}
