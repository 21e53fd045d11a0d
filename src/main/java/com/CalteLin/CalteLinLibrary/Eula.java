/*
 * Shows an agreement dialog until the user accepts it, remembering acceptance as the boolean
 * "EULA_accepted" in the default shared preferences. showEulaIfNeeded checks that flag and, if it
 * is unset, builds a cancelable dialog. Accepting stores the flag, then calls onEulaAccepted if
 * the activity implements the listener. Refusing or cancelling finishes the activity.
 */
package com.CalteLin.CalteLinLibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Helper class for presenting application's EULA
 *
 */
public class Eula {


    /**
     * Returns without doing anything once the flag is true, so it can be called on every launch.
     * show() does not block, so this method returns while the dialog is still open.
     */
    public static void showEulaIfNeeded(final Activity activity) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        if (!sp.getBoolean("EULA_accepted", false)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.eula_title);
            // A cancelable dialog can be dismissed with back, which reaches the cancel listener
            // and finishes the activity just as refusing does.
            builder.setCancelable(true);

            // Set positive button actions
            builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                public void onClick(
                        @SuppressWarnings("unused") final DialogInterface dialog,
                        @SuppressWarnings("unused") final int which) {
                    // The flag is stored before the callback runs, so a listener that checks it
                    // again already sees acceptance.
                    acceptEula(sp);

                    // Callback
                    if (activity instanceof OnEulaAcceptedListener) {
                        ((OnEulaAcceptedListener) activity).onEulaAccepted();
                    }
                }
            });

            // Set negative button effectively exiting the activity
            builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
                public void onClick(
                        @SuppressWarnings("unused") final DialogInterface dialog,
                        @SuppressWarnings("unused") final int which) {
                    refuseEula(activity);
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(
                        @SuppressWarnings("unused") final DialogInterface dialog) {
                    refuseEula(activity);
                }
            });

            builder.setMessage(activity.getString(R.string.eula_message));

            builder.create().show();

        }
    }



    private static void acceptEula(final SharedPreferences sp) {
        sp.edit().putBoolean("EULA_accepted", true).apply();
    }



    /**
     * Nothing is stored on refusal, so the dialog appears again the next time it is checked.
     */
    private static void refuseEula(final Activity activity) {
        activity.finish();
    }


    /**
     * Callback interface for EULA agreed and accepted event
     *
     */
    interface OnEulaAcceptedListener {
        public void onEulaAccepted();
    }
}
