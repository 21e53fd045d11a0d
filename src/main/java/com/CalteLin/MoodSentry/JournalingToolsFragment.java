/*
 * Shows a list of six journaling rows and reports taps to the host activity by position. The host
 * is cast to MainFragment.OnMainListener when the fragment attaches, through one of two onAttach
 * overloads depending on the platform version. Each row's click listener, set in onCreateView,
 * calls onMainItemSelected with a fixed index from 0 to 5, so the listener field must be set
 * before any row is tapped.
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
 * Fragment for journaling tools list view.
 *
 */
public class JournalingToolsFragment extends Fragment {

    //activity callback for this fragment
    MainFragment.OnMainListener listener;

    /**
     * Casting null succeeds and leaves listener null. A host that does not implement the interface
     * gets a ClassCastException naming it.
     */
    private void attachListener(Activity a)
    {
        try {

            listener = (MainFragment.OnMainListener) a;

        } catch (ClassCastException e) {

            throw new ClassCastException(a.toString()
                    + " must implement OnListJournalingToolsListener");
        }
    }

    @Override
    public void onAttach(final Activity a)
    {
        super.onAttach(a);

        // Below API 23 the platform calls only this overload, so the listener is set here. From
        // API 23 the Context overload runs instead and its super call also reaches this method, so
        // the version check keeps the cast from happening twice.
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

        // A non-Activity context leaves a as null, which attachListener stores as a null listener.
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
        View jtlv = inflater.inflate(R.layout.fragment_ms_list_journaling_tools, container, false);

        LinearLayout autoThtLo = (LinearLayout) jtlv.findViewById(R.id.listToolsLaunchAutoTht);
        // The index is the row's place in this list: listToolsLaunchAutoTht sends 0 and the
        // following rows send 1 to 5. These values overlap those sent by the other fragments using
        // OnMainListener, since only the int reaches the activity.
        autoThtLo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                listener.onMainItemSelected(0);
            }
        });

        LinearLayout brrBrkLo = (LinearLayout) jtlv.findViewById(R.id.listToolsLaunchBrrBrk);
        brrBrkLo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                listener.onMainItemSelected(1);
            }
        });

        LinearLayout cbLo = (LinearLayout) jtlv.findViewById(R.id.listToolsLaunchCB);
        cbLo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                listener.onMainItemSelected(2);
            }
        });

        LinearLayout esysLo = (LinearLayout) jtlv.findViewById(R.id.listToolsLaunchEsys);
        esysLo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                listener.onMainItemSelected(3);
            }
        });

        LinearLayout eventRecLo = (LinearLayout) jtlv.findViewById(R.id.listToolsLaunchEventRec);
        eventRecLo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                listener.onMainItemSelected(4);
            }
        });

        LinearLayout obsLo = (LinearLayout) jtlv.findViewById(R.id.listToolsLaunchObs);
        obsLo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                listener.onMainItemSelected(5);
            }
        });

        // Returned unattached, because inflate was called with attachToRoot false and the fragment
        // manager adds the view to container.
        return jtlv;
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
