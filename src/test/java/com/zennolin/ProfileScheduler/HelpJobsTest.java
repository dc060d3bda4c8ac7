/*
 * Robolectric tests that start the main activity as the launcher would, then drive the drawer's
 * Help and Go Plus items, the help screen's menu, the intro, the quick tips and the ad views. Each
 * test checks which fragment, dialog or started intent an action leads to. setUp sends the sticky
 * battery broadcast and resets the static tip index, and resetFlags clears the static debug flag,
 * so no test inherits another's state. After each UI action the main looper is idled, so posted
 * work finishes before the assertions read the result.
 */
package com.zennolin.ProfileScheduler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import java.io.InputStream;
import java.util.Scanner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The drawer's "Help" and "Go Plus" items, the intro, the quick tips and the ad views. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {
    private Application app;
    /**
     * Set by launchMain and used by openHelp and the tests that work on the launched main
     * activity.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Sent before every launch so code that reads the sticky battery intent finds one under
        // Robolectric.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        // currentTip is static, so a value left by an earlier test would change which tip the
        // quick-tips tests see first.
        HelpActivity.currentTip = 0;
    }

    @After
    public void resetFlags() {
        // isDebug is static; adsAreHiddenInThePlusBuild sets it, and leaving it set would hide the
        // ads in later tests.
        FeatureFlags.isDebug = false;
    }

    private MainActivity launchMain() {
        // Built like a launcher start so MainActivity takes its normal launch path.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        // setup() drives the activity through its lifecycle to resumed; idling the looper then
        // runs anything those steps posted.
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Drawer "Help" -> HelpActivity. */
    private HelpActivity openHelp() {
        launchMain();
        // Drops intents started during launch, such as the intro on a first run, so the next
        // started activity read is the Help one.
        shadowOf(main).clearNextStartedActivities();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_help, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        // Robolectric only records the started intent, so the help activity is built from it here.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        return help;
    }

    private void menu(HelpActivity help, int id) {
        // Chooses the options item as the menu would, then idles the looper so the resulting
        // fragment change or start is done.
        shadowOf(help).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }

    private Object shown(HelpActivity help) {
        // The fragment now in the help container; tests check its class to see which page is
        // shown.
        return help.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String tipText() {
        // Reads the tip from the most recent dialog, which is the one the last click opened.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_tip)).getText().toString();
    }

    @Test
    public void helpPagesOpenFromTheIndex() {
        HelpActivity help = openHelp();
        assertTrue(shown(help) instanceof HelpFragment);
        help.findViewById(R.id.text_help_topic).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(help) instanceof ContentFragment);
        menu(help, R.id.action_help);
        assertTrue(shown(help) instanceof HelpFragment);
    }

    @Test
    public void aboutPageShowsVersionContactAndLinks() {
        HelpActivity help = openHelp();
        menu(help, R.id.action_about);
        assertTrue(shown(help) instanceof AboutFragment);
        // Compared exactly: the version string resource, a colon, a space and the version name.
        assertEquals(app.getString(R.string.version) + ": 1.0", ((TextView) help.findViewById(R.id.text_version)).getText().toString());
        assertTrue(((TextView) help.findViewById(R.id.text_contact)).getText().toString().contains(app.getString(R.string.email_addr)));
        // The privacy link is driven with a raw ACTION_DOWN touch, unlike the clicks used for the
        // developer link and donate button.
        help.findViewById(R.id.text_privacy_policy).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Intent privacy = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertTrue(privacy.getDataString().contains("privacy"));
        help.findViewById(R.id.text_developer).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(help).getNextStartedActivity().getAction());
        // Donate starts no activity; it shows a dialog whose message is the donate string.
        help.findViewById(R.id.button_donate).performClick();
        assertEquals(app.getString(R.string.donate_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void helpQuickTipsGoToTheNextTipAndDismiss() {
        HelpActivity help = openHelp();
        menu(help, R.id.action_quicktips);
        assertEquals(app.getString(FeatureFlags.optionTitles[0]), tipText());
        // The positive button replaces the shown tip with the next one, here from optionTitles[0]
        // to optionTitles[1].
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(FeatureFlags.optionTitles[1]), tipText());
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        // When tips are opened from the Help menu, the checkbox_show box is hidden.
        assertEquals(View.GONE, tip.findViewById(R.id.checkbox_show).getVisibility());
        tip.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(tip.isShowing());
        // With the box hidden, closing the tips does not turn quickTipPref off: it reads true,
        // whether stored or unset.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("quickTipPref", true));
    }

    @Test
    public void introRunsOnFirstLaunchOnly() {
        // A fresh app counts as a first launch, so MainActivity starts the intro.
        launchMain();
        Intent intro = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        // first_time is already false at this point, which is what makes the second launch skip
        // the intro.
        assertFalse(app.getSharedPreferences("ACTIVE_PROFILE", 0).getBoolean("first_time", true));
        // Four taps on next move the pager from page 0 to page 4, the last page, where the got-it
        // button becomes visible.
        for (int i = 0; i < 4; i++) activity.findViewById(R.id.imageview_next).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4, activity.pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.gotItButton.getVisibility());
        activity.gotItButton.performClick();
        assertTrue(activity.isFinishing());
        // Second launch: it may start some other activity or none, but not the intro.
        launchMain();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertTrue(next == null || !IntroActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    @Test
    public void introAgainFromHelp() {
        HelpActivity help = openHelp();
        // The Help menu's intro item starts IntroActivity again.
        menu(help, R.id.action_intro);
        assertEquals(IntroActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateOpensTheStorePage() {
        HelpActivity help = openHelp();
        menu(help, R.id.action_rate);
        Intent rate = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The store link must carry this app's package as the id parameter, followed by more query
        // parameters.
        assertTrue(rate.getDataString().contains("id=com.zennolin.ProfileScheduler&"));
    }

    @Test
    public void shareSendsTheStoreLinkAsText() {
        HelpActivity help = openHelp();
        // Share wraps an ACTION_SEND intent in a chooser, so the inner intent is read from
        // EXTRA_INTENT.
        menu(help, R.id.action_share);
        Intent chooser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith(app.getString(R.string.share_msg)));
        // The text starts with share_msg and then holds the same store link that Rate opens.
        assertTrue(text.contains("id=com.zennolin.ProfileScheduler&"));
    }

    @Test
    public void goPlusShowsTheOfferAndOpensThePlusStorePage() throws Exception {
        launchMain();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_iap, 0);
        ShadowLooper.idleMainLooper();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        String offer;
        // The \A delimiter makes the Scanner return the whole asset as one token, so the dialog is
        // compared with all of psplus.txt.
        try (InputStream in = app.getAssets().open("psplus.txt"); Scanner s = new Scanner(in).useDelimiter("\\A")) {
            offer = s.next();
        }
        // Both sides are trimmed, so whitespace at the start or end of the asset does not count.
        assertEquals(offer.trim(), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().trim());
        // Cleared so the next started activity read from the application is the one the positive
        // button starts.
        shadowOf(app).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The positive button must open exactly BuyClickListener.PLUS_URL.
        assertEquals(BuyClickListener.PLUS_URL, store.getDataString());
    }

    @Test
    public void adsShowInTheFreeBuild() {
        launchMain();
        // Free build: the ad view is visible and the dashboard's ad switcher shows its first
        // child.
        assertEquals(View.VISIBLE, main.findViewById(R.id.adMob).getVisibility());
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertEquals(0, ((ViewSwitcher) dashboard.findViewById(R.id.viewSwitcher_ad)).getDisplayedChild());
    }

    @Test
    public void adsAreHiddenInThePlusBuild() {
        // Set before launch so the activities read it while building their views; resetFlags
        // clears it after the test.
        FeatureFlags.isDebug = true;
        launchMain();
        // With isDebug set, the ad view is gone and the dashboard switcher shows child 1 instead
        // of 0.
        assertEquals(View.GONE, main.findViewById(R.id.adMob).getVisibility());
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertEquals(1, ((ViewSwitcher) dashboard.findViewById(R.id.viewSwitcher_ad)).getDisplayedChild());
    }
}
