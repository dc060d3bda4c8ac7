/*
 * Robolectric tests for switching profiles outside the main screen: both home-screen widgets, the
 * popup a widget tap opens, the profile picker the popup leads to, and the launcher-shortcut flow.
 * startApp launches MainActivity once, so the default profiles exist and Normal is active, then
 * clears the started-activity queue. Widgets are placed through ShadowAppWidgetManager with the
 * initial layout named in the provider's metadata. Their views are fetched again after each
 * activateProfile call. Tests that need the paid features set FeatureFlags.isDebug, which
 * freeBuild resets along with the default time zone.
 */
package com.zennolin.ProfileScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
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

/** Jobs 54-58: home-screen widgets, the widget popup, the profile picker and launcher shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    private Application app;
    /**
     * The ACTIVE_PROFILE preferences, from which the active profile's name, mode, scenario label
     * and widget colour are read back.
     */
    private SharedPreferences active;
    /**
     * The default zone, captured when the test instance is created and restored after each test.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        // One launch creates the default profiles that the tests activate by name.
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        ShadowLooper.idleMainLooper();
        // Drops the intro and any other activities the launch started, so each test sees only its
        // own starts.
        shadowOf(app).clearNextStartedActivities();
        active = app.getSharedPreferences("ACTIVE_PROFILE", 0);
    }

    @After
    public void freeBuild() {
        FeatureFlags.isDebug = false;
        TimeZone.setDefault(zone);
    }

    // Places a widget the way the home screen does: the provider's info xml names the initial layout.
    private int placeWidget(Class<? extends android.appwidget.AppWidgetProvider> provider) throws Exception {
        ComponentName cn = new ComponentName(app, provider);
        // The receiver's APPWIDGET_PROVIDER meta-data holds the resource id of the widget info
        // XML.
        int info = app.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA)
                .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        XmlResourceParser xml = app.getResources().getXml(info);
        // Skips the document start and any other events up to the first start tag, the root
        // element of the info XML.
        while (xml.next() != XmlResourceParser.START_TAG) { }
        // Reads android:initialLayout from that element through the Android namespace, or 0 if it
        // is absent.
        int layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        return shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, layout);
    }

    private View widget(int id) {
        // Returns the widget's current view. Tests call this again after each update instead of
        // keeping an old root.
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int background(View root, int id) {
        // Throws ClassCastException unless the background is a ColorDrawable, so it only suits
        // plain colour backgrounds.
        return ((ColorDrawable) root.findViewById(id).getBackground()).getColor();
    }

    private void tapOpensPopup(View root) {
        // The click fires the widget's pending intent, and idling lets the resulting start be
        // recorded.
        root.findViewById(R.id.widget_id).performClick();
        ShadowLooper.idleMainLooper();
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
    }

    private void setColor(String profile, int color) {
        DbAdapter db = new DbAdapter(app);
        db.open();
        db.updateProfileIntField(profile, "color", color);
        db.close();
    }

    @Test
    public void largeWidgetShowsScenarioThenTimerAndTapOpensPopup() throws Exception {
        int id = placeWidget(MyWidgetProvider.class);
        assertTrue(text(widget(id), R.id.text_now_profile).startsWith("Normal"));

        setColor("Meeting", 0xFF112233);
        setColor("Normal", 0xFF445566);
        active.edit().putInt("widget_bg_color", 0xFF778899).apply();
        // Activates Meeting with Normal next, scenario Work and time 09:00-17:00. Idling lets the
        // widget update.
        new RuleProfileUpdater(app).activateProfile("Meeting", "Normal", "Work", 3, "09:00-17:00", false, false);
        ShadowLooper.idleMainLooper();
        View root = widget(id);
        // The now line is the profile, two spaces, the scenario in brackets, a bar, then the time.
        assertEquals("Meeting  (Work) | 09:00-17:00", text(root, R.id.text_now_profile));
        assertEquals("Normal", text(root, R.id.text_next_profile));
        assertEquals(0xFF112233, background(root, R.id.now_profile_color));
        assertEquals(0xFF445566, background(root, R.id.next_profile_color));
        // widget_bg_color from ACTIVE_PROFILE colours the widget root.
        assertEquals(0xFF778899, background(root, R.id.widget_id));
        assertEquals(R.drawable.ic_list_meeting,
                shadowOf(((ImageView) root.findViewById(R.id.profile_icon)).getDrawable()).getCreatedFromResId());

        // a running timer: the countdown replaces the empty condition
        new ProfileTimer(app).startTimer(System.currentTimeMillis() + 90 * 60000 + 30000, "", "Meeting", "Normal");
        // Activated with no next profile, scenario or time, so the countdown takes their place.
        new RuleProfileUpdater(app).activateProfile("Meeting", "", "", -1, "", false, true);
        ShadowLooper.idleMainLooper();
        assertEquals("Meeting 1:30", text(widget(id), R.id.text_now_profile));

        tapOpensPopup(widget(id));
    }

    @Test
    public void smallWidgetShowsProfileAndTapOpensPopup() throws Exception {
        int id = placeWidget(MySmallWidgetProvider.class);
        assertEquals("Normal", text(widget(id), R.id.text_now_profile));
        // Without widget_bg_color set, the small widget uses R.color.widget_bg.
        assertEquals(app.getResources().getColor(R.color.widget_bg), background(widget(id), R.id.widget_id));

        setColor("Silent", 0xFF224466);
        new RuleProfileUpdater(app).activateProfile("Silent", "", "", -1, "", true, true);
        ShadowLooper.idleMainLooper();
        assertEquals("Silent", text(widget(id), R.id.text_now_profile));
        // The small widget shows the profile colour behind its icon.
        assertEquals(0xFF224466, background(widget(id), R.id.profile_icon));

        tapOpensPopup(widget(id));
    }

    @Test
    public void popupItemsOpenPickerModesAndApp() {
        // target_rect gives the popup the bounds to position itself against.
        Intent intent = new Intent(app, PopupActivity.class).putExtra("target_rect", new Rect(10, 600, 330, 760));
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
        // Advances the main looper by 100 ms so a delayed popup show can run.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(popup.popupMenu.popupWindow.isShowing());
        ViewGroup tracks = popup.popupMenu.contentView.findViewById(R.id.tracks);
        assertEquals(4, tracks.getChildCount());
        // Each of the first three tracks opens ProfileDialogActivity with select_type equal to its
        // index. The picker tests below show 0 as plain, 1 as timed and 2 as locked.
        for (int i = 0; i < 3; i++) {
            tracks.getChildAt(i).performClick();
            Intent next = shadowOf(popup).getNextStartedActivity();
            assertEquals(ProfileDialogActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(i, next.getIntExtra("select_type", -1));
        }
        // The fourth track opens the app and finishes the popup.
        tracks.getChildAt(3).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(popup.isFinishing());
    }

    private ProfileDialogActivity picker(int selectType) {
        Intent intent = new Intent(app, ProfileDialogActivity.class).putExtra("select_type", selectType);
        return Robolectric.buildActivity(ProfileDialogActivity.class, intent).setup().get();
    }

    private static void clickRow(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((java.util.Map<?, ?>) list.getItemAtPosition(i)).get("profile"))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test when no row has that name.
        throw new AssertionError("no row " + name);
    }

    @Test
    public void freePickerShowsBuyDialogAndActivatesNothing() {
        ProfileDialogActivity activity = picker(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The free build shows only the paid-version dialog. Dismissing it finishes the activity,
        // and Normal stays active.
        assertEquals(app.getString(R.string.paid_version_only_msg), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals("Normal", active.getString("name", ""));
    }

    @Test
    public void pickerActivatesPlain() {
        FeatureFlags.isDebug = true;
        ProfileDialogActivity activity = picker(0);
        clickRow(activity.getListView(), "Meeting");
        assertEquals("Meeting", active.getString("name", ""));
        assertEquals("Meeting", active.getString("manual_profile", ""));
        // A plain activation sets profile_mode 0 and records the choice as manual_profile.
        assertEquals(0, active.getInt("profile_mode", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickerActivatesTimed() {
        FeatureFlags.isDebug = true;
        ProfileDialogActivity activity = picker(1);
        clickRow(activity.getListView(), "Meeting");
        // Item 0 of the timer choices is 15 minutes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 15 minutes
        SharedPreferences timer = app.getSharedPreferences("TIMER_PREFERENCE", 0);
        assertEquals("Meeting", timer.getString("timerCountdownProfile", ""));
        assertEquals("Normal", timer.getString("timerNextProfile", ""));
        AlarmManager am = (AlarmManager) app.getSystemService(AlarmManager.class);
        long end = timer.getLong("timerEndTime", 0);
        // The alarm is set for exactly the stored end time.
        assertEquals(end, shadowOf(am).getNextScheduledAlarm().triggerAtTime);
        // 15 minutes is 900000 ms; the minute of slack covers time that passes during the test.
        assertTrue(Math.abs(end - System.currentTimeMillis() - 900000) < 60000);
        assertEquals("Meeting", active.getString("name", ""));
        assertEquals(1, active.getInt("profile_mode", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickerActivatesLocked() {
        FeatureFlags.isDebug = true;
        ProfileDialogActivity activity = picker(2);
        clickRow(activity.getListView(), "Silent");
        assertEquals("Silent", active.getString("name", ""));
        // A locked activation sets mode 2 and uses the locked status as the scenario label.
        assertEquals(app.getString(R.string.locked_status), active.getString("scenarioLabel", ""));
        assertEquals(2, active.getInt("profile_mode", -1));
        assertTrue(activity.isFinishing());
    }

    // The last two timer choices: "Custom duration…" opens the duration picker, "Until a set time…" the
    // end-time picker, whose 12-hour text ("09:30 PM") still ends the timer at 21:30.
    @Test
    public void timerChoicesAfterPresetsOpenTheirPickers() {
        FeatureFlags.isDebug = true;
        ProfileDialogActivity activity = picker(1);
        clickRow(activity.getListView(), "Meeting");
        // Index timerDurations.length is the first choice after the presets, the custom duration.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(FeatureFlags.timerDurations.length);
        assertEquals(app.getString(R.string.custom_timer_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Switches to 12-hour format, so the end time is stored as "09:30 PM".
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("twentyFourHrPref", false).apply();
        // Sets the clock to noon, so 21:30 falls later the same day.
        RuleEngineBase.clock(12, 0); // local noon: 21:30 is later today
        activity = picker(1);
        clickRow(activity.getListView(), "Meeting");
        // The next index opens the end-time TimePickerDialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(FeatureFlags.timerDurations.length + 1);
        TimePickerDialog tpd = (TimePickerDialog) ShadowDialog.getLatestDialog();
        tpd.updateTime(21, 30);
        tpd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected end is today at 21:30:00. Calendar keeps the current milliseconds, which
        // the 5 s tolerance covers.
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 21);
        end.set(Calendar.MINUTE, 30);
        end.set(Calendar.SECOND, 0);
        SharedPreferences timer = app.getSharedPreferences("TIMER_PREFERENCE", 0);
        assertEquals("09:30 PM", timer.getString("timerEndTimeString", ""));
        assertTrue(Math.abs(timer.getLong("timerEndTime", 0) - end.getTimeInMillis()) < 5000);
    }

    private ShortcutActivity addShortcut() {
        // the launcher finds the activity by the CREATE_SHORTCUT filter
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(create, 0);
        // Exactly one activity must answer CREATE_SHORTCUT.
        assertEquals(1, found.size());
        // Points the intent at the resolved activity, as a launcher would.
        create.setClassName(app, found.get(0).activityInfo.name);
        return Robolectric.buildActivity(ShortcutActivity.class, create).setup().get();
    }

    @Test
    public void freeShortcutShowsBuyDialog() {
        ShortcutActivity activity = addShortcut();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.paid_version_only_msg), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // Declining returns RESULT_CANCELED, so no shortcut is created.
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void shortcutActivatesProfile() {
        FeatureFlags.isDebug = true;
        ShortcutActivity activity = addShortcut();
        clickRow((ListView) activity.findViewById(android.R.id.list), "Meeting");
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Meeting", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // The icon is given by resource name: shortcut_meeting for Meeting.
        assertEquals(app.getResources().getResourceName(R.drawable.shortcut_meeting), icon.resourceName);
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertNotNull(shortcut);

        // Running the shortcut's intent activates Meeting and finishes the activity at once.
        ActivateProfileActivity launched = Robolectric.buildActivity(ActivateProfileActivity.class, shortcut).setup().get();
        assertEquals("Meeting", active.getString("name", ""));
        assertTrue(launched.isFinishing());
    }
}
