/*
 * Registers a fake mail activity with Robolectric's package manager. After install(), a lookup for
 * ACTION_SEND with type message/rfc822 resolves to one activity, so the app's email path finds an
 * email app and starts its chooser instead of warning.
 */
package com.CalteLin.MoodSentry;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

/** An email app in Robolectric's package manager, answering ACTION_SEND message/rfc822. */
public final class MailApp {

    /**
     * Private, because the class only offers the static install().
     */
    private MailApp() {
    }

    public static void install() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.mail";
        info.activityInfo.name = "com.example.mail.Compose";
        // The resolve info is matched against this exact action and type, so only an intent built
        // the same way finds it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("message/rfc822"), info);
    }
}
