/*
 * Shows a contact screen with three buttons and three text fields, each pair tied to one recipient
 * string resource. A button click, or a double tap on the matching field, sets emailType to 1, 2
 * or 3 and calls sendEmail. sendEmail checks that some app handles message/rfc822 send intents,
 * then opens a chooser addressed to that recipient, or shows a toast if none does. emailType and
 * the single GestureDetector are shared by all three fields, so the value set by the last touch or
 * click decides where a double tap sends.
 */
package com.CalteLin.CalteLinLibrary;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

public class ContactUsFragment2 extends Fragment {
    private Activity activity;

    private Resources resources;
    private EditText emailInfoText;
    private EditText emailSupportText;
    private EditText emailBlogText;
    /**
     * Holds 0 until a listener sets it; each listener sets it before sendEmail can run, so the
     * switch in sendEmail always finds a case.
     */
    private int emailType;
    /**
     * One detector serves all three text fields; it only receives events from their touch
     * listeners.
     */
    private GestureDetector gestureDetector;

    /**
     * Fires when the detector sees a double tap; the touch listener that fed the event has already
     * set emailType for its own field.
     */
    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            sendEmail();
            return true;
        }
    }

    /**
     * True when at least one activity can take an ACTION_SEND intent of type message/rfc822; the
     * assert only runs when assertions are enabled.
     */
    private static boolean isEmailAppAvailable(Context ctx)
    {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        final PackageManager pm = ctx.getPackageManager();
        assert pm != null;
        final List<ResolveInfo> actList = pm.queryIntentActivities(emailIntent, 0);
        return actList.size() != 0;
    }

    private void sendEmail() {
        if( isEmailAppAvailable(activity) ) {
            // EXTRA_EMAIL takes an array of addresses, so a one-element array holds the chosen
            // recipient; a value other than 1 to 3 would leave it as the empty string.
            String[] recipient = {""};

            switch ( emailType ) {
                case 1 : {
                    recipient[0] = resources.getString(R.string.msemailinfo);
                } break;
                case 2 : {
                    recipient[0] = resources.getString(R.string.msemailsupport);
                } break;
                case 3 : {
                    recipient[0] = resources.getString(R.string.msemailblog);
                } break;
            }
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipient);
            startActivity(Intent.createChooser(emailIntent, "Email from phone"));
        } else {
            Toast.makeText(activity, resources.getString(R.string.msg_noemail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * These loaders use the text fields, which are only assigned in onCreateView; a call before
     * then throws NullPointerException.
     */
    void loadEmailInfoText() {
        emailInfoText.setText(resources.getString(R.string.emailinfotext));
    }

    void loadEmailSupportText() {
        emailSupportText.setText(resources.getString(R.string.emailsupporttext));
    }

    void loadEmailBlogText() {
        emailBlogText.setText(resources.getString(R.string.emailblogtext));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached here because onCreate runs before onCreateView, so the listeners built there can
        // use activity and resources.
        activity = getActivity();
        resources = getResources();

        activity.setTitle(resources.getString(R.string.cntctustitle));

        gestureDetector = new GestureDetector(activity, new DoubleTapListener());

        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes any items already in the menu, including those added by the super call, so only
        // the standard menu remains.
        menu.clear();
        inflater.inflate(R.menu.std_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the container up to the fragment framework.
        View result = inflater.inflate(R.layout.ma_contact_us3_layout, container, false);

        Button emailInfoButton = (Button) result.findViewById(R.id.viewEmailInfo);
        emailInfoText = (EditText) result.findViewById(R.id.viewEmailInfoText);

        Button emailSupportButton = (Button) result.findViewById(R.id.viewEmailSupport);
        emailSupportText = (EditText) result.findViewById(R.id.viewEmailSupportText);

        Button emailBlogButton = (Button) result.findViewById(R.id.viewEmailBlog);
        emailBlogText = (EditText) result.findViewById(R.id.viewEmailBlogText);

        emailInfoButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                emailType = 1;
                sendEmail();
            }
        });

        // Every field gets the same number of visible lines, taken from an integer resource.
        emailInfoText.setLines(resources.getInteger(R.integer.MAX_EMAIL_LINES));
        // Returning false leaves all key events to the EditText's normal handling.
        emailInfoText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
        // emailType is set before the event reaches the detector so that a double tap sends to
        // this field's recipient; returning false lets the EditText still handle the touch for
        // focus and cursor.
        emailInfoText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                emailType = 1;
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        emailSupportButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                emailType = 2;
                sendEmail();
            }
        });

        emailSupportText.setLines(resources.getInteger(R.integer.MAX_EMAIL_LINES));
        emailSupportText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
        emailSupportText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                emailType = 2;
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        emailBlogButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                emailType = 3;
                sendEmail();
            }
        });

        emailBlogText.setLines(resources.getInteger(R.integer.MAX_EMAIL_LINES));
        emailBlogText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
        emailBlogText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                emailType = 3;
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // Runs after all three fields are found above, which the loaders need.
        loadEmailInfoText();
        loadEmailSupportText();
        loadEmailBlogText();

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_hints_fragment) {
            // Create an instance of the dialog fragment and show it
            FragmentManager fm = getFragmentManager();
            // The dialog gets the contact hint strings from an array resource; the tag names it in
            // the FragmentManager.
            HintsDialogFragment dialog = HintsDialogFragment.newInstance(resources.getStringArray(R.array.cntct_hints));
            dialog.show(fm, "fragment_ma_contact_us");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This override and the onResume and onDestroy overrides only call through to super.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
