package com.CalteLin.CalteLinLibrary;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TimePicker;

/**
 * Master activity that hosts the library's fragments and routes
 * callbacks and dialog results to them.
 */

public class MAMasterLibrary extends Activity implements
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener,

        EditTextFragment.OnSetEditorListener,
        LongTermGoalsFragment.EditorCallback,
        ClassIdFragment.ClassIdListener {

    /**
     * Id of the last selected fragment; it decides where onEditorResult forwards results.
     */
    private int currentFragmentId = 0;

    // Fragment references
    private ClassIdFragment rootFragment;
    private FiveWindowFragment fragment5;
    private LongTermGoalsFragment fragment6;
    private LongTermGoalsImageFragment fragment7;
    private MilestoneFragment fragment8;
    private NearTermGoalsFragment fragment9;
    private ItemEditorFragment fragment10;
    private RecordImageFragment fragment11;
    private PrioritizationFragment fragment12;
    private RemindersFragment fragment13;
    private ItemEditorFragment2 fragment14;
    private EditorFragment fragment15;
    private TwoWindowFragment fragment16;
    private TimerFragment fragment17;

    private EditTextFragment editTextFragment;

    private Bundle fragmentArguments;

    // Container view and layout for the fragments
    private int viewId;
    private int viewLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get fragment configuration parameters from the intent extras
        fragmentArguments = getIntent().getExtras();
        if (fragmentArguments != null) {
            // The root fragment receives these same extras as its arguments.
            currentFragmentId = fragmentArguments.getInt("classID");
            viewId = fragmentArguments.getInt("toolViewId",0);
            viewLayout = fragmentArguments.getInt("toolViewLayout",0);
        }

        // These overwrite the values read from the extras above, so the frame and layout are
        // always the library's own.
        viewId = R.id.tool_fragment_frame;
        viewLayout = R.layout.ma_fragment_tool_view;

        // Start the root fragment
        rootFragment = new ClassIdFragment();
        rootFragment.setArguments(getIntent().getExtras());
        // commit only schedules the transaction, so the frame from setContentView below exists by
        // the time the replace runs.
        getFragmentManager().beginTransaction().replace(viewId, rootFragment).commit();

        // Set the content view
        setContentView(viewLayout);

    }

    // Pass back callback from the root fragment when an element has been selected
    @Override
    public void onClassSelected(int id) {
        // Get the fragment
        FragmentManager rootFM = getFragmentManager();
        FragmentTransaction rootFT = rootFM.beginTransaction();
        // Set before the switch so onEditorResult routes to the fragment created here.
        currentFragmentId = id;


        Fragment selectedFragment;

        // Load the selected fragment
        Bundle newArguments = new Bundle();
        newArguments.putInt("toolViewId", viewId);
        newArguments.putInt("toolViewLayout", viewLayout);

        switch (currentFragmentId) {

            case 1:
                selectedFragment = new ContactUsFragment();
                break;
            case 2:
                selectedFragment = new ContactUsFragment2();
                break;
            case 3:
                selectedFragment = new DailyGoalsFragment();
                break;
            case 4:
                // Held in editTextFragment, which onEditorState also replaces with a fresh instance.
                editTextFragment = new EditTextFragment();
                selectedFragment = editTextFragment;
                break;
            case 5:
                fragment5 = new FiveWindowFragment();
                selectedFragment = fragment5;
                break;
            case 6:
                fragment6 = new LongTermGoalsFragment();
                selectedFragment = fragment6;
                break;
            case 7:
                fragment7 = new LongTermGoalsImageFragment();
                selectedFragment = fragment7;
                break;
            case 8:
                fragment8 = new MilestoneFragment();
                selectedFragment = fragment8;
                break;
            case 9:
                fragment9 = new NearTermGoalsFragment();
                selectedFragment = fragment9;
                break;
            case 10:
                fragment10 = new ItemEditorFragment();
                selectedFragment = fragment10;
                break;
            case 11:
                fragment11 = new RecordImageFragment();
                selectedFragment = fragment11;
                break;
            case 12:
                fragment12 = new PrioritizationFragment();
                selectedFragment = fragment12;
                break;
            case 13:
                fragment13 = new RemindersFragment();
                selectedFragment = fragment13;
                break;
            case 14:
                fragment14 = new ItemEditorFragment2();
                selectedFragment = fragment14;
                break;
            case 15:
                fragment15 = new EditorFragment();
                selectedFragment = fragment15;
                break;
            case 16:
                fragment16 = new TwoWindowFragment();
                selectedFragment = fragment16;
                break;
            case 17:
                fragment17 = new TimerFragment();
                selectedFragment = fragment17;
                break;
            default:
                // Unknown ids leave the current fragment in place.
                selectedFragment = null;

        }

        if (selectedFragment != null) {
            // Every selected fragment receives the launching intent's extras and the frame's ids.
            fragmentArguments.putAll(newArguments);
            selectedFragment.setArguments(fragmentArguments);
            // Added to the back stack so the back button returns to the root fragment.
            rootFM.beginTransaction()
                    .replace(viewId, selectedFragment)
                    .addToBackStack(null)
                    .commit();
        }

        rootFT.commit();

    }

    // Method to call back from library fragments on results (i.e. item use,
    //   item swap, etc.).
    @Override
    public void onEditorResult(int requestCode, int resultCode, Intent data) {

        // Results follow the last selected id. Each field is set only when its id was chosen in
        // onClassSelected. Ids 1-4 drop the result.
        switch (currentFragmentId) {
            case 5:
                fragment5.onActivityResult(requestCode, resultCode, data);
                break;
            case 6:
                // While a refresh is pending, the result goes to the milestone fragment
                if (fragment6.pendingRefresh) {
                    // fragment8 is created in openEditor, which must have run before a pending
                    // refresh routes results here.
                    fragment8.onActivityResult(requestCode, resultCode, data);
                }   else {
                    fragment6.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case 7:
                // While a refresh is pending, the result goes to the milestone fragment
                if (fragment7.pendingRefresh) {
                    fragment8.onActivityResult(requestCode, resultCode, data);
                }   else {
                    fragment7.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case 8:
                fragment8.onActivityResult(requestCode, resultCode, data);
                break;
            case 9:
                fragment9.onActivityResult(requestCode, resultCode, data);
                break;
            case 10:
                fragment10.onActivityResult(requestCode, resultCode, data);
                break;
            case 11:
                fragment11.onActivityResult(requestCode, resultCode, data);
                break;
            case 12:
                fragment12.onActivityResult(requestCode, resultCode, data);
                break;
            case 13:
                fragment13.onActivityResult(requestCode, resultCode, data);
                break;
            case 14:
                fragment14.onActivityResult(requestCode, resultCode, data);
                break;
            case 15:
                fragment15.onActivityResult(requestCode, resultCode, data);
                break;
            case 16:
                fragment16.onActivityResult(requestCode, resultCode, data);
                break;
            case 17:
                fragment17.onActivityResult(requestCode, resultCode, data);
                break;
            default:
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results go only to the root fragment; library fragments get theirs through
        // onEditorResult.
        rootFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // If the fragment stack is empty and the user pushes the back button,
        //   then close the activity as usual
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
            finishActivity();
        }   else {
            // Otherwise, pop the stack and go
            getFragmentManager().popBackStack();
        }

    }

    @Override
    public void onEditorState(Bundle editorState) {
        // Set up the notes fragment with any arguments
        editTextFragment = new EditTextFragment();
        // Replaces the current fragment with a new editor built from the given state; back returns
        // to the previous one.
        editTextFragment.setArguments(editorState);
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction()
                .replace(viewId, editTextFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void openEditor(Bundle editorState) {
        // Show the milestone fragment with the given arguments
        fragment8 = new MilestoneFragment();
        // onEditorResult and onDateSet use fragment8 while a refresh is pending.
        fragment8.setArguments(editorState);

        FragmentManager fm = getFragmentManager();
        fm.beginTransaction()
                .replace(viewId, fragment8)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Dates follow the last selected id, as onEditorResult does. While a goal fragment's refresh
     * is pending, fragment8 exists and gets the date.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // While a refresh is pending, the date goes to the milestone fragment,
        // otherwise to the long-term goals fragment
        if (currentFragmentId == 8 || (currentFragmentId == 7 && fragment7.pendingRefresh)) {
            fragment8.onDateSet(view, year, monthOfYear, dayOfMonth);
        }   else if (currentFragmentId == 7) {
            fragment7.onDateSet(view, year, monthOfYear, dayOfMonth);
        }   else if (fragment6.pendingRefresh) {
            fragment8.onDateSet(view,year, monthOfYear,dayOfMonth);
        }   else {
            fragment6.setDateValue(view, year, monthOfYear, dayOfMonth);
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Times go to the task timer for id 17, otherwise to the reminders fragment (id 13).
        if (currentFragmentId == 17) {
            fragment17.onTimeSet(view, hourOfDay, minute);
        }   else {
            fragment13.applyTime(view, hourOfDay, minute);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private void finishActivity() {

        // Finish the activity
        finish();

    }
}
