package com.CalteLin.MoodSentry;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.CalteLin.CalteLinLibrary.DailyGoalsFragment;
import com.CalteLin.CalteLinLibrary.EditTextFragment;
import com.CalteLin.CalteLinLibrary.HintsDialogFragment;
import com.CalteLin.CalteLinLibrary.ItemEditorFragment;
import com.CalteLin.CalteLinLibrary.ItemEditorFragment2;
import com.CalteLin.CalteLinLibrary.LongTermGoalsFragment;
import com.CalteLin.CalteLinLibrary.MilestoneFragment;
import com.CalteLin.CalteLinLibrary.NearTermGoalsFragment;
import com.CalteLin.CalteLinLibrary.PrioritizationFragment;
import com.CalteLin.CalteLinLibrary.TimerFragment;

public class MSListThrivingTools extends Activity
                           implements MainFragment.OnMainListener,
                                      DatePickerDialog.OnDateSetListener,
                                      TimePickerDialog.OnTimeSetListener,
                                      EditTextFragment.OnSetEditorListener,
                                      LongTermGoalsFragment.EditorCallback {

   private int toolFrameId;
   private int toolLayoutId;
   private Resources resources;

   // Selection fragment and paneMode (1 = one pane, 2 = two panes)...
   private int paneMode;
   /**
    * Index of the current tool, 0 to 6, matching the cases in onMainItemSelected and
    * onEditorResult.
    */
   private int selectedTool = 0;

   // Tool fragments...
   private DailyGoalsFragment     dailyGoalsFragment;
   private ItemEditorFragment2    eventPrepFragment;
   private ItemEditorFragment     idealSelfFragment;
   private LongTermGoalsFragment  longTermGoalsFragment;
   private TimerFragment          taskTimerFragment;
   private NearTermGoalsFragment  nearTermGoalsFragment;
   private PrioritizationFragment prioritizationFragment;

   // Fragment for a particular long-term goal...
   private MilestoneFragment  longTermGoalViewFragment;

   // Info from the launching intent for opening long-term goals directly...
   private int     longTermGoalNum;
   private int     ltgMilestoneNum;
   private boolean launchLongTermGoals;


   /***************************************************************************/
   // Extract long-term goal launch info from the intent extras, if present...

   private void loadLongTermGoalExtras () {

      longTermGoalNum = 0;
      ltgMilestoneNum = 0;
      launchLongTermGoals = false;

      // getExtras() is null when the activity was started without extras, so the flag stays false.
      Bundle extras = getIntent().getExtras();

      if (extras != null)
         if (extras.getBoolean("launchlongtermgoals",false)) {
            longTermGoalNum = extras.getInt("longtermgoalnum",0);
            ltgMilestoneNum = extras.getInt("ltgmilestonenum",0);
            // This is always true here, since the enclosing check has already tested the same key.
            launchLongTermGoals = extras.getBoolean("launchlongtermgoals",false);
            // Removing the launch extras from the intent keeps them from being seen again, so a
            // later onResume does not reopen the long-term goals tool a second time.
            getIntent().removeExtra("longtermgoalnum");
            getIntent().removeExtra("ltgmilestonenum");
            getIntent().removeExtra("launchlongtermgoals");
         }
   }


   /***************************************************************************/
   // Close this activity...

   public void closeTools () {
      finish();
   }


   /***************************************************************************/

   // Put a tool fragment into view (called by the main fragment)...

   @Override
   public void onMainItemSelected (int position) {

      // Begin a fragment transaction for the frame...

      FragmentTransaction transaction = getFragmentManager().beginTransaction();

      // Clean up the backstack in case there is an editor in it...

      if (getFragmentManager().getBackStackEntryCount() > 0)
         getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

      // Save the selected tool so we can go back to it...

      selectedTool = position;

      // Set up required parameters...

      Bundle bundle = new Bundle();
      // Every tool gets the frame and layout it should load into, which differ between one and two
      // pane mode.
      bundle.putInt("toolViewId", toolFrameId);
      bundle.putInt("toolViewLayout", toolLayoutId);

      // Load requested item view into the tool frame at the end of the
      // current transaction...

      switch (position) {

         // Daily Goals (Class ID = 3)

         case 0:
            bundle.putInt("classID",3);
            dailyGoalsFragment = new DailyGoalsFragment();
            dailyGoalsFragment.setArguments(bundle);
            // replace() removes whatever the frame holds. In one pane mode that is the list, which
            // the back stack entry added below restores.
            transaction.replace(toolFrameId,dailyGoalsFragment);
            break;

         // Event Prep (Class ID = 14)

         case 1:
            // The class ID and the string resources below set up the generic item editor for this
            // tool.
            bundle.putInt("classID",14);

            bundle.putString("itemid",resources.getString(R.string.eventprepitemid));
            bundle.putString("spinnerid",resources.getString(R.string.eventprepspinnerid));
            bundle.putString("tablename",resources.getString(R.string.eventpreptablename));
            bundle.putString("titlename",resources.getString(R.string.eventpreptitlename));
            bundle.putString("labels0",resources.getString(R.string.eventpreplabels0));
            bundle.putString("labels1",resources.getString(R.string.eventpreplabels1));
            bundle.putString("labels2",resources.getString(R.string.eventpreplabels2));

            bundle.putString("col1name",resources.getString(R.string.eventprepcolumn1));
            bundle.putString("col1guide0",resources.getString(R.string.eventprepmsgs0));
            bundle.putString("col1guide1",resources.getString(R.string.eventprepmsgs1));
            bundle.putString("col1guide2",resources.getString(R.string.eventprepmsgs2));
            bundle.putString("col2name",resources.getString(R.string.eventprepcolumn2));
            bundle.putString("col2guide0",resources.getString(R.string.eventprepmsgs3));
            bundle.putString("col2guide1",resources.getString(R.string.eventprepmsgs4));
            bundle.putString("col2guide2",resources.getString(R.string.eventprepmsgs5));
            bundle.putString("col3name",resources.getString(R.string.eventprepcolumn3));
            bundle.putString("col3guide0",resources.getString(R.string.eventprepmsgs6));
            bundle.putString("col3guide1",resources.getString(R.string.eventprepmsgs7));
            bundle.putString("col3guide2",resources.getString(R.string.eventprepmsgs8));

            bundle.putInt("newitems",3);

            bundle.putStringArray("hintsarray",
                   resources.getStringArray(R.array.eventprephints));

            eventPrepFragment = new ItemEditorFragment2();
            eventPrepFragment.setArguments(bundle);
            transaction.replace(toolFrameId,eventPrepFragment);
            break;

         // Ideal Self (no class ID)

         case 2:
            bundle.putString("itemid",resources.getString(R.string.idealselfitemid));
            bundle.putString("spinnerid",resources.getString(R.string.idealselfspinnerid));
            bundle.putString("tablename",resources.getString(R.string.idealselftablename));
            bundle.putString("titlename",resources.getString(R.string.idealselftitlename));
            bundle.putString("labels0",resources.getString(R.string.idealselflabels0));

            bundle.putString("col1name",resources.getString(R.string.idealselfcolumn1));
            bundle.putString("col1guide0",resources.getString(R.string.idealselfmsgs0));
            bundle.putString("col1guide1",resources.getString(R.string.idealselfmsgs1));
            bundle.putString("col1guide2",resources.getString(R.string.idealselfmsgs2));

            bundle.putStringArray("hintsarray",
                    resources.getStringArray(R.array.idealselfhints));

            idealSelfFragment = new ItemEditorFragment();
            idealSelfFragment.setArguments(bundle);
            transaction.replace(toolFrameId, idealSelfFragment);
            break;

         // Long Term Goals (Class ID = 6)

         case 3:
            bundle.putInt("classID",6);
            bundle.putString("itemid",resources.getString(R.string.longtermgoalsitemid));
            bundle.putString("spinnerid",resources.getString(R.string.longtermgoalsspinnerid));
            bundle.putString("tablename",resources.getString(R.string.longtermgoalstablename));
            bundle.putString("titlename",resources.getString(R.string.longtermgoalstitlename));
            bundle.putString("startname",resources.getString(R.string.longtermgoalsstartdate));
            bundle.putString("endname",resources.getString(R.string.longtermgoalsenddate));
            bundle.putString("imagename",resources.getString(R.string.longtermgoalsimage1));
            bundle.putString("ms1name",resources.getString(R.string.longtermgoalsmsbtn1));
            bundle.putString("ms2name",resources.getString(R.string.longtermgoalsmsbtn2));
            bundle.putString("ms3name",resources.getString(R.string.longtermgoalsmsbtn3));
            bundle.putString("ms4name",resources.getString(R.string.longtermgoalsmsbtn4));
            bundle.putString("ms5name",resources.getString(R.string.longtermgoalsmsbtn5));
            bundle.putString("col1name",resources.getString(R.string.longtermgoalscolumn1));
            bundle.putString("col1guide0",resources.getString(R.string.longtermgoalsmsgs0));
            bundle.putString("col1guide1",resources.getString(R.string.longtermgoalsmsgs1));
            bundle.putString("col1guide2",resources.getString(R.string.longtermgoalsmsgs2));
            bundle.putString("labels0",resources.getString(R.string.longtermgoalslabels0));
            bundle.putString("labels1",resources.getString(R.string.longtermgoalslabels1));
            bundle.putString("labels2",resources.getString(R.string.longtermgoalslabels2));

            bundle.putStringArray("hintsarray",
                    resources.getStringArray(R.array.longtermgoalshints));

            // Passing the goal and milestone numbers lets the fragment open that goal directly
            // instead of the list.
            if (launchLongTermGoals) {
               bundle.putInt("longtermgoalnum",longTermGoalNum);
               bundle.putInt("ltgmilestonenum",ltgMilestoneNum);
               bundle.putBoolean("launchlongtermgoals",launchLongTermGoals);
               // Clear the flag once it has been handed to the fragment, so choosing Long Term
               // Goals from the list later opens the plain list rather than the same goal again.
               launchLongTermGoals = false;
            }

            longTermGoalsFragment = new LongTermGoalsFragment();
            longTermGoalsFragment.setArguments(bundle);
            transaction.replace(toolFrameId, longTermGoalsFragment);
            break;

         // Near Term Goals (Class ID = 9)

         case 4:
            bundle.putInt("classID",9);

            bundle.putString("itemid",resources.getString(R.string.neartermgoalsitemid));
            bundle.putString("spinnerid",resources.getString(R.string.neartermgoalsspinnerid));
            bundle.putString("tablename",resources.getString(R.string.neartermgoalstablename));
            bundle.putString("titlename",resources.getString(R.string.neartermgoalstitlename));
            bundle.putString("ltgname",resources.getString(R.string.neartermgoalsltgname));
            bundle.putString("colrootname",resources.getString(R.string.neartermgoalscolrootname));

            bundle.putString("col1guide0",resources.getString(R.string.neartermgoalsmsgs0));
            bundle.putString("col1guide1",resources.getString(R.string.neartermgoalsmsgs1));
            bundle.putString("col1guide2",resources.getString(R.string.neartermgoalsmsgs2));
            bundle.putString("labels0",resources.getString(R.string.neartermgoalslabels0));

            bundle.putStringArray("hintsarray",
                    resources.getStringArray(R.array.neartermgoalshints));

            nearTermGoalsFragment = new NearTermGoalsFragment();
            nearTermGoalsFragment.setArguments(bundle);
            transaction.replace(toolFrameId, nearTermGoalsFragment);
            break;

         // Prioritization (Class ID = 12)

         case 5:
            bundle.putInt("classID",12);
            prioritizationFragment = new PrioritizationFragment();
            prioritizationFragment.setArguments(bundle);
            transaction.replace(toolFrameId, prioritizationFragment);
            break;

         // Task Timer...

         case 6:
            bundle.putString("itemid",resources.getString(R.string.tasktimeritemid));
            bundle.putString("spinnerid",resources.getString(R.string.tasktimerspinnerid));
            bundle.putString("tablename",resources.getString(R.string.tasktimertablename));
            bundle.putString("titlename",resources.getString(R.string.tasktimertitlename));
            bundle.putString("buttonname",resources.getString(R.string.tasktimerbuttonname));
            bundle.putString("col1name",resources.getString(R.string.tasktimercolumn1));
            bundle.putString("col1hrname",resources.getString(R.string.tasktimercolumnhr1));
            bundle.putString("col1minname",resources.getString(R.string.tasktimercolumnmin1));
            bundle.putString("col1guide0",resources.getString(R.string.tasktimermsgs0));
            bundle.putString("col1guide1",resources.getString(R.string.tasktimermsgs1));
            bundle.putString("col1guide2",resources.getString(R.string.tasktimermsgs2));
            bundle.putString("col2name",resources.getString(R.string.tasktimercolumn2));
            bundle.putString("col2hrname",resources.getString(R.string.tasktimercolumnhr2));
            bundle.putString("col2minname",resources.getString(R.string.tasktimercolumnmin2));
            bundle.putString("col2guide0",resources.getString(R.string.tasktimermsgs3));
            bundle.putString("col2guide1",resources.getString(R.string.tasktimermsgs4));
            bundle.putString("col2guide2",resources.getString(R.string.tasktimermsgs5));
            bundle.putString("labels0",resources.getString(R.string.tasktimerlabels0));
            bundle.putString("labels1",resources.getString(R.string.tasktimerlabels1));
            bundle.putString("labels2",resources.getString(R.string.tasktimerlabels2));
            bundle.putString("labels3",resources.getString(R.string.tasktimerlabels3));

            bundle.putStringArray("hintsarray",
                    resources.getStringArray(R.array.tasktimerhints));

            taskTimerFragment = new TimerFragment();
            taskTimerFragment.setArguments(bundle);
            transaction.replace(toolFrameId, taskTimerFragment);
            break;
      }

      // Finish by committing the transaction; in one pane mode the tool
      // replaces the list, so keep it on the back stack...

      if (paneMode == 1)
         transaction.addToBackStack(null).commit();
      else
         transaction.commit();
   }


   /***************************************************************************/

   // Bind each tool to the field that the results go to, also when the fragment manager restores
   // the tool after the activity is recreated...

   @Override
   public void onAttachFragment (Fragment fragment) {

      super.onAttachFragment(fragment);
      if (fragment instanceof DailyGoalsFragment) dailyGoalsFragment = (DailyGoalsFragment) fragment;
      if (fragment instanceof ItemEditorFragment2) eventPrepFragment = (ItemEditorFragment2) fragment;
      if (fragment instanceof ItemEditorFragment) idealSelfFragment = (ItemEditorFragment) fragment;
      if (fragment instanceof LongTermGoalsFragment) longTermGoalsFragment = (LongTermGoalsFragment) fragment;
      if (fragment instanceof NearTermGoalsFragment) nearTermGoalsFragment = (NearTermGoalsFragment) fragment;
      if (fragment instanceof PrioritizationFragment) prioritizationFragment = (PrioritizationFragment) fragment;
      if (fragment instanceof TimerFragment) taskTimerFragment = (TimerFragment) fragment;
      if (fragment instanceof MilestoneFragment) longTermGoalViewFragment = (MilestoneFragment) fragment;
   }


   /***************************************************************************/

   // Forward activity results to the selected tool fragment...

   @Override
   public void onEditorResult(int requestCode, int resultCode, Intent intent) {

      // selectedTool picks the target, so the fragment field for that index must have been created
      // by onMainItemSelected or attached to this activity instance; otherwise the call
      // dereferences a null field.
      switch (selectedTool) {

         case 0:
            // Class ID 3 (Daily Goals)
            dailyGoalsFragment.onActivityResult(requestCode, resultCode, intent);
            break;
         case 1:
            // Class ID 14 (Event Prep)
            eventPrepFragment.onActivityResult(requestCode, resultCode, intent);
            break;
         case 2:
            // Ideal Self
            idealSelfFragment.onActivityResult(requestCode, resultCode, intent);
            break;
         case 3:
            // Class ID 6 (Long Term Goals)
            // When the long-term goals fragment has its flag set, the result
            // goes to the goal view, else to the list...
            if (longTermGoalsFragment.pendingRefresh) {
               longTermGoalViewFragment.onActivityResult(requestCode, resultCode, intent);
            } else {
               longTermGoalsFragment.onActivityResult(requestCode, resultCode, intent);
            }
            break;
         case 4:
            // Class ID 9 (Near Term Goals)
            nearTermGoalsFragment.onActivityResult(requestCode, resultCode, intent);
            break;
         case 5:
            // Class ID 12 (Prioritization)
            prioritizationFragment.onActivityResult(requestCode, resultCode, intent);
            break;
         case 6:
            // Task Timer
            taskTimerFragment.onActivityResult(requestCode, resultCode, intent);
            break;
      }
   }


   /***************************************************************************/

   // Pop the back stack, or close the tools when it is empty...

   @Override
   public void onBackPressed() {
      // An empty back stack means no tool or editor is stacked above the list, so Back leaves the
      // activity.
      if (getFragmentManager().getBackStackEntryCount() == 0) {
         super.onBackPressed();
         closeTools();
      }
      else
         getFragmentManager().popBackStack();
   }


   /***************************************************************************/

   @Override
   public void onCreate (Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);

      // Disable screen rotations...

      resources = getResources();

      // The orientation is fixed by a boolean resource, so rotation does not recreate the activity
      // and discard the tool fragment fields.
      if (resources.getBoolean(R.bool.portrait_mode)) {
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      } else {
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }

      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
      // Restores the index saved in onPause under the same resource key; 0 (Daily Goals) is used
      // when nothing has been saved yet.
      selectedTool = sharedPreferences.getInt(resources.getString(R.string.thrivingtoolsitem),
            0);

      // Get the name of this activity so we can use it as the title...

      setTitle(getResources().getString(R.string.thrivingtoolstitle));

      // Load the main view into the view...

      setContentView(R.layout.fragment_home_view);

      // Load the fragment containing the Thriving Tools List...

      ThrivingToolsFragment thrivingToolsFragment = new ThrivingToolsFragment();

      // Add any extras in the Intent to the view...

      thrivingToolsFragment.setArguments(getIntent().getExtras());

      // Start the transaction and tell it where the list pane will go, unless the fragment
      // manager restored the list...

      if (savedInstanceState == null)
         getFragmentManager().beginTransaction()
               .add(R.id.selection_fragment_frame, thrivingToolsFragment).commit();

      // Set up fragment frames for tools to load their main layouts...

      toolFrameId = R.id.selection_fragment_frame;
      // The same layout id is passed in both pane modes.
      toolLayoutId = R.layout.fragment_home_view;

      // Determine whether we're in one pane mode or two pane mode...

      paneMode = 1;

      View selectionPane = findViewById(R.id.selection_fragment_frame);
      View toolPane = findViewById(R.id.tool_fragment_frame);

      // The inner if belongs to this one, so two pane mode needs both frames to exist and be
      // visible. If either check fails, tools load into the selection frame and replace the list.
      if ((selectionPane != null) && (selectionPane.getVisibility() == View.VISIBLE))

         if ((toolPane != null) && (toolPane.getVisibility() == View.VISIBLE)) {
            paneMode = 2;
            // In two pane mode tools go into their own frame, leaving the list in the selection
            // frame.
            toolFrameId = R.id.tool_fragment_frame;
         }

      // If two pane mode, go ahead and load the previously selected or the
      // default tool into the main frame...

      if (paneMode == 2)
         onMainItemSelected(selectedTool);
   }


   /***************************************************************************/

   @Override
   public boolean onCreateOptionsMenu (Menu menu) {

      getMenuInflater().inflate(R.menu.tools_menu, menu);

      return true;
   }


   /***************************************************************************/

   // Code for handling the date picker callback...

   @Override
   public void onDateSet (DatePicker view, int year, int month, int day) {

      // When the long-term goals fragment has its flag set, the date goes
      // to the goal view, else to the list...

      if (longTermGoalsFragment.pendingRefresh)
         longTermGoalViewFragment.onDateSet(view, year, month, day);
      else
         longTermGoalsFragment.setDateValue(view, year, month, day);
      }


   /***************************************************************************/

   @Override
   public boolean onOptionsItemSelected (MenuItem item) {

      switch (item.getItemId()) {

         case R.id.menu_hints_activity:
            FragmentManager mManager = getFragmentManager();
            // The tag names this dialog in the fragment manager.
            HintsDialogFragment.newInstance(resources.getStringArray(R.array.thriving_tools_list_hints))
                    .show(mManager, "fragment_ms_thriving");
            return true;

         default:
            // If we got here, the user's action was not recognized. Invoke the
            // superclass to handle it.
            return super.onOptionsItemSelected(item);

      }
   }


   /***************************************************************************/

   @Override
   public void onPause() {

      // Remember the selected tool...

      SharedPreferences sharedPreferences = PreferenceManager
            .getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = sharedPreferences.edit();
      // Saved so that onCreate can reopen the same tool in two pane mode; apply() writes the
      // change in the background.
      editor.putInt(resources.getString(R.string.thrivingtoolsitem), selectedTool);
      editor.apply();

      // The selection is written before the superclass pause runs.
      super.onPause();
   }


   /***************************************************************************/

   @Override
   public void onResume() {

      super.onResume();

      // Look for long-term goal launch extras...

      loadLongTermGoalExtras();
      // This runs after onCreate, so in two pane mode the tool loaded there is replaced by the
      // long-term goals tool (position 3) whenever the launch extras were present.
      if (launchLongTermGoals)
         onMainItemSelected(3);
   }


   /***************************************************************************/

   // This is for timepickers for task timers...

   @Override
   public void onTimeSet(TimePicker view, int hour, int minute) {

      // Only the task timer uses time pickers, so taskTimerFragment must have been created before
      // a picker is shown.
      taskTimerFragment.onTimeSet(view, hour, minute);
   }

   /***************************************************************************/

   @Override
   public void onEditorState (Bundle bundle) {

      FragmentManager fragmentManager = getFragmentManager();

      EditTextFragment editTextFragment = new EditTextFragment();

      editTextFragment.setArguments(bundle);

      fragmentManager.beginTransaction()
            .replace(toolFrameId, editTextFragment)
            .addToBackStack("editview")
            .commit();
   }


   /***************************************************************************/

   @Override
   public void openEditor(Bundle bundle) {

      FragmentManager fragmentManager = getFragmentManager();

      // Kept in a field so that date picks and activity results can reach it while pendingRefresh
      // is set.
      longTermGoalViewFragment = new MilestoneFragment();

      longTermGoalViewFragment.setArguments(bundle);

      fragmentManager.beginTransaction()
              .replace(toolFrameId, longTermGoalViewFragment)
              .addToBackStack("ltgview")
              .commit();
   }


   /***************************************************************************/

}
