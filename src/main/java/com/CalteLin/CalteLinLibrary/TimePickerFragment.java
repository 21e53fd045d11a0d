/*
 * Time picker dialog whose 24-hour flag and starting hour and minute come from arguments set by
 * newInstance; the chosen time goes to the host activity.
 */
package com.CalteLin.CalteLinLibrary;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;

public class TimePickerFragment extends DialogFragment {
	/**
	 * The values go in the arguments Bundle so that they survive the fragment being recreated.
	 */
	public static TimePickerFragment newInstance(boolean is24hr, int initialHour, int initialMinute) {
		TimePickerFragment frag = new TimePickerFragment();
		Bundle args = new Bundle();
		args.putBoolean("is24hr", is24hr);
		args.putInt("initialHour", initialHour);
		args.putInt("initialMinute", initialMinute);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Requires the host activity to implement OnTimeSetListener, and throws IllegalStateException
	 * if it does not; that activity receives the chosen time.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the initial hour and minute arguments as the initial values in the picker
		if (!(getActivity() instanceof TimePickerDialog.OnTimeSetListener))
			throw new IllegalStateException(getActivity().toString()
					+ "must implement OnTimeSetListener!");

		// Get the listener
		TimePickerDialog.OnTimeSetListener listener =
				(TimePickerDialog.OnTimeSetListener) getActivity();
		return new TimePickerDialog(getActivity(), listener,
				getArguments().getInt("initialHour"), getArguments().getInt("initialMinute"),
				getArguments().getBoolean("is24hr"));
	}
}
