/*
 * Shows a list of journaling tools and opens the chosen tool's editor fragment. On wide layouts
 * the editor sits in a second pane beside the list; otherwise it takes the list's place in the
 * same frame. onCreate reads the last tool index from the default shared preferences. It then
 * decides the pane mode by checking whether both frames are visible, and in two-pane mode it opens
 * that tool at once. onMainItemSelected fills an argument Bundle from string resources, keeps the
 * new fragment in a per-kind field and commits the replacement. onPause saves the index back.
 * Editor results arrive at onEditorResult and are forwarded to the field that matches
 * currentToolIndex. onAttachFragment keeps those fields pointing at the attached fragments.
 */
package com.CalteLin.MoodSentry;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.CalteLin.CalteLinLibrary.EditTextFragment;
import com.CalteLin.CalteLinLibrary.EditorFragment;
import com.CalteLin.CalteLinLibrary.HintsDialogFragment;
import com.CalteLin.CalteLinLibrary.ItemEditorFragment;
import com.CalteLin.CalteLinLibrary.ItemEditorFragment2;

/**
 * Acts as listener both for the selection list, which reports a chosen index, and for the text
 * editor fragment, which asks to be shown and reports results.
 */
public class MSListJournalingTools extends Activity
        implements
        EditTextFragment.OnSetEditorListener,
        MainFragment.OnMainListener {

    //
    // -----------------------------------------------------------------------------------------
    // Data Structures
    // -----------------------------------------------------------------------------------------
    //

    // To keep track of what tool is currently being used.
    private int currentToolIndex = 0;
    /**
     * Editor for tools 3 and 5; replaced on each selection of either and reassigned when such a
     * fragment attaches, so onEditorResult must only reach it after one of those tools was shown.
     */
    public ItemEditorFragment oneColumnToolFragment;
    /**
     * Editor for tool 0, created by onMainItemSelected or bound in onAttachFragment.
     */
    private ItemEditorFragment2 autoThoughtFragment;
    /**
     * Editor for tools 1, 2 and 4, kept in the same way as the two fields above.
     */
    public EditorFragment guidedToolFragment;

    /**
     * 1 when only the selection frame is visible, 2 when the tool frame is visible beside it; only
     * mode 1 puts tool transactions on the back stack.
     */
    public int paneMode;

    /**
     * In single-pane mode toolFrameId equals selectionFrameId, so a tool replaces the list in the
     * same frame; toolLayoutId always equals selectionLayoutId and only travels to the tools as an
     * argument.
     */
    public int selectionFrameId;
    public int toolFrameId;
    public int selectionLayoutId;
    public int toolLayoutId;

    /**
     * Set at the start of onCreate; onPause, onMainItemSelected and the options menu all read it,
     * so none of them may run before onCreate.
     */
    private Resources resources;

    /**
     * Ends the activity with finish, as the last step of Back once the back stack is empty.
     */
    public void closeScreen() {
        finish();
    }

    //
    // -----------------------------------------------------------------------------------------
    // General methods for saving and restoring the activity's state
    // -----------------------------------------------------------------------------------------
    //

    /**
     * Store the currently selected list item
     * for this activity.
     */
    @Override
    public void onPause() {

        // Retrieve the shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        // Uses the same resource-string key that onCreate reads with a default of 0, so the next
        // launch reopens this tool; apply writes in the background, unlike commit.
        editor.putInt(resources.getString(R.string.journalingtoolsitem), currentToolIndex);

        // Store updated preferences
        editor.apply();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // With nothing on the back stack Back leaves the activity; otherwise it removes one entry,
        // such as the text editor or, in single-pane mode, the tool shown over the list.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
            closeScreen();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    // This is a callback method required by the MainFragment.OnMainListener interface.
    @Override
    public void onMainItemSelected(int itemNum) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Clears every back stack entry, the tool and any editor above it, so the new tool does
        // not stack on top of an old one; the transaction begun above is committed after this pop
        // request.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Stored before the switch, so an index outside 0 to 5 is still saved by onPause and used
        // by onEditorResult, which then forwards nothing.
        currentToolIndex = itemNum;

        EditorFragment newFragment = null;
        Fragment replacement = null;
        // Every case below sets panel to toolFrameId, so the tool always lands in the tool frame,
        // which is the list's own frame in single-pane mode.
        int panel = toolFrameId;

        Bundle args = new Bundle();
        // Each tool fragment gets the frame and layout ids it is shown in, alongside its own text
        // resources.
        args.putInt("toolViewId", toolFrameId);
        args.putInt("toolViewLayout", toolLayoutId);

        //
        // In each case, we set up the strings for the tool fragment: an "itemid",
        // a "spinnerid" and a "tablename", then the title for this page, one to
        // three column names with three guide messages each, and one to three
        // labels, together with the hints array.
        //
        switch (itemNum) {
            case 0:
                args.putString("itemid", resources.getString(R.string.autothoughtitemid));
                args.putString("spinnerid", resources.getString(R.string.autothoughtspinnerid));
                args.putString("tablename", resources.getString(R.string.autothoughttablename));
                args.putString("titlename", resources.getString(R.string.autothoughttitlename));
                args.putString("col1name", resources.getString(R.string.autothoughtcolumn1));
                args.putString("col1guide0", resources.getString(R.string.autothoughtmsgs0));
                args.putString("col1guide1", resources.getString(R.string.autothoughtmsgs1));
                args.putString("col1guide2", resources.getString(R.string.autothoughtmsgs2));
                args.putString("col2name", resources.getString(R.string.autothoughtcolumn2));
                args.putString("col2guide0", resources.getString(R.string.autothoughtmsgs3));
                args.putString("col2guide1", resources.getString(R.string.autothoughtmsgs4));
                args.putString("col2guide2", resources.getString(R.string.autothoughtmsgs5));
                args.putString("col3name", resources.getString(R.string.autothoughtcolumn3));
                args.putString("col3guide0", resources.getString(R.string.autothoughtmsgs6));
                args.putString("col3guide1", resources.getString(R.string.autothoughtmsgs7));
                args.putString("col3guide2", resources.getString(R.string.autothoughtmsgs8));
                args.putString("labels0", resources.getString(R.string.autothoughtlabels0));
                args.putString("labels1", resources.getString(R.string.autothoughtlabels1));
                args.putString("labels2", resources.getString(R.string.autothoughtlabels2));
                // Only this tool receives a "newitems" count, here 4.
                args.putInt("newitems", 4);
                args.putStringArray("hintsarray", resources.getStringArray(R.array.autothoughthints));
                // Kept in a field so onEditorResult can forward results to it while index 0 is
                // current.
                autoThoughtFragment = new ItemEditorFragment2();
                autoThoughtFragment.setArguments(args);
                // ItemEditorFragment2 is not an EditorFragment, so it goes through replacement;
                // both variables end up in the same ft.replace call below.
                newFragment = null;
                replacement = autoThoughtFragment;
                panel = toolFrameId;
                break;

            case 1:
                args.putString("itemid", resources.getString(R.string.barriersbreakthroughsitemid));
                args.putString("spinnerid", resources.getString(R.string.barriersbreakthroughsspinnerid));
                args.putString("tablename", resources.getString(R.string.barriersbreakthroughstablename));
                args.putString("titlename", resources.getString(R.string.barriersbreakthroughstitlename));
                args.putString("col1name", resources.getString(R.string.barriersbreakthroughscolumn1));
                args.putString("col1guide0", resources.getString(R.string.barriersbreakthroughsmsgs0));
                args.putString("col1guide1", resources.getString(R.string.barriersbreakthroughsmsgs1));
                args.putString("col1guide2", resources.getString(R.string.barriersbreakthroughsmsgs2));
                args.putString("col2name", resources.getString(R.string.barriersbreakthroughscolumn2));
                args.putString("col2guide0", resources.getString(R.string.barriersbreakthroughsmsgs3));
                args.putString("col2guide1", resources.getString(R.string.barriersbreakthroughsmsgs4));
                args.putString("col2guide2", resources.getString(R.string.barriersbreakthroughsmsgs5));
                args.putString("labels0", resources.getString(R.string.barriersbreakthroughslabels0));
                args.putString("labels1", resources.getString(R.string.barriersbreakthroughslabels1));
                args.putStringArray("hintsarray", resources.getStringArray(R.array.barriersbreakthroughshints));
                guidedToolFragment = new EditorFragment();
                guidedToolFragment.setArguments(args);
                // EditorFragment tools take the newFragment path; tools 1, 2 and 4 differ only in
                // their resources and fill two columns and two labels.
                newFragment = guidedToolFragment;
                replacement = null;
                panel = toolFrameId;
                break;

            case 2:
                args.putString("itemid", resources.getString(R.string.costbenefititemid));
                args.putString("spinnerid", resources.getString(R.string.costbenefitspinnerid));
                args.putString("tablename", resources.getString(R.string.costbenefittablename));
                args.putString("titlename", resources.getString(R.string.costbenefittitlename));
                args.putString("col1name", resources.getString(R.string.costbenefitcolumn1));
                args.putString("col1guide0", resources.getString(R.string.costbenefitmsgs0));
                args.putString("col1guide1", resources.getString(R.string.costbenefitmsgs1));
                args.putString("col1guide2", resources.getString(R.string.costbenefitmsgs2));
                args.putString("col2name", resources.getString(R.string.costbenefitcolumn2));
                args.putString("col2guide0", resources.getString(R.string.costbenefitmsgs3));
                args.putString("col2guide1", resources.getString(R.string.costbenefitmsgs4));
                args.putString("col2guide2", resources.getString(R.string.costbenefitmsgs5));
                args.putString("labels0", resources.getString(R.string.costbenefitlabels0));
                args.putString("labels1", resources.getString(R.string.costbenefitlabels1));
                args.putStringArray("hintsarray", resources.getStringArray(R.array.costbenefithints));
                guidedToolFragment = new EditorFragment();
                guidedToolFragment.setArguments(args);
                newFragment = guidedToolFragment;
                replacement = null;
                panel = toolFrameId;
                break;

            // Cases 3 and 5 use ItemEditorFragment with one column and one label, held in
            // oneColumnToolFragment.
            case 3:
                args.putString("itemid", resources.getString(R.string.essaysitemid));
                args.putString("spinnerid", resources.getString(R.string.essaysspinnerid));
                args.putString("tablename", resources.getString(R.string.essaystablename));
                args.putString("titlename", resources.getString(R.string.essaystitlename));
                args.putString("col1name", resources.getString(R.string.essayscolumn1));
                args.putString("col1guide0", resources.getString(R.string.essaysmsgs0));
                args.putString("col1guide1", resources.getString(R.string.essaysmsgs1));
                args.putString("col1guide2", resources.getString(R.string.essaysmsgs2));
                args.putString("labels0", resources.getString(R.string.essayslabels0));
                args.putStringArray("hintsarray", resources.getStringArray(R.array.essayshints));
                oneColumnToolFragment = new ItemEditorFragment();
                oneColumnToolFragment.setArguments(args);
                newFragment = null;
                replacement = oneColumnToolFragment;
                panel = toolFrameId;
                break;

            case 4:
                args.putString("itemid", resources.getString(R.string.eventsitemid));
                args.putString("spinnerid", resources.getString(R.string.eventsspinnerid));
                args.putString("tablename", resources.getString(R.string.eventstablename));
                args.putString("titlename", resources.getString(R.string.eventstitlename));
                args.putString("col1name", resources.getString(R.string.eventscolumn1));
                args.putString("col1guide0", resources.getString(R.string.eventsmsgs0));
                args.putString("col1guide1", resources.getString(R.string.eventsmsgs1));
                args.putString("col1guide2", resources.getString(R.string.eventsmsgs2));
                args.putString("col2name", resources.getString(R.string.eventscolumn2));
                args.putString("col2guide0", resources.getString(R.string.eventsmsgs3));
                args.putString("col2guide1", resources.getString(R.string.eventsmsgs4));
                args.putString("col2guide2", resources.getString(R.string.eventsmsgs5));
                args.putString("labels0", resources.getString(R.string.eventslabels0));
                args.putString("labels1", resources.getString(R.string.eventslabels1));
                args.putStringArray("hintsarray", resources.getStringArray(R.array.eventshints));
                guidedToolFragment = new EditorFragment();
                guidedToolFragment.setArguments(args);
                newFragment = guidedToolFragment;
                replacement = null;
                panel = toolFrameId;
                break;

            // Same shape as case 3, on oneColumnToolFragment.
            case 5:
                args.putString("itemid", resources.getString(R.string.observationsitemid));
                args.putString("spinnerid", resources.getString(R.string.observationsspinnerid));
                args.putString("tablename", resources.getString(R.string.observationstablename));
                args.putString("titlename", resources.getString(R.string.observationstitlename));
                args.putString("col1name", resources.getString(R.string.observationscolumn1));
                args.putString("col1guide0", resources.getString(R.string.observationsmsgs0));
                args.putString("col1guide1", resources.getString(R.string.observationsmsgs1));
                args.putString("col1guide2", resources.getString(R.string.observationsmsgs2));
                args.putString("labels0", resources.getString(R.string.observationslabels0));
                args.putStringArray("hintsarray", resources.getStringArray(R.array.observationshints));
                oneColumnToolFragment = new ItemEditorFragment();
                oneColumnToolFragment.setArguments(args);
                newFragment = null;
                replacement = oneColumnToolFragment;
                panel = toolFrameId;
                break;

            default:
                break;
        }

        // Only one of the two is set per case; for an index outside 0 to 5 neither is, and the
        // transaction commits without a replacement.
        if (newFragment != null) {
            ft.replace(panel, newFragment);
        } else if (replacement != null) {
            ft.replace(panel, replacement);
        }

        // In single-pane mode the tool has replaced the list, so the back stack entry lets Back
        // bring the list back; in two-pane mode the list stays visible and no entry is needed.
        if (paneMode == 1) {
            // Apply the transaction to the backstack so we can come back here later.
            ft.addToBackStack(null).commit();
        } else {
            ft.commit();
        }
    }

    //
    // -----------------------------------------------------------------------------------------
    // Receive callbacks from the EditTextFragment class
    // -----------------------------------------------------------------------------------------
    //

    // We should only receive callbacks from the fragment that we currently have displayed
    // in the tool panel, so pass this call along to that fragment.
    @Override
    public void onEditorResult(int requestCode, int resultCode, Intent data) {
        // The index chooses the field, so it has to match the tool last opened by
        // onMainItemSelected or restored from preferences; indices outside 0 to 5 drop the result.
        switch (currentToolIndex) {
            case 0:
                autoThoughtFragment.onActivityResult(requestCode, resultCode, data);
                break;
            case 3:
            case 5:
                oneColumnToolFragment.onActivityResult(requestCode, resultCode, data);
                break;
            case 1:
            case 2:
            case 4:
                guidedToolFragment.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    // Binds each tool to the field that onEditorResult routes to, also when the fragment manager
    // restores the tool after the activity is recreated.
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // These checks run for every fragment attached to this activity, including ones the
        // fragment manager recreates, so the fields stay usable after a configuration change.
        if (fragment instanceof ItemEditorFragment2) autoThoughtFragment = (ItemEditorFragment2) fragment;
        if (fragment instanceof ItemEditorFragment) oneColumnToolFragment = (ItemEditorFragment) fragment;
        if (fragment instanceof EditorFragment) guidedToolFragment = (EditorFragment) fragment;
    }

    @Override
    public void onEditorState(Bundle editorData) {
        // The given Bundle becomes the editor's arguments unchanged, and the editor replaces
        // whatever is in the tool frame.
        EditTextFragment etf = new EditTextFragment();
        etf.setArguments(editorData);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Always placed on the back stack under the name "editor", whatever the pane mode, so Back
        // removes the editor and restores the tool beneath it.
        ft.replace(toolFrameId, etf).addToBackStack("editor").commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = getResources();
        // Locks the orientation from a boolean resource, so layout choice, not device rotation,
        // decides whether one or two panes are shown.
        if (resources.getBoolean(R.bool.portrait_mode)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Retrieve preferences so we can later find out where
        // we should resume within the set of journaling tools.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read before any tool is opened; in two-pane mode it picks the tool shown at start, and
        // in single-pane mode it only sets what onEditorResult routes to until the user chooses.
        currentToolIndex = prefs.getInt(resources.getString(R.string.journalingtoolsitem), 0);

        setTitle(getResources().getString(R.string.journalingtoolstitle));

        setContentView(R.layout.fragment_home_view);

        // Create the selection fragment
        JournalingToolsFragment journalingToolsFragment = new JournalingToolsFragment();
        // Passes the launching intent's extras straight to the selection list as its arguments.
        journalingToolsFragment.setArguments(getIntent().getExtras());

        // Display the fragment as the main content, unless the fragment manager restored it.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().add(R.id.selection_fragment_frame, journalingToolsFragment).commit();

        // Defaults assume a single pane; the visibility checks below switch to two panes only when
        // both frames exist and are visible.
        selectionFrameId = R.id.selection_fragment_frame;
        selectionLayoutId = R.layout.fragment_home_view;
        toolFrameId = selectionFrameId;
        toolLayoutId = selectionLayoutId;
        paneMode = 1;
        View pane1 = findViewById(selectionFrameId);
        View pane2 = findViewById(R.id.tool_fragment_frame);
        if ((null != pane1) && (View.VISIBLE == pane1.getVisibility())) {
            if ((null != pane2) && (View.VISIBLE == pane2.getVisibility())) {
                paneMode = 2;
                toolFrameId = R.id.tool_fragment_frame;
            }
        }

        // In two-pane mode the remembered tool opens at once, also after a recreation, replacing
        // any tool the fragment manager restored; in single-pane mode the list waits for a
        // selection.
        if (paneMode == 2)
            onMainItemSelected(currentToolIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The same menu resource is used by both activities here; only its hints item is handled
        // below.
        getMenuInflater().inflate(R.menu.tools_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fm;
        HintsDialogFragment hintMenu;

        int menuId = item.getItemId();
        // Any other item falls through to the default handling.
        if (menuId != R.id.menu_hints_activity)
            return super.onOptionsItemSelected(item);

        fm = getFragmentManager();
        // Shows this screen's hint strings in a dialog under a fixed tag.
        hintMenu = HintsDialogFragment.newInstance(resources.getStringArray(R.array.journaling_tools_list_hints));
        hintMenu.show(fm, "fragment_ms_journaling");
        return true;
    }


}
