/*
 * Shows four reference rows and a support row, and forwards taps to the host activity through its
 * own OnReferencesListener interface. The reference rows send positions 0 to 3 to
 * onReferenceSelected, while the support row calls onSupportRequested without an index. The host
 * is cast on attach through the same version-dependent pair of onAttach overloads as the list
 * fragments.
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
 * Fragment for references view.
 *
 */
public class ReferencesFragment extends Fragment {

    /**
     * Holds the host activity once attached. It stays null until one of the onAttach paths has
     * run, and every row click dereferences it.
     */
    OnReferencesListener listener;

    public interface OnReferencesListener
    {
        /**
         * Calls the activity to perform an action when a reference is selected.
         */
        void onReferenceSelected(int position);

        /**
         * Calls the activity to perform an action when support is requested.
         */
        void onSupportRequested();
    }

    /**
     * A host missing the interface gets a ClassCastException that names it. A null argument casts
     * without error and leaves listener null.
     */
    private void attachListener(Activity a)
    {
        try {

            listener = (OnReferencesListener) a;

        } catch (ClassCastException e) {

            throw new ClassCastException(a.toString()
                    + " must implement OnViewItemSelectedListener");
        }
    }

    @Override
    public void onAttach(final Activity a)
    {
        super.onAttach(a);

        // Below API 23 the platform calls only this overload. From API 23 the Context overload's
        // super call also reaches here, so the check keeps the cast to one run.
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

        // Any context that is not an Activity is passed on as null.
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
        View rlv = inflater.inflate(R.layout.fragment_ms_list_refs, container, false);

        LinearLayout aboutDotCom1Lo = (LinearLayout) rlv.findViewById(R.id.listRefsAbtDtCm);
        aboutDotCom1Lo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                // Positions follow the rows' order: listRefsAbtDtCm sends 0, listRefsAbtDtCm2 1,
                // listRefsAbtDtCm3 2 and listRefsMSBlg 3.
                listener.onReferenceSelected(0);
            }
        });

        LinearLayout aboutDotCom2Lo = (LinearLayout) rlv.findViewById(R.id.listRefsAbtDtCm2);
        aboutDotCom2Lo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                listener.onReferenceSelected(1);
            }
        });

        LinearLayout aboutDotCom3Lo = (LinearLayout) rlv.findViewById(R.id.listRefsAbtDtCm3);
        aboutDotCom3Lo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                listener.onReferenceSelected(2);
            }
        });

        LinearLayout msBlgLo = (LinearLayout) rlv.findViewById(R.id.listRefsMSBlg);
        msBlgLo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                listener.onReferenceSelected(3);
            }
        });

        LinearLayout supLo = (LinearLayout) rlv.findViewById(R.id.listRefsMSSup);
        supLo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                // The support row has its own callback, so it never shares an index with the
                // reference rows.
                listener.onSupportRequested();
            }
        });

        return rlv;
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
