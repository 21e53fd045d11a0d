/*
 * Shows a settings screen by placing a preference fragment, filled from the ma_preferences XML
 * resource, into the activity's content area.
 */
package com.CalteLin.CalteLinLibrary;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MAPreferences extends PreferenceActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Using android.R.id.content puts the fragment in the root view, so the activity needs no
        // layout of its own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesFragment()).commit();
    }

    //create PreferenceFragment
    public static class PreferencesFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.ma_preferences);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Returns the default preference list view unchanged.
            return super.onCreateView(inflater,  container, savedInstanceState);
        }
    }
}
