/*
 * Shows a list of references and opens the chosen one as a web address in another app. Support
 * requests show a contact fragment instead. onCreate adds the list and works out the pane mode
 * from frame visibility. In two-pane mode it shows the contact fragment at once.
 * onReferenceSelected maps an index to a URL resource and stores it in url. openUrlInBrowser then
 * reads that field to build a view intent.
 */
package com.CalteLin.MoodSentry;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.CalteLin.CalteLinLibrary.ContactUsFragment;
import com.CalteLin.CalteLinLibrary.HintsDialogFragment;

public class MSListReferences extends Activity
        implements
        ReferencesFragment.OnReferencesListener {

    private Resources resources;

    /**
     * Written by onReferenceSelected just before openUrlInBrowser reads it; it stays empty until a
     * known index is chosen.
     */
    private String url = "";

    public int selectionFrameId;
    /**
     * Equals selectionFrameId in single-pane mode, so the contact fragment replaces the list
     * there.
     */
    public int contentFrameId;
    public int homeLayoutId;
    public int contentLayoutId;
    /**
     * 1 for one visible frame, 2 for both frames; only 1 adds content transactions to the back
     * stack.
     */
    public int paneMode;

    @Override
    public void onSupportRequested() {
        Bundle args = new Bundle();
        // The contact fragment receives only this class id, 1.
        args.putInt("classID", 1);
        ContactUsFragment newFragment = new ContactUsFragment();
        newFragment.setArguments(args);

        // Figure out the selection list is visible or not.  If not,
        // add the tool fragment to the back stack so we can return
        // there after the tool is through.
        FragmentTransaction ft;
        if (paneMode == 1) {
            ft = getFragmentManager().beginTransaction().
                    replace(contentFrameId, newFragment).addToBackStack(null);
        } else {
            ft = getFragmentManager().beginTransaction().
                    replace(contentFrameId, newFragment);
        }
        ft.commit();
    }

    @Override
    public void onReferenceSelected(int item) {
        // Indices 0 to 3 each open one URL resource; any other index does nothing and leaves url
        // unchanged.
        switch (item) {
            case 0:
                url = resources.getString(R.string.aboutdotcom1url);
                openUrlInBrowser();
                break;
            case 1:
                url = resources.getString(R.string.aboutdotcom2url);
                openUrlInBrowser();
                break;
            case 2:
                url = resources.getString(R.string.aboutdotcom3url);
                openUrlInBrowser();
                break;
            case 3:
                url = resources.getString(R.string.moodsentryurl);
                openUrlInBrowser();
                break;
            default:
        }
    }

    public void openUrlInBrowser() {
        // Parses whatever url holds at call time, so callers set url first.
        Uri currentUrl = Uri.parse(url);
        Intent myIntent = new Intent(Intent.ACTION_VIEW, currentUrl);
        startActivity(myIntent);
    }

    public void closeScreen() {
        finish();
    }

    // Keep the most recent intent as this activity's intent.
    @Override
    protected void onNewIntent(Intent passedIntent) {
        super.onNewIntent(passedIntent);
        // Without this, getIntent would keep returning the intent that first started the activity.
        setIntent(passedIntent);
    }

    @Override
    public void onBackPressed() {
        // Leaves the activity when the back stack is empty, otherwise removes one entry, such as
        // the contact fragment shown over the list.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
            closeScreen();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = getResources();
        if (resources.getBoolean(R.bool.portrait_mode)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // The title comes from a string resource.
        setTitle(resources.getString(R.string.refstitle));

        setContentView(R.layout.fragment_home_view);

        // Create the references list fragment.
        ReferencesFragment referencesFragment = new ReferencesFragment();
        // The list receives the launching intent's extras as its arguments.
        referencesFragment.setArguments(getIntent().getExtras());

        // Display the fragment as the main content, unless the fragment manager restored it.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().add(R.id.selection_fragment_frame, referencesFragment).commit();

        // Defaults assume one pane; the checks below switch contentFrameId to the tool frame only
        // when both frames exist and are visible.
        selectionFrameId = R.id.selection_fragment_frame;
        homeLayoutId = R.layout.fragment_home_view;
        contentFrameId = selectionFrameId;
        contentLayoutId = homeLayoutId;
        setContentView(homeLayoutId);
        paneMode = 1;
        View pane1 = findViewById(selectionFrameId);
        View pane2 = findViewById(R.id.tool_fragment_frame);
        if ((null != pane1) && (View.VISIBLE == pane1.getVisibility())) {
            if ((null != pane2) && (View.VISIBLE == pane2.getVisibility())) {
                paneMode = 2;
                contentFrameId = R.id.tool_fragment_frame;
            }
        }

        // In two-pane mode the contact fragment fills the second pane at start; in single-pane
        // mode it shows only on request.
        if (paneMode == 2)
            onSupportRequested();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
        // Only the hints item is handled here; others go to the default handling.
        if (menuId != R.id.menu_hints_activity)
            return super.onOptionsItemSelected(item);

        fm = getFragmentManager();
        // Shows this screen's reference hints in a dialog under a fixed tag.
        hintMenu = HintsDialogFragment.newInstance(resources.getStringArray(R.array.ref_hints));
        hintMenu.show(fm, "fragment_ff_references");
        return true;
    }


}
