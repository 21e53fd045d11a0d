/*
 * Sets the preference defaults from the XML and reports the int under "classID" in the fragment
 * arguments to the host's onClassSelected. The host must implement ClassIdListener, because
 * onAttach casts it and onAttach runs before onCreate.
 */
package com.CalteLin.CalteLinLibrary;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class ClassIdFragment extends Fragment
{
    ClassIdListener listener;
    private int classId = 0;

    public interface ClassIdListener
    {
        void onClassSelected(int classId);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        listener = (ClassIdListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        PreferenceManager.setDefaultValues(getActivity(), R.xml.ma_preferences, false);

        Bundle args = getArguments();
        if (args != null) classId = args.getInt("classID");
        // listener is the host activity, assigned in onAttach. The class ID is 0 when no
        // arguments were given.
        listener.onClassSelected(classId);
    }
}
