/*
 * Lets the user edit one entry of a string array and returns the whole array to the host activity.
 * The arguments bundle supplies the starting text, an array of examples, the array to change and
 * the index to overwrite, along with guidance text, a length limit and a line count. Saving writes
 * the text into the fragment's copy of the array, pops the fragment and calls the host's
 * onEditorResult. A keyboard listener on the layout detaches the guidance view and save button
 * while the keyboard shows; the hidden flag tracks this and is reapplied when the view is rebuilt.
 */
package com.CalteLin.CalteLinLibrary;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;

public class EditTextFragment extends Fragment implements MAEditTextLayout.OnKeyboardVisibilityListener {
	
	/**
	 * text and guidance become null when their argument keys are missing.
	 */
	private String text = "", guidance = "";
	private String[] defaultArray, customArray;
	/**
	 * index is the slot of customArray that saving overwrites. exampleIndex picks the entry of
	 * defaultArray that loadExample shows, and -1 removes that menu item. inputLimit caps the text
	 * length, and its default of 0 lets nothing be typed.
	 */
	private int index = 0, exampleIndex = 0, inputLimit = 0, editLines, requestCode;
	/**
	 * True while the keyboard is visible and the two views are detached.
	 */
	private Boolean hidden = false;
	private TextView guidanceView;
	private ImageButton saveButton;
	private EditText editText;
	private LinearLayout bodyLayout;
	private RelativeLayout bottomLayout;
	private Activity activity;
	private Resources resources;

	public EditTextFragment() {

	}


	/*************************************************************************************************************
	 *
	 * CALLBACK CONFIGURATION for PASSING THE RESULT TO PARENT ACTIVITY
	 *    1. implement this callback in the activity to listen for user edits
	 *    2. attach the parent activity to listener to use the appropriate callback
	 */

	public interface OnSetEditorListener {

		public void onEditorResult(int requestCode, int resultCode, Intent data);

		public void onEditorState(Bundle outState);

	}

	/**
	 * Set in onAttach; returnResult calls it after the fragment is popped.
	 */
	OnSetEditorListener listener;

	/**
	 * A failed cast is rethrown with a message. A null activity casts without error and leaves
	 * listener null.
	 */
	private void attachListener(Activity activity) {
		try {
			listener = (OnSetEditorListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnSetEditorListener");
		}
	}
	/**********************************************************************/


	void showTexts() {

		editText.setText(text);
		guidanceView.setText(guidance);

	}

	@Override
	public void onKeyboardStateChanged(boolean keyboardVisible) {

		// hide guidance and save button while the keyboard is shown
		if (keyboardVisible == true) {
			// The flag makes repeated reports harmless, since adding a view that already has a
			// parent throws IllegalStateException.
			if (!hidden) {
				bodyLayout.removeView(guidanceView);
				bottomLayout.removeView(saveButton);
				hidden = true;
			}
		}
		else {
			if (hidden) {
				// Index 0 puts the guidance back above the other children of bodyLayout.
				bodyLayout.addView(guidanceView, 0);
				bottomLayout.addView(saveButton);
				hidden = false;
			}
		}

	}

	void loadExample() {

		editText.setText(defaultArray[exampleIndex]);

	}

	void reloadDefault() {

		editText.setText(text); // load whatever intent string was passed

	}

	void clearText() {

		editText.setText(""); // set editText to empty string

	}

	/**
	 * Both the save button and the save menu item end up here.
	 */
	void saveText() {

		customArray[index] = editText.getText().toString(); // update custom text array at position

		returnResult();

	}

	void returnResult() {

		Intent intent = new Intent();
		// The whole custom array is returned, not just the edited entry.
		intent.putExtra("returncustarray", customArray);

		// The editor is popped before the listener receives the result, so the tool under it is
		// back in place (and, after a recreation, attached to the host).
		activity.onBackPressed();
		activity.getFragmentManager().executePendingTransactions();

		// requestCode comes from the arguments, defaulting to 1, so the host can tell which editor
		// answered.
		listener.onEditorResult(requestCode, Activity.RESULT_OK, intent);

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		// before Marshmallow only this variant of onAttach is called
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			attachListener(activity);
		}

	}

