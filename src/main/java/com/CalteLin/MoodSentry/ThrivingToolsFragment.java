/*
 * Shows a list of seven thriving-tool rows and reports taps to the host activity as positions 0 to
 * 6 through MainFragment.OnMainListener. The host is cast to that interface when the fragment
 * attaches. On older platforms this happens in the Activity overload of onAttach; from API 23 it
 * happens in the Context overload. onCreateView wires every row to the listener, so the cast must
 * have succeeded before the first tap.
 */
package com.CalteLin.MoodSentry;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Fragment for thriving tools list view.
 *
 */
public class ThrivingToolsFragment extends Fragment {

    //activity callback for this fragment
    MainFragment.OnMainListener listener;

    /**
     * Casting null succeeds and leaves listener null. A host that does not implement the interface
     * gets a ClassCastException that names it.
     */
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

        // Below API 23 only this overload runs, so the listener is set here. On later versions
        // super.onAttach(Context) also forwards to this method, and the check prevents a second
        // cast.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            attachListener(a);
        }
    }

    @Override
    public void onAttach(final Context cntxt)
    {
        super.onAttach(cntxt);

        Activity a;

        // A context that is not an Activity is passed on as null.
        if (cntxt instanceof Activity)
        {
            a = (Activity) cntxt;
        } else {

            a = null;
        }

        attachListener(a);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View ttlv = inflater.inflate(R.layout.fragment_ms_list_thriving_tools, container, false);

        LinearLayout dailyGoalsLo = (LinearLayout) ttlv.findViewById(R.id.listToolsLaunchDGs);
        dailyGoalsLo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                // Indices follow the rows' order: listToolsLaunchDGs 0, listToolsLaunchEvntPrp 1,
                // listToolsLaunchIdlSlf 2, listToolsLaunchLtgs 3, listToolsLaunchNtgs 4,
                // listToolsLaunchPrio 5, listToolsLaunchTskTmr 6. The same numbers are sent by
                // other fragments through the shared interface, and only the int reaches the
                // activity.
                listener.onMainItemSelected(0);
            }
        });

        LinearLayout eventPrepLo = (LinearLayout) ttlv.findViewById(R.id.listToolsLaunchEvntPrp);
        eventPrepLo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                listener.onMainItemSelected(1);
            }
        });

        LinearLayout idealSelfLo = (LinearLayout) ttlv.findViewById(R.id.listToolsLaunchIdlSlf);
        idealSelfLo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                listener.onMainItemSelected(2);
            }
        });

        LinearLayout lTGoalsLo = (LinearLayout) ttlv.findViewById(R.id.listToolsLaunchLtgs);
        lTGoalsLo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                listener.onMainItemSelected(3);
            }
        });

        LinearLayout nTGoalsLo = (LinearLayout) ttlv.findViewById(R.id.listToolsLaunchNtgs);
        nTGoalsLo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                listener.onMainItemSelected(4);
            }
        });

        LinearLayout prioritizeLo = (LinearLayout) ttlv.findViewById(R.id.listToolsLaunchPrio);
        prioritizeLo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                listener.onMainItemSelected(5);
            }
        });

        LinearLayout taskTimerLo = (LinearLayout) ttlv.findViewById(R.id.listToolsLaunchTskTmr);
        taskTimerLo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                listener.onMainItemSelected(6);
            }
        });

        // Returned unattached, because inflate was called with attachToRoot false and the fragment
        // manager adds the view to container.
        return ttlv;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
