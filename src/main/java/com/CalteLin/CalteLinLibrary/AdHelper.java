/*
 * Records at construction whether the default shared preferences hold a launch_ad_time entry, and
 * offers two loadAd overloads, one taking an Activity and one a Context, both of which return null
 * whatever they are given.
 */
package com.CalteLin.CalteLinLibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AdHelper {

    private Boolean hasLaunchTime;
    public String adUnitId;

    public AdHelper(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        hasLaunchTime = prefs.contains("launch_ad_time");
    }

    public String loadAd(Activity activity, String adUnitId)
    {
        return null;
    }

    public String loadAd(Context context, String adUnitId)
    {
        return null;
    }

}
