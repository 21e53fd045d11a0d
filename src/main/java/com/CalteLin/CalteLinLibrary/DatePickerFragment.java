/*
 * Shows a date picker that starts on the date newInstance stores in the arguments and reports the
 * chosen date to the host activity, which must implement OnDateSetListener.
 */
package com.CalteLin.CalteLinLibrary;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

// displays a date picker dialog
public class DatePickerFragment extends DialogFragment {
	
	/**
	 * The month follows DatePickerDialog's zero-based numbering, so 0 is January.
	 */
	public static DatePickerFragment newInstance(int year, int month, int day) {
        DatePickerFragment frag = new DatePickerFragment();
        
        Bundle args = new Bundle();
        args.putInt("initialYear", year);
        args.putInt("initialMonth", month);
        args.putInt("initialDay", day);
        
        frag.setArguments(args);
        
        return frag;
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// the calling Activity must provide the callback
		if (!(getActivity() instanceof DatePickerDialog.OnDateSetListener)) {
			// The check runs when the dialog is built, not when the fragment is created.
			throw new IllegalStateException(getActivity().toString() + "must implement OnDateSetListener!");
		}
		DatePickerDialog.OnDateSetListener myListener =
				(DatePickerDialog.OnDateSetListener) getActivity();
		return new DatePickerDialog(getActivity(), myListener,
				getArguments().getInt("initialYear"), getArguments().getInt("initialMonth"),
				getArguments().getInt("initialDay")); } }