	@Override
	public void onAttach(Context context) {

		super.onAttach(context);

		// attach the parent activity to listener to use the appropriate callback
		Activity activity=null;
		if (context instanceof Activity){
			activity=(Activity) context;
		}
		attachListener(activity);

	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        activity = this.getActivity();

        Bundle args = getArguments();
        if (args != null) {
        	text = args.getString("edittext");
        	defaultArray = args.getStringArray("editdefarray");
        	// Arrays.copyOf gives the fragment its own arrays, so saveText never writes into the
        	// arguments; a missing array throws NullPointerException here.
        	defaultArray = Arrays.copyOf(defaultArray, defaultArray.length);
        	customArray = args.getStringArray("editcustarray");
        	customArray = Arrays.copyOf(customArray, customArray.length);
        	index = args.getInt("editindex", 0);
        	exampleIndex = args.getInt("exmplindex", 0);
        	guidance = args.getString("editguidance");
        	inputLimit = args.getInt("inputlimit", inputLimit);
        	editLines = args.getInt("editviewlines", 1);
        	requestCode = args.getInt("requestcode", 1);
        }

        resources = getResources();
		activity.setTitle(resources.getString(R.string.edittitle));

        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
        
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);

		// Clearing first drops the host's items, so only the editor's menu shows.
		menu.clear();

		inflater.inflate(exampleIndex == -1 ? R.menu.edit_menu_no_example : R.menu.edit_menu, menu);
		return;

	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // EditText View Container from XML
		View editTextView = inflater.inflate(R.layout.ma_edit_text_layout,
                 							container, false);

		//keep an eye for keyboard visibility changes
		MAEditTextLayout mainLayout = (MAEditTextLayout)editTextView.findViewById(R.id.editTextMain);
		mainLayout.setListener(this);

		bodyLayout = (LinearLayout) editTextView.findViewById(R.id.editTextBody);
		guidanceView = (TextView) editTextView.findViewById(R.id.editTextGuidance);
		editText = (EditText) editTextView.findViewById(R.id.editTextText);
		saveButton = (ImageButton) editTextView.findViewById(R.id.editTextSaveBtn);
		bottomLayout = (RelativeLayout) editTextView.findViewById(R.id.editTextBottom);

		// A single line capitalises words; more lines allow line breaks and capitalise sentences.
		if (editLines == 1) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT |
								  InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		} else {
			editText.setInputType(InputType.TYPE_CLASS_TEXT |
								  InputType.TYPE_TEXT_FLAG_MULTI_LINE |
								  InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);  	// allow multi-line
		}

		editText.setLines(editLines);
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(inputLimit);
		editText.setFilters(filterArray);
		editText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// swallow enter key in single-line mode
				switch (keyCode) {
				// Returning true consumes Enter in single-line mode so no line break is typed;
				// otherwise the key passes through.
				case KeyEvent.KEYCODE_ENTER: return (editLines == 1);
				default: break;
				}
				return false;
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() { // save button press
			public void onClick(View v) {
				saveText();
			}
		});

		// A rebuilt view starts with both views attached, so a hidden state that survives the
		// rebuild is reapplied here.
		if (hidden) {
			bodyLayout.removeView(guidanceView);
			bottomLayout.removeView(saveButton);
		}

		showTexts();

        return editTextView;

    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

    	if (item.getItemId() == R.id.menu_load_ex) {
			loadExample();
			return true;
		}

    	if (item.getItemId() == R.id.menu_reload) {
    		reloadDefault();
    		return true;
    	}

    	if (item.getItemId() == R.id.menu_clear) {
    		clearText();
    		return true;
    	}

    	if (item.getItemId() == R.id.menu_hints_fragment) {

    		FragmentManager hintsFM = getFragmentManager();
    		// Opens a dialog listing the edit_hints string array.
    		HintsDialogFragment newEditHints = HintsDialogFragment.newInstance(
    				resources.getStringArray(R.array.edit_hints));
    		newEditHints.show(hintsFM, "fragment_ma_edit_text");

    		return true;
    	}

        if (item.getItemId() == R.id.menu_save) {
        	saveText();
        	return true;
        }

		return super.onOptionsItemSelected(item);

	}

	@Override
    public void onPause() {

        super.onPause();

    }

    @Override
    public void onResume() {

        super.onResume();

    }
}
