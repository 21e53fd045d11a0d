/*
 * Runs the app's home screen: it seeds default preferences, prepares the SQLite database, starts a
 * license check and shows a selection list that opens tools. Tools open either in the single pane
 * or in a second pane, depending on whether the layout shows a tool frame. onCreate fixes the pane
 * mode and sets up the database. onResume reads one-shot launch extras from reminder intents and
 * may jump straight to the reminders or long-term goals tool. The license callbacks set the shared
 * licensed flag that most tool selections check, and they also store it in preferences. Editor
 * fragments report back through onEditorResult, which uses currentTool to pick the receiving
 * fragment.
 */
package com.CalteLin.MoodSentry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TimePicker;
import android.widget.Toast;

import com.CalteLin.CalteLinLibrary.AppDatabaseHelper;
import com.CalteLin.CalteLinLibrary.Eula;
import com.CalteLin.CalteLinLibrary.EditTextFragment;
import com.CalteLin.CalteLinLibrary.HintsDialogFragment;
import com.CalteLin.CalteLinLibrary.ReminderScheduler;
import com.CalteLin.CalteLinLibrary.RemindersFragment;
import com.CalteLin.CalteLinLibrary.TwoWindowFragment;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.l;

import java.io.IOException;

public class MoodSentry extends Activity implements TimePickerDialog.OnTimeSetListener,
        EditTextFragment.OnSetEditorListener, MainFragment.OnMainListener {
    // Salt for the license obfuscator; replace with your own random bytes.
    private static final byte[] obfuscationSalt = new byte[]{1,2,3,4,5,6,7,8,9,10,
            11,12,13,14,15,16,17,18,19,20};
    private static final String dbName = "moodsentry.sqlite";
    /**
     * Starts false and is set only by the license callbacks, so tool selections made before a
     * callback runs open nothing unless a launch flag allows them.
     */
    public boolean licensed;
    private Resources resources;
    private AppDatabaseHelper dbHelper;
    private LicenseChecker licenseChecker;
    /**
     * Layout and container id passed to every tool in its arguments. toolViewId becomes the second
     * pane's frame in two-pane mode.
     */
    private int toolViewLayout;
    private int toolViewId;
    /**
     * 1 for a single pane and 2 when the tool frame is visible. It decides whether tool
     * transactions go on the back stack.
     */
    private int numViews;
    /**
     * -1 when no reminder was passed in. It is reset to -1 after each use so a later plain
     * selection does not reopen the same reminder.
     */
    private int reminderNum;
    private boolean launchMAReminders;
    private int ltgMilestoneNum;
    private int longTermGoalNum;
    private boolean launchLongTermGoals;
    /**
     * Last item given to onMainItemSelected. onEditorResult uses it to route editor results.
     */
    private int currentTool;
    private TwoWindowFragment toolFragment;
    private RemindersFragment reminderFragment;
    /**
     * Set by a license callback just before showMessageDialog, which reads it.
     */
    private String dialogMessage = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Eula.showEulaIfNeeded(this);
        resources = this.getResources();
        // The orientation is fixed from a resource boolean instead of following the device.
        if (resources.getBoolean(R.bool.portrait_mode)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // Passing false applies XML defaults only once, so values the user already chose are kept.
        PreferenceManager.setDefaultValues(this, R.xml.ms_preferences, false);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        // Every key below is written only when absent. All the writes are collected in one editor
        // and saved together by the apply call further down.
        if (!settings.contains("packagename")) {
            editor.putString("packagename", "com.CalteLin.MoodSentry");
        }

        if (!settings.contains("classname")) {
            editor.putString("classname", "MoodSentry");
        }

        if (!settings.contains("db_name")) {
            editor.putString("db_name", dbName);
        }

        if (!settings.contains("db_name_pkg")) {
            editor.putString("db_name_pkg", "moodsentry_v17.sqlite");
        }

        if (!settings.contains("db_name_old")) {
            editor.putString("db_name_old", "moodsentry_old.sqlite");
        }

        if (!settings.contains("db_name_temp")) {
            editor.putString("db_name_temp", "moodsentry_temp.sqlite");
        }

        if (!settings.contains("db_name_sd")) {
            editor.putString("db_name_sd", "moodsentry.sqlite");
        }

        if (!settings.contains("db_version")) {
            editor.putInt("db_version", 17);
        }

        if (!settings.contains("db_version_prev")) {
            editor.putInt("db_version_prev", 17);
        }

        // A stored version other than 17 is overwritten along with the package database name, so
        // those two entries always agree after startup. With a stored 16, both db_name_pkg and
        // db_version are replaced; with a stored 17, nothing changes.
        if (settings.getInt("db_version", 0) != 17) {
            editor.putString("db_name_pkg", "moodsentry_v17.sqlite");
            editor.putInt("db_version", 17);
        }

        if (!settings.contains("packagenamefree")) {
            editor.putString("packagenamefree", "com.CalteLin.MoodSentryFree");
        }

        if (!settings.contains("prefsnamefree")) {
            editor.putString("prefsnamefree", "moodsentryfree_prefs");
        }

        if (!settings.contains("remstablename")) {
            editor.putString("remstablename", resources.getString(R.string.remstablename));
        }

        if (!settings.contains("ltgtablename")) {
            editor.putString("ltgtablename", resources.getString(R.string.longtermgoalstablename));
        }

        editor.apply();


        String mainTitle = resources.getString(R.string.maintitle);
        this.setTitle(mainTitle);
        // The device id is passed to the license checker together with the salt and package name.
        String deviceId = Settings.Secure.getString(this.getContentResolver(), "android_id");
        this.setContentView(R.layout.fragment_home_view);
        MainFragment selectionFragment = new MainFragment();
        Bundle arguments = this.getIntent().getExtras();
        selectionFragment.setArguments(arguments);
        // On recreation the fragment manager restores the existing selection fragment, so a new
        // one is added only on a fresh start to avoid two copies.
        if (savedInstanceState == null)
            this.getFragmentManager().beginTransaction().add(R.id.selection_fragment_frame,
                    selectionFragment).commit();
        LicenseCallback licCallback = new LicenseCallback();
        this.licenseChecker = new LicenseChecker(this,
                new l(this, new AESObfuscator(
                        obfuscationSalt, getPackageName(), deviceId)), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        // The database is prepared before the license check starts and before any tool can be
        // opened.
        setUpDatabase();
        this.toolViewLayout = R.layout.fragment_home_view;
        this.toolViewId = R.id.selection_fragment_frame;
        this.numViews = 1;
        View toolFrame = this.findViewById(R.id.tool_fragment_frame);
        // Two-pane mode needs the tool frame to exist and to be visible. A frame that is present
        // but hidden leaves the activity in single-pane mode.
        if ((toolFrame != null) && (toolFrame.getVisibility() == View.VISIBLE)) {
            this.numViews = 2;
            this.toolViewId = R.id.tool_fragment_frame;
        }
        this.licenseChecker.checkAccess(licCallback);
        if (numViews == 2) {
            // -1 reaches the default branch, which puts the welcome fragment into the empty second
            // pane. That branch is not gated by the license.
            this.onMainItemSelected(-1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The license checker and the activity's database helper are released together with the
        // activity.
        licenseChecker.onDestroy();
        dbHelper.close();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the next onResume read the new reminder extras through
        // readLaunchExtras.
        setIntent(intent);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A separate helper for the same database file is used for the backup and restore actions.
        AppDatabaseHelper dbHelper = new AppDatabaseHelper(this, dbName, 17);
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_restore:
                try {
                    dbHelper.importDbFromSdCard(this);
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed import or export is only printed, and false tells the framework the
                    // item was not handled.
                    return false;
                }
            case R.id.menu_backup:
                try {
                    dbHelper.exportDbToSdCard(this);
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            case R.id.menu_details:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String detailsURL = resources.getString(R.string.msdetails);
                intent.setData(Uri.parse(detailsURL));
                startActivity(intent);
                return true;
            case R.id.menu_hints_activity:
                FragmentManager fm = getFragmentManager();
                HintsDialogFragment dialogFragment = HintsDialogFragment.newInstance(resources.getStringArray(R.array.home_hints));
                // The hints dialog receives the home screen's hint strings as its content.
                dialogFragment.show(fm, "fragment_mood_sentry_main");
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Launch flags are recomputed on every resume. Since readLaunchExtras strips the extras it
        // used, a given reminder intent triggers a launch only once.
        readLaunchExtras();
        if (this.launchMAReminders) {
            onMainItemSelected(2);
        }
        if (this.launchLongTermGoals) {
            onMainItemSelected(4);
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        reminderFragment.applyTime(view, hourOfDay, minute);
    }

    @Override
    public void onMainItemSelected(int itemNumber) {
        Intent intent;
        Bundle args = new Bundle();
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        // The whole back stack, editors included, is popped before a new tool is shown, so tools
        // never pile up on each other.
        if (this.getFragmentManager().getBackStackEntryCount() > 0) {
            this.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        currentTool = itemNumber;
        // Every tool gets the pane id and layout it is shown in.
        args.putInt("toolViewId", toolViewId);
        args.putInt("toolViewLayout", toolViewLayout);
        switch (itemNumber) {
            case 0:  // show references list
                intent = new Intent(this, MSListReferences.class);
                // Items 0, 3 and 4 start other activities. When the license flag blocks them, the
                // prepared intent and transaction are dropped without effect.
                if (licensed) {// starting another activity
                    this.startActivity(intent);
                }
                break;

            case 1:  // show my expectations tool
                args.putString("itemid", resources.getString(R.string.expsname));
                args.putString("spinnerid", resources.getString(R.string.expsspinnerid));
                args.putString("tablename", resources.getString(R.string.expstablename));
                args.putString("titlename", resources.getString(R.string.expstitlename));
                args.putString("col1default", resources.getString(R.string.expsmanidefault));
                args.putString("col1custom", resources.getString(R.string.expsmanicustom));
                args.putString("col1guide0", resources.getString(R.string.expsmanimsgs0));
                args.putString("col1guide1", resources.getString(R.string.expsmanimsgs1));
                args.putString("col1guide2", resources.getString(R.string.expsmanimsgs2));
                args.putString("col2default", resources.getString(R.string.expsmitidefault));
                args.putString("col2custom", resources.getString(R.string.expsmiticustom));
                args.putString("col2guide0", resources.getString(R.string.expsmitimsgs0));
                args.putString("col2guide1", resources.getString(R.string.expsmitimsgs1));
                args.putString("col2guide2", resources.getString(R.string.expsmitimsgs2));
                args.putString("labels0", resources.getString(R.string.expslabels0));
                args.putString("labels1", resources.getString(R.string.expslabels1));
                args.putStringArray("hintsarray", resources.getStringArray(R.array.myexp_hints));
                args.putInt("numViews", numViews);
                toolFragment = new TwoWindowFragment();
                toolFragment.setArguments(args);
                transaction.replace(toolViewId, toolFragment);
                if (licensed) {
                    // In single-pane mode the tool replaces the selection list and goes on the
                    // back stack, so Back returns to the list. In two-pane mode it only swaps the
                    // second pane.
                    if (numViews == 1) {
                        transaction.addToBackStack(null).commit();
                    } else {
                        transaction.commit();
                    }
                }
                break;

            case 2:  // show reminders tool
                // A fixed class id of 13 and enablemsmain false are passed unchanged to the
                // reminders fragment.
                args.putInt("classID", 13);
                args.putInt("remindernum", reminderNum);
                args.putBoolean("enablemsmain", false);
                args.putString("tablename", resources.getString(R.string.remstablename));
                args.putInt("numViews", numViews);
                reminderFragment = new RemindersFragment();
                reminderFragment.setArguments(args);
                transaction.replace(toolViewId, reminderFragment);
                // A reminder launch from a notification opens this tool even before, or without, a
                // positive license result.
                if (licensed || launchMAReminders) {
                    if (numViews == 1) {
                        transaction.addToBackStack(null).commit();
                    } else {
                        transaction.commit();
                    }
                }
                this.reminderNum = -1;
                break;

            case 3:  // show journaling tools
                intent = new Intent(this, MSListJournalingTools.class);
                intent.putExtras(args);
                if (licensed) { // starting another activity
                    this.startActivity(intent);
                }
                break;

            case 4:  // show thriving tools
                // Normally the standard pane arguments are forwarded. A long-term goal launch
                // replaces them with a bundle holding only the goal, milestone and launch flag.
                Bundle extras = args;
                if (launchLongTermGoals) {
                    extras = new Bundle();
                    extras.putInt("longtermgoalnum", longTermGoalNum);
                    extras.putInt("ltgmilestonenum", ltgMilestoneNum);
                    extras.putBoolean("launchlongtermgoals", launchLongTermGoals);
                }
                intent = new Intent(this, MSListThrivingTools.class);
                intent.putExtras(extras);
                if (licensed || launchLongTermGoals) { // starting another activity
                    this.startActivity(intent);
                }
                // Cleared so that a later manual selection of item 4 starts the thriving tools
                // without the goal data.
                this.launchLongTermGoals = false;
                break;

            default:  // show welcome screen
                WelcomeFragment welcome = new WelcomeFragment();
                welcome.setArguments(args);
                // In single-pane mode the welcome fragment is created but never shown, because the
                // selection list already fills the screen.
                if (numViews == 2) {
                    transaction.replace(toolViewId, welcome);
                    transaction.commit();
                }
                break;
        }
    }

    /*
     * Send the result of the Editor to the tool fragment that is currently shown.
     * @param requestCode - Request code passed on to the tool.
     * @param resultCode - Result code passed on to the tool.
     * @param childIntent - Intent with the editor's result.
     */
    @Override
    public void onEditorResult(int requestCode, int resultCode, Intent childIntent) {
        // Only tools 1 and 2 live in this activity, so results for any other currentTool are
        // discarded.
        switch (currentTool) {
            case 1:
                toolFragment.onActivityResult(requestCode, resultCode, childIntent);
                break;

            case 2:
                reminderFragment.onActivityResult(requestCode, resultCode, childIntent);
                break;

            default:
                break;
        }
    }

    /*
    * Received editor state from a child Tool.  An Editor is created with this state and
    * added to the back stack in its own transaction.
    * @param editorState - Editor state passed from a tool.
    */
    @Override
    public void onEditorState(Bundle editorState) {
        // The editor takes the tool's pane and goes on a back stack entry named "editor", so Back
        // or the next tool selection removes it and shows the tool again.
        EditTextFragment editorFragment = new EditTextFragment();
        editorFragment.setArguments(editorState);
        this.getFragmentManager().beginTransaction().replace(toolViewId, editorFragment).addToBackStack("editor").commit();

    }

    public void saveOk2SetReminders(boolean ok2setrems) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        // Stores the license outcome so that code outside this activity can read it from default
        // preferences under ok2setrems.
        editor.putBoolean("ok2setrems", ok2setrems);
        editor.apply();
    }

    public void showMessageDialog(int dialogType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The message must already be in dialogMessage. Both known types add an OK button that
        // simply closes the dialog, and any other type shows the message with no button.
        builder.setMessage(dialogMessage);
        switch (dialogType) {
            case 0:
                builder.setNeutralButton(resources.getString(R.string.btntxtok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                break;

            case 1:
                builder.setNeutralButton(resources.getString(R.string.btntxtok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                break;
        }
        builder.show();
    }

    /**
     * When the Android back button is pressed, pop the fragment back stack, or fall back
     * to the default behaviour when the back stack is empty.
     */
    @Override
    public void onBackPressed() {
        // With an empty back stack the default behaviour runs, which finishes the activity.
        // Otherwise only the top fragment transaction is undone.
        if (this.getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
            return;
        }
        this.getFragmentManager().popBackStack();
    }
    private void setUpDatabase() {
        int setupInformation;
        // Version 17 matches the db_version preference seeded in onCreate.
        dbHelper = new AppDatabaseHelper(this, dbName, 17);
        try {
            setupInformation = dbHelper.prepareDatabase(this);
        } catch (IOException e) {
            // Failing to prepare the database aborts startup by throwing an Error instead of
            // continuing without data.
            throw new Error(resources.getString(R.string.msg_cantcreatedb));
        }
        // prepareDatabase returns a code that picks the setup path. 40 leads to table creation, 1
        // to migration, 2 to resetting reminders and rescheduling them, and 3 to both of the last
        // two, with the reset done before the migration.
        if (setupInformation == 40) {
            DatabaseUpgrader dbUpgrader = new DatabaseUpgrader();
            try {
                dbUpgrader.createTables(this, dbHelper);
            } catch (Error err) {
                // Errors from the upgrader are shown as a toast and swallowed, so the activity
                // still starts.
                Toast.makeText(this, err.toString(), Toast.LENGTH_SHORT).show();
            }
        }
        if (setupInformation == 1) {
            DatabaseUpgrader dbUpgrader = new DatabaseUpgrader();
            try {
                dbUpgrader.migrate(this, 17, dbHelper);
            } catch (Error err) {
                Toast.makeText(this, err.toString(), Toast.LENGTH_SHORT).show();
            }
        }
        if (setupInformation == 2) {
            dbHelper.resetButtonStates("reminders");
            ReminderScheduler remSched = new ReminderScheduler();
            remSched.scheduleReminders(this);
        }
        if (setupInformation == 3) {
            DatabaseUpgrader dbUpgrader = new DatabaseUpgrader();
            dbHelper.resetButtonStates("reminders");
            ReminderScheduler remSched = new ReminderScheduler();
            remSched.scheduleReminders(this);
            try {
                dbUpgrader.migrate(this, 17, dbHelper);
            } catch (Error err) {
                Toast.makeText(this, err.toString(), Toast.LENGTH_SHORT).show();
            }
        }
        try {
            // Whatever setup path ran, the database is opened read-only at the end. If that fails,
            // a toast is shown and the exception is rethrown, which stops onCreate.
            dbHelper.openReadOnly();
        } catch (SQLException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            throw e;
        }
    }

    private class LicenseCallback implements LicenseCheckerCallback {

        @Override
        public void allow(int reason) {
            // Results that arrive after the activity has begun finishing are ignored, so neither
            // the flag nor the preference changes.
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Only an explicit LICENSED reason counts as licensed here. The result is mirrored
            // into preferences.
            licensed = (reason == Policy.LICENSED);
            saveOk2SetReminders(licensed);
        }

        @Override
        public void dontAllow(int reason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Access is denied only when the reason is NOT_LICENSED
            licensed = (reason != Policy.NOT_LICENSED);
            saveOk2SetReminders(licensed);
            dialogMessage = resources.getString(R.string.dont_allow_message);
            showMessageDialog(0);
        }

        @Override
        public void applicationError(int reason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Error in application code; see reason for more details.
            saveOk2SetReminders(false);
            // The reason code is put into a format string, and the result is appended to the
            // licence error text.
            String message = String.format(getString(R.string.application_error), reason);
            dialogMessage = resources.getString(R.string.licence_error_message) + message;
            showMessageDialog(1);
        }
    }

    private void readLaunchExtras() {
        // All launch state goes back to its defaults first, so a resume without matching extras
        // never reuses values from an earlier launch.
        this.reminderNum = -1;
        this.longTermGoalNum = 0;
        this.ltgMilestoneNum = 0;
        this.launchMAReminders = false;
        this.launchLongTermGoals = false;
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // remindertype decides which group of extras is read. A missing key defaults to the
            // empty string, so neither branch matches it.
            if (extras.getString("remindertype", "").equals("MAReminders")) {
                this.reminderNum = extras.getInt("remindernum", -1);
                this.launchMAReminders = extras.getBoolean("launchMAReminders", false);
                // ensure that the action is not performed again on the next resume
                this.getIntent().removeExtra("remindernum");
                this.getIntent().removeExtra("launchMAReminders");
                this.getIntent().removeExtra("remindertype");
            }

            if (extras.getString("remindertype", "").equals("MALongTermGoals")) {
                this.longTermGoalNum = extras.getInt("longtermgoalnum", 0);
                this.ltgMilestoneNum = extras.getInt("ltgmilestonenum", 0);
                // This flag is read from the key launchMALongTermGoals, while onMainItemSelected
                // forwards it under launchlongtermgoals.
                this.launchLongTermGoals = extras.getBoolean("launchMALongTermGoals", false);
                // ensure that the action is not performed again on the next resume
                this.getIntent().removeExtra("longtermgoalnum");
                this.getIntent().removeExtra("ltgmilestonenum");
                this.getIntent().removeExtra("launchMALongTermGoals");
                this.getIntent().removeExtra("remindertype");
            }
        }


    }
}
