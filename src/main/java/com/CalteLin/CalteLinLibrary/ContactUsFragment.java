/*
 * Shows a contact screen with two text areas filled from string resources, and lets the user start
 * an email to either an info address or a support address. A button press or a double tap on a
 * text area first sets selectedEmailType (1 for info, 2 for support) and then calls sendEmail.
 * sendEmail picks the recipient from that type, checks that some app accepts message/rfc822 sends,
 * and then opens a chooser or shows a toast. The touch listeners set the type before passing the
 * event to the one shared gesture detector, so a double tap mails the address of the area that was
 * touched. The options menu adds a hints dialog.
 */
package com.CalteLin.CalteLinLibrary;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ContactUsFragment extends Fragment {
    /**
     * Being a constant true, every check guarded by !assertionsOff is skipped; setting it to false
     * turns those null checks on.
     */
    private final static boolean assertionsOff = true;

    /**
     * 0 means no address has been chosen, 1 selects the info address and 2 the support address in
     * sendEmail; buttons and touches set it just before a send can happen.
     */
    private int selectedEmailType = 0;

    private EditText emailInfoText, emailSupportText;

    private Activity activity;
    private Resources resources;

    private GestureDetector gestureDetector;

    /**
     * Asks the package manager for activities that accept an ACTION_SEND of type message/rfc822,
     * and returns true when at least one exists, so the chooser started in sendEmail has a target.
     */
    private static boolean canSendEmail(Context context) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        PackageManager pm = context.getPackageManager();
        if (!assertionsOff && pm == null) throw new AssertionError();
        return pm.queryIntentActivities(emailIntent, 0).size() != 0;
    }

    private void sendEmail() {
        if (canSendEmail(activity)) {
            // EXTRA_EMAIL takes an array of addresses; when the type is 0 the default branch
            // leaves this single entry unset from resources.
            String[] emailToArray = {""};
            switch (selectedEmailType) {
                case 1:
                    emailToArray[0] = resources.getString(R.string.msemailinfo);
                    break;
                case 2:
                    emailToArray[0] = resources.getString(R.string.msemailsupport);
                    break;
                default:
                    break;
            }

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, emailToArray);

            // Wrapping the intent in a chooser lets the user pick among the email apps that the
            // check above found.
            startActivity(Intent.createChooser(emailIntent, "Email from phone"));
        } else {
            // Reached when no installed activity accepts the send, so the user gets a short notice
            // instead of a failed startActivity.
            Toast.makeText(activity, resources.getString(R.string.msg_noemail), Toast.LENGTH_SHORT).show();
        }
    }

    void showEmailInfo() {
        emailInfoText.setText(resources.getString(R.string.emailinfotext));
    }

    void showEmailSupport() {
        emailSupportText.setText(resources.getString(R.string.emailsupporttext));
    }

    /**
     * A double tap sends to whichever address selectedEmailType holds; the touch listeners set
     * that type just before they pass the event to the detector.
     */
    private class ContactGestureListener extends SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            sendEmail();
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached because sendEmail and the view callbacks read these fields; onCreate runs before
        // onCreateView, so both are set before any listener can fire.
        activity = getActivity();
        resources = getResources();
        activity.setTitle(resources.getString(R.string.cntctustitle));

        // One detector serves both text areas; which address a double tap uses depends only on the
        // type the touched area set.
        gestureDetector = new GestureDetector(activity, new ContactGestureListener());
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ma_contact_us2_layout, container, false);

        Button emailInfoBtn = (Button) v.findViewById(R.id.viewEmailInfo);
        emailInfoText = (EditText) v.findViewById(R.id.viewEmailInfoText);

        Button emailSupportBtn = (Button) v.findViewById(R.id.viewEmailSupport);
        emailSupportText = (EditText) v.findViewById(R.id.viewEmailSupportText);

        emailInfoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedEmailType = 1;
                sendEmail();
            }
        });
        // Both areas take their height in lines from the same MAX_EMAIL_LINES integer resource.
        emailInfoText.setLines(resources.getInteger(R.integer.MAX_EMAIL_LINES));
        emailInfoText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false leaves every key event to the EditText's normal handling.
                return false;
            }
        });
        // Records the info type before the detector sees the event; returning false still lets the
        // EditText handle the touch itself.
        emailInfoText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                selectedEmailType = 1;
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        emailSupportBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedEmailType = 2;
                sendEmail();
            }
        });
        emailSupportText.setLines(resources.getInteger(R.integer.MAX_EMAIL_LINES));
        emailSupportText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
        // Same pattern as the info area, but selects the support address.
        emailSupportText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                selectedEmailType = 2;
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // Must run after the findViewById calls above, because both methods write into the
        // EditText fields assigned there.
        showEmailInfo();
        showEmailSupport();

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items already placed in the menu, so only the std_menu items
        // remain.
        menu.clear();
        inflater.inflate(R.menu.std_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the hints item is handled here, opening a dialog built from the cntct_hints string
        // array; any other item returns the superclass result.
        if (item.getItemId() == R.id.menu_hints_fragment) {
            FragmentManager fm = getFragmentManager();
            HintsDialogFragment hintsFragment = HintsDialogFragment.newInstance(resources.getStringArray(R.array.cntct_hints));
            hintsFragment.show(fm, "fragment_ma_contact_us");
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
