/*
 * Tests the references screen, reached from the home screen's first row, and the contact fragment
 * it shows. startReferences captures the intent that the home row starts and builds the references
 * activity from that same intent, so the screen gets exactly what home passed it. openContact
 * clicks the support row, and assertEmailTo unwraps a chooser to reach its send intent and check
 * the first address. The tests cover browser links, back navigation, recreation, the two-pane
 * layout, both hints menus and the case where no email app is installed.
 */
package com.CalteLin.MoodSentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.CalteLin.CalteLinLibrary.ContactUsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Issue #4, jobs 2-4: the references screen, the contact screen and their hints. */
@RunWith(RobolectricTestRunner.class)
public class ReferencesTest {

    /** Starts the references screen from the home screen's first row, as a licensed user. */
    private static ActivityController<MSListReferences> startReferences() {
        MoodSentry home = Robolectric.buildActivity(MoodSentry.class).setup().get();
        // Set after setup and before the click, because unlicensed rows start nothing.
        home.licensed = true;
        home.findViewById(R.id.mainLaunchRefs).performClick();
        // Robolectric records started intents instead of launching them; this call takes the
        // recorded intent off the queue.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(MSListReferences.class.getName(), started.getComponent().getClassName());
        // Building from the captured intent gives the screen the same extras that home supplied.
        return Robolectric.buildActivity(MSListReferences.class, started).setup();
    }

    private static MSListReferences openReferences() {
        return startReferences().get();
    }

    private static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Object shownIn(Activity activity, int frameId) {
        return activity.getFragmentManager().findFragmentById(frameId);
    }

    /** Opens the contact screen in place of the list, optionally with an email app installed. */
    private static MSListReferences openContact(boolean withEmailApp) {
        MSListReferences refs = openReferences();
        if (withEmailApp) {
            // Installed before the click, so it is in place for the contact screen's email
            // buttons.
            MailApp.install();
        }
        click(refs, R.id.listRefsMSSup);
        return refs;
    }

    /** The next started activity is a chooser for an email to the given address. */
    private static void assertEmailTo(Activity activity, int addressId) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser holds the send intent in EXTRA_INTENT; only the first recipient is compared.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(activity.getString(addressId), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void referenceRowsOpenTheirAddressesInABrowser() {
        MSListReferences refs = openReferences();
        // Rows and addresses are paired by index. Each loop takes its intent off the queue, so the
        // next click is checked against its own intent.
        int[] rows = {R.id.listRefsAbtDtCm, R.id.listRefsAbtDtCm2, R.id.listRefsAbtDtCm3, R.id.listRefsMSBlg};
        int[] urls = {R.string.aboutdotcom1url, R.string.aboutdotcom2url, R.string.aboutdotcom3url,
                R.string.moodsentryurl};
        for (int i = 0; i < rows.length; i++) {
            click(refs, rows[i]);
            Intent view = shadowOf(refs).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(refs.getString(urls[i]), view.getDataString());
        }
    }

    @Test
    public void supportRowShowsContactInPlaceOfListAndBackReturns() {
        MSListReferences refs = openContact(false);
        assertTrue(shownIn(refs, R.id.selection_fragment_frame) instanceof ContactUsFragment);
        // The first back pops the contact fragment off the back stack. The second finds nothing
        // left to pop and finishes the activity.
        refs.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shownIn(refs, R.id.selection_fragment_frame) instanceof ReferencesFragment);
        refs.onBackPressed();
        assertTrue(refs.isFinishing());
    }

    @Test
    public void recreatedScreenShowsOneList() {
        // After recreation the restored list must not be added a second time, so exactly one
        // fragment exists.
        MSListReferences refs = startReferences().recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, refs.getFragmentManager().getFragments().size());
        assertTrue(shownIn(refs, R.id.selection_fragment_frame) instanceof ReferencesFragment);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void twoPanesShowContactBesideListAtOnce() {
        MSListReferences refs = openReferences();
        assertTrue(shownIn(refs, R.id.selection_fragment_frame) instanceof ReferencesFragment);
        assertTrue(shownIn(refs, R.id.tool_fragment_frame) instanceof ContactUsFragment);
    }

    @Test
    public void referencesMenuShowsRefHints() {
        MSListReferences refs = openReferences();
        // The activity's hints item shows the references hints, unlike the contact fragment's own
        // item tested below.
        shadowOf(refs).clickMenuItem(R.id.menu_hints_activity);
        ShadowLooper.idleMainLooper();
        HomeMenuTest.assertHintsShown(refs.getResources().getStringArray(R.array.ref_hints));
    }

    @Test
    public void infoButtonEmailsInfoAddress() {
        MSListReferences refs = openContact(true);
        click(refs, R.id.viewEmailInfo);
        assertEmailTo(refs, R.string.msemailinfo);
    }

    @Test
    public void doubleTapOnSupportFieldEmailsSupportAddress() {
        MSListReferences refs = openContact(true);
        View field = refs.findViewById(R.id.viewEmailSupportText);
        // A double tap on the support text emails the support address, just as the info button
        // emails the info address.
        Taps.doubleTap(field);
        assertEmailTo(refs, R.string.msemailsupport);
    }

    @Test
    public void withoutEmailAppContactSaysSo() {
        MSListReferences refs = openContact(false);
        click(refs, R.id.viewEmailSupport);
        // With no email app, nothing starts and a toast says so.
        assertNull(shadowOf(refs).getNextStartedActivity());
        assertEquals(refs.getString(R.string.msg_noemail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactMenuShowsContactHints() {
        MSListReferences refs = openContact(false);
        shadowOf(refs).clickMenuItem(R.id.menu_hints_fragment);
        ShadowLooper.idleMainLooper();
        HomeMenuTest.assertHintsShown(refs.getResources().getStringArray(R.array.cntct_hints));
    }
}
