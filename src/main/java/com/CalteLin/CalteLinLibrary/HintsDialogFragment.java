/*
 * Shows a list of hint strings in a themed alert dialog. newInstance stores the array in the
 * fragment arguments under "hintsList", and onCreateDialog reads it back, wraps it in HintsAdapter
 * and builds the dialog with a custom view, the list and a title from resources.
 */
package com.CalteLin.CalteLinLibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class HintsDialogFragment extends DialogFragment {
	
    /**
     * The hints go into the arguments bundle rather than a field, so the same list is available if
     * the framework recreates the fragment.
     */
    public static HintsDialogFragment newInstance(String[] hints) {
    	HintsDialogFragment frag = new HintsDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray("hintsList", hints);        
        frag.setArguments(args);
        return frag;
    }
	  
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The wrapper applies MSHintsTheme to the dialog's views only.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.MSHintsTheme));
             
      // Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    // This relies on newInstance having set the arguments and reads the array under the same
	    // key.
	    ArrayAdapter<String> adapter = new HintsAdapter(getActivity(),R.layout.ma_hints_layout_item, getArguments().getStringArray("hintsList"));
	
	    // Inflate and set the layout for the dialog
	    // Pass null as the parent view because its going in the dialog layout
	
	    Resources res =getResources();
	    
	    builder.setView(inflater.inflate(R.layout.ma_hints_layout, null))
	    .setAdapter(adapter, null)
	    .setTitle(res.getString(R.string.hintstitle));	  
	    
	    return builder.create();
	}//onCreateDialog
   
    
    class HintsAdapter extends ArrayAdapter<String> {
        private final Activity activity;
        private final String[] hints;
        private final int layoutResId;
        
        public HintsAdapter(Activity activity, int layoutResId, String[] array) {
            super(activity, layoutResId, array);
            this.hints=array;
            this.activity = activity;
            this.layoutResId = layoutResId;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // The base class returns a recycled or newly inflated row, and the null branch
            // inflates the same row layout.
            View rowView = super.getView(position, view, parent);
            if (rowView == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                rowView = inflater.inflate(layoutResId, parent, false);
            }
            
            // The row layout must contain a TextView with id hintsListItem.
            TextView text = (TextView) rowView.findViewById(R.id.hintsListItem);
            text.setText(hints[position]);
            return text; 
        }        
    }

}
