/*
 * Shows the app's five top-level rows and forwards taps to the host activity as positions 0 to 4
 * through OnMainListener. It declares that callback interface, which the journaling and thriving
 * tools fragments also use. The host is cast to the interface on attach, and onCreate loads
 * preference defaults before the view is built.
 */
package com.CalteLin.MoodSentry;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Fragment for main list view.
 *
 */
public class MainFragment extends Fragment {

    //activity callback for this fragment
    OnMainListener listener;

    /**
     * Implemented by the host activity. The single callback's argument carries only the tapped
     * row's index, not which list it came from.
     */
    public interface OnMainListener
    {
        /**
         * Calls the activity to perform an action when a view item is selected.
         */
        void onMainItemSelected(int position);
    }

    private void attachListener(Activity a)
    {
        try {

            listener = (MainFragment.OnMainListener) a;

        } catch (ClassCastException e) {

            throw new ClassCastException(a.toString()
                        + " must implement OnViewItemSelectedListener");
        }
    }

    @Override
    public void onAttach(final Activity a)
    {
        super.onAttach(a);

        // Below API 23 only this overload is called by the platform. On later versions
        // super.onAttach(Context) forwards here too, so the check avoids a second cast.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            attachListener(a);
        }
    }

    @Override
    public void onAttach(final Context cntxt)
    {
        super.onAttach(cntxt);

         // Unlike the sibling fragments, a non-Activity context skips the cast entirely and leaves
         // listener as it was.
         if (cntxt instanceof Activity){
            attachListener((Activity) cntxt);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With readAgain false, the defaults from ms_preferences are written only the first time
        // this runs for the app, so values the user changed later are kept.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.ms_preferences, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View mlv = inflater.inflate(R.layout.fragment_ms_main, container, false);

        LinearLayout refsLo = (LinearLayout) mlv.findViewById(R.id.mainLaunchRefs);
        refsLo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                // refsLo sends 0, then myExpLo 1, remindersLo 2, jTLo 3 and tTLo 4.
                listener.onMainItemSelected(0);
            }
        });

        LinearLayout myExpLo = (LinearLayout) mlv.findViewById(R.id.mainLaunchMyExp);
        myExpLo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                listener.onMainItemSelected(1);
            }
        });

        LinearLayout remindersLo = (LinearLayout) mlv.findViewById(R.id.mainLaunchRems);
        remindersLo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                listener.onMainItemSelected(2);
            }
        });

        LinearLayout jTLo = (LinearLayout) mlv.findViewById(R.id.mainLaunchJournalingTools);
        jTLo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                listener.onMainItemSelected(3);
            }
        });

        LinearLayout tTLo = (LinearLayout) mlv.findViewById(R.id.mainLaunchThrivingTools);
        tTLo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                listener.onMainItemSelected(4);
            }
        });

        return mlv;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
