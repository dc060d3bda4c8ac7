/*
 * Robolectric tests that drive the whitelist screens end to end, and the calls and SMS that arrive
 * while the Silent profile is active. setUp registers the fake Contacts provider, grants
 * permissions, makes AsyncTask work run inline and opens a DbAdapter. The helpers launch
 * MainActivity, open the whitelist fragment, click through its dialogs and seed rows with
 * addEntry. Robolectric does not pass results between activities built on their own, so the
 * helpers forward them by hand. Assertions read the database file through column and read volumes
 * from AudioManager. The threads that restore volumes after a call or SMS must be interrupted and
 * joined with finishRestoreThreads before the restored values are checked; tearDown does the same.
 */
package com.zennolin.ProfileScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 42-48: the whitelist screens, and whitelisted calls and SMS in a silent profile. */
@RunWith(RobolectricTestRunner.class)
public class WhitelistJobsTest {
    /**
     * Contacts resolves this number through phone_lookup to Ann. Any other number finds no
     * contact, which is how the tests reach the unknown-caller case.
     */
    static final String ANN_NUMBER = "5550001";
    /**
     * The content URI of Ann's contact, id 1, which matches the _id that Contacts returns.
     * addEntry stores its string form as a contact entry, and picker results hand it back.
     */
    static final Uri ANN = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1);

    /** The device's contacts: Ann (5550001), a member of the group Family. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Builds at most one row, chosen by the first path segment. A contacts query (any id) or a
         * phone_lookup for ANN_NUMBER gives Ann, and groups gives Family with _id 7. A data query
         * whose second selection argument is "Ann" gives 7 in data1, which links Ann to Family.
         * Any other query returns a cursor with columns but no rows, which callers read as no
         * match. A data query must pass at least two selection arguments, because args[1] is read
         * directly.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // LinkedHashMap keeps insertion order, so with a null projection the columns come out
            // in the order they are put below, _id first.
            Map<String, Object> row = new LinkedHashMap<>();
            String kind = uri.getPathSegments().get(0);
            if (kind.equals("contacts") || (kind.equals("phone_lookup") && uri.getLastPathSegment().equals(ANN_NUMBER))) {
                row.put("_id", 1); row.put("display_name", "Ann"); row.put("photo_id", 0); row.put("custom_ringtone", null);
            } else if (kind.equals("groups")) {
                row.put("_id", 7); row.put("title", "Family");
            } else if (kind.equals("data") && args[1].equals("Ann")) {
                row.put("data1", 7);
            }
            // A caller's projection wins. A requested column that the row lacks comes back null
            // from row.get, so the cursor still has every requested column.
            String[] columns = projection != null ? projection : row.keySet().toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(columns);
            // An empty row leaves the cursor with zero rows rather than one row of nulls.
            if (!row.isEmpty()) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
                cursor.addRow(values);
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * The provider only answers queries: writes insert, delete and update nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    Application app;
    AudioManager audio;
    DbAdapter db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Because ACTION_BATTERY_CHANGED is sticky, a registerReceiver call for that action with a
        // null receiver returns this intent instead of null.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        // Telephony is on by default. whitelistItemWithoutTelephonyOnlyShowsToast turns it off
        // after launch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE);
        // Registers Contacts under ContactsContract.AUTHORITY, so the app's contact and group
        // queries in these tests reach it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        // AsyncTask work runs synchronously on the calling thread, so its results are in place
        // when the test's next line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = (AudioManager) app.getSystemService(AudioManager.class);
        // open() returns the adapter, which is why the call can be chained. The same adapter seeds
        // rows for every test.
        db = new DbAdapter(app).open();
    }

    @After
    public void tearDown() throws InterruptedException {
        // FeatureFlags fields are static and outlive a test, so the flags a test sets (debug
        // build, no telephony) are reset here.
        FeatureFlags.isDebug = false;
        FeatureFlags.hasTelephony = true;
        // Joins any leftover restore threads before the database closes, so one test's delayed
        // restore cannot run into the next test.
        finishRestoreThreads();
        db.close();
    }

    // ---- helpers -------------------------------------------------------------------------

    MainActivity main;

    /** The app's start; the first start's intro is left unopened. */
    void launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        // setup() takes the activity through create, start and resume and makes it visible.
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Takes the intro, which the first start launches for a result, off the queue. Later
        // getNextStartedActivityForResult calls then see only what a test triggers.
        shadowOf(main).getNextStartedActivityForResult();
    }

    WhitelistFragment openWhitelist() {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Selects the whitelist item as the drawer would, then idles so the fragment transaction
        // commits before the frame is read.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_whitelist));
        ShadowLooper.idleMainLooper();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.frame);
        // Null when the frame holds something else, as when the item only shows the no-telephony
        // toast.
        return shown instanceof WhitelistFragment ? (WhitelistFragment) shown : null;
    }

    /** Menu "add", past the one-time tip, then the type dialog's option. */
    void chooseType(WhitelistFragment fragment, int option) {
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        // While whitelist_alert is unset or true, the tip dialog is expected on top and is
        // dismissed with its positive button. Otherwise the type dialog is already the latest
        // dialog.
        if (app.getSharedPreferences("ACTIVE_PROFILE", 0).getBoolean("whitelist_alert", true)) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        ShadowLooper.idleMainLooper();
        // The type chooser is a support-library AlertDialog, so it is fetched through
        // ShadowDialog. As the tests use it, option 0 is the unknown caller, 1 a contact from the
        // picker and 2 a contact group.
        android.support.v7.app.AlertDialog types = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // option serves as both the position and the id of the click.
        types.getListView().performItemClick(null, option, option);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the started WhitelistSettingsActivity; done, then the "every profile" answer for a new entry. */
    void finishSettings(ShadowActivity.IntentForResult started, int answer) {
        // Built from the intent that main recorded, since Robolectric does not launch started
        // activities itself.
        WhitelistSettingsActivity settings = Robolectric.buildActivity(WhitelistSettingsActivity.class, started.intent).setup().get();
        settings.findViewById(R.id.doneButton).performClick();
        // In these tests BUTTON_POSITIVE selects the new entry in every profile (status 1 in
        // profile_whitelist), and BUTTON_NEGATIVE leaves it unselected (status 0).
        ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
        ShadowLooper.idleMainLooper();
        // Forwards the settings result to main by hand. The idle afterwards lets main finish
        // refreshing its list.
        shadowOf(main).receiveResult(started.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Seeds an entry straight into the database, bypassing the screens. order comes from countRows
     * on whitelist, so with two entries present the new one gets row_order 2 and sorts last. mode
     * fills both mode arguments. The new id, which comes back as a string, is parsed and returned.
     */
    int addEntry(String contact, String name, int type, int ring, int notif, int mode, boolean inEveryProfile) {
        int order = db.countRows("whitelist");
        int id = Integer.parseInt(db.insertWhitelistContact(contact, name, true, ring, notif, mode, mode, "", "", order, type));
        // Adds one profile_whitelist row for each existing profile and passes inEveryProfile
        // along. The profiles must already exist (launch or silentProfileActive creates them);
        // with none, the entry gets no profile rows.
        Cursor profiles = db.queryTable("profiles", false);
        while (profiles.moveToNext())
            db.insertProfileWhitelist(id, profiles.getString(profiles.getColumnIndex("name")), name, inEveryProfile, order, type);
        profiles.close();
        return id;
    }

    /**
     * Opens the app's database file on a separate connection and returns the first column of the
     * first row as text, for example a count of "5". Returns null when the query yields no rows.
     */
    String column(String sql) {
        SQLiteDatabase file = app.openOrCreateDatabase("ProfileSchedulers", 0, null);
        Cursor c = file.rawQuery(sql, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        file.close();
        return value;
    }

    /** The default profiles, Silent applied as the app applies it: ring and notification 0, vibrate. */
    void silentProfileActive() {
        new RuleProfileUpdater(app).createDefaultProfiles();
        // Both streams start at 5, so the later assertions of 0 can only pass if applying Silent
        // lowered them.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        ProfileApplier applier = new ProfileApplier(app);
        // loadProfile must come before applyProfile, which applies whatever profile was loaded.
        applier.loadProfile(app.getString(R.string.silent));
        applier.applyProfile();
        // Records Silent as the active profile under the name key of ACTIVE_PROFILE. commit writes
        // it synchronously, before any call or SMS is simulated.
        app.getSharedPreferences("ACTIVE_PROFILE", 0).edit().putString("name", app.getString(R.string.silent)).commit();
    }

    void phoneState(int state, String extraState, String number) {
        // Sets the shadow TelephonyManager's state first, so a getCallState call during the
        // broadcast sees the same state the intent carries.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extraState)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Runs the receivers that sendBroadcast queued on the main looper.
        ShadowLooper.idleMainLooper();
    }

    void ring(String number) { phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, number); }

    void hangUp() throws InterruptedException {
        // An idle state carries no number, so EXTRA_INCOMING_NUMBER is null here.
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
        // The restore after hang-up runs on a thread. Joining it makes the restored volumes
        // readable at once.
        finishRestoreThreads();
    }

    /** A GSM SMS-DELIVER PDU from a 7-digit number, text "A". */
    static byte[] pdu(String number) {
        // Only bytes 4 to 7 change from call to call; the rest of the array is fixed.
        byte[] pdu = {0x00, 0x04, 0x07, (byte) 0x81, 0, 0, 0, 0, 0x00, 0x00, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00, 0x01, 0x41};
        // The trailing F pads a 7-digit number to 8 nibbles, which exactly fill the four bytes
        // written below.
        String digits = number + "F";
        for (int i = 0; i < 4; i++)
            pdu[4 + i] = (byte) (Character.digit(digits.charAt(2 * i), 16) | Character.digit(digits.charAt(2 * i + 1), 16) << 4);
        return pdu;
    }

    /**
     * Delivers SMS_RECEIVED as the system does and runs the service the receiver starts. The notification
     * sound lasts an hour, so the restore thread (2 s plus the sound) waits until finishRestoreThreads.
     */
    void receiveSms(String number) {
        // Sets a fixed internal-media URI as the notification sound. The MediaInfo registered for
        // it gives ShadowMediaPlayer a duration, so the sound can be prepared and played.
        Uri sound = Uri.parse("content://media/internal/audio/media/1");
        Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, sound.toString());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // The pdus extra is an Object[] of byte[] with format 3gpp, the same shape the system uses
        // for SMS_RECEIVED.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu(number)}).putExtra("format", "3gpp"));
        ShadowLooper.idleMainLooper();
        // The receiver only starts the service. Robolectric records that start, so the test takes
        // the intent and calls onHandleIntent directly on the test thread.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ReceiveSMSIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ReceiveSMSIntentService.class, started).create().get().onHandleIntent(started);
    }

    /** The restore threads end their wait early when interrupted (their documented behaviour), then restore. */
    static void finishRestoreThreads() throws InterruptedException {
        // Scans every live thread, because the app code starts the restore threads and the test
        // holds no reference to them.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Matches VolumeRestoreThread instances and any class declared inside
            // MyPhoneStateListener. Interrupting and then joining waits until each thread has
            // restored the volumes and ended.
            if (t instanceof VolumeRestoreThread || t.getClass().getEnclosingClass() == MyPhoneStateListener.class) {
                t.interrupt();
                t.join();
            }
        }
    }

    @SuppressWarnings("unchecked")
    static String rowText(WhitelistFragment fragment, int position, String key) {
        // Adapter items are Map rows keyed by column name, such as display_name, volume_value and
        // vibrate_value.
        return (String) ((Map<String, Object>) fragment.getListAdapter().getItem(position)).get(key);
    }

    // ---- job 42: list ------------------------------------------------------------------

    @Test
    public void whitelistItemListsEntriesWithNameVolumesAndMode() {
        launch();
        addEntry(app.getString(R.string.unknown), app.getString(R.string.unknown), 0, 5, 3, 1, true);
        // Stored under an outdated name. Row 1 still reads "Ann", so a contact entry's label comes
        // from the Contacts provider through its URI.
        addEntry(ANN.toString(), "Ann (old name)", 1, 7, 2, 2, true);

        WhitelistFragment fragment = openWhitelist();

        assertEquals(2, fragment.getListAdapter().getCount());
        assertEquals("Unknown", rowText(fragment, 0, "display_name"));
        assertEquals("Volume: 5 | 3", rowText(fragment, 0, "volume_value"));
        // Mode 1 on this entry shows as Vibrate.
        assertEquals("Ringer mode: Vibrate", rowText(fragment, 0, "vibrate_value"));
        assertEquals("Ann", rowText(fragment, 1, "display_name"));
        // Child 0 of viewSwitcher is the list. deleteEntryFromActionMode expects child 1 once the
        // list is empty.
        assertEquals(0, fragment.viewSwitcher.getDisplayedChild());
    }

    @Test
    public void whitelistItemWithoutTelephonyOnlyShowsToast() {
        launch();
        // Flipped after launch, so only opening the whitelist meets the missing feature.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);

        assertNull(openWhitelist());
        assertEquals(app.getString(R.string.no_telephony), ShadowToast.getTextOfLatestToast());
    }

    // ---- job 43: add -------------------------------------------------------------------

    @Test
    public void addUnknownCallerSelectedInEveryProfile() {
        launch();
        WhitelistFragment fragment = openWhitelist();
        chooseType(fragment, 0);

        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(WhitelistSettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        finishSettings(started, AlertDialog.BUTTON_POSITIVE);

        // A count of 5 means one profile_whitelist row per default profile, each with status 1
        // from the positive answer.
        assertEquals("0", column("SELECT contact_type FROM whitelist WHERE display_name='Unknown'"));
        assertEquals("5", column("SELECT count(*) FROM profile_whitelist WHERE display_name='Unknown' AND status=1"));
        assertEquals(1, fragment.getListAdapter().getCount());
    }

    @Test
    public void addContactFromPicker() {
        launch();
        WhitelistFragment fragment = openWhitelist();
        chooseType(fragment, 1);

        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
        // The picker result carries ANN. main resolves it to the name "Ann" through Contacts and
        // passes that name as the contact extra.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ANN));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("Ann", started.intent.getStringExtra("contact"));
        finishSettings(started, AlertDialog.BUTTON_NEGATIVE);

        assertEquals(ANN.toString(), column("SELECT contact FROM whitelist WHERE display_name='Ann' AND contact_type=1"));
        // With the negative answer, the entry is unselected in each of the 5 profiles.
        assertEquals("5", column("SELECT count(*) FROM profile_whitelist WHERE display_name='Ann' AND status=0"));
    }

    @Test
    public void addContactGroup() {
        launch();
        WhitelistFragment fragment = openWhitelist();
        chooseType(fragment, 2);

        // The group list comes from the groups query, whose only row is Family.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        finishSettings(shadowOf(main).getNextStartedActivityForResult(), AlertDialog.BUTTON_POSITIVE);

        assertEquals("2", column("SELECT contact_type FROM whitelist WHERE display_name='Family'"));
        assertEquals("5", column("SELECT count(*) FROM profile_whitelist WHERE display_name='Family' AND status=1"));
    }

    @Test
    public void secondUnknownCallerAndDuplicateContactAreRefused() {
        launch();
        addEntry(app.getString(R.string.unknown), app.getString(R.string.unknown), 0, 5, 5, 2, true);
        addEntry(ANN.toString(), "Ann", 1, 5, 5, 2, true);
        WhitelistFragment fragment = openWhitelist();

        chooseType(fragment, 0);
        // Only one unknown-caller entry may exist; a second attempt ends in this toast.
        assertEquals(app.getString(R.string.unknown_exist_msg), ShadowToast.getTextOfLatestToast());

        chooseType(fragment, 1);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ANN));
        // A contact already on the list is refused with a toast that starts with its name, and no
        // settings screen is started.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ann "));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    // ---- job 43/44: volumes in WhitelistSettingsActivity and VolumeSettingsActivity ------------

    @Test
    public void editEntryVolumesThroughVolumeSettings() {
        launch();
        addEntry(ANN.toString(), "Ann", 1, 5, 5, 2, true);
        WhitelistFragment fragment = openWhitelist();
        ListView list = fragment.getListView();
        list.performItemClick(null, 0, 0);

        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        assertFalse(edit.intent.getBooleanExtra("isNew", true));
        WhitelistSettingsActivity settings = Robolectric.buildActivity(WhitelistSettingsActivity.class, edit.intent).setup().get();
        settings.findViewById(R.id.whitelist_vol).performClick();
        Intent volumeIntent = shadowOf(settings).getNextStartedActivity();
        // setting_type 1 selects the whitelist variant of VolumeSettingsActivity, which hides the
        // alarm row.
        assertEquals(1, volumeIntent.getIntExtra("setting_type", 0));
        VolumeSettingsActivity volumes = Robolectric.buildActivity(VolumeSettingsActivity.class, volumeIntent).setup().get();
        assertEquals(View.GONE, volumes.findViewById(R.id.alarm_row).getVisibility());
        ((SeekBar) volumes.findViewById(R.id.ringtone_row).findViewById(R.id.volume_seek)).setProgress(3);
        ((SeekBar) volumes.findViewById(R.id.notification_row).findViewById(R.id.volume_seek)).setProgress(2);
        // The back press sets the result that carries the seek bar values 3 and 2.
        volumes.onBackPressed();
        shadowOf(settings).receiveResult(volumeIntent, shadowOf(volumes).getResultCode(), shadowOf(volumes).getResultIntent());
        settings.findViewById(R.id.doneButton).performClick();
        shadowOf(main).receiveResult(edit.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        ShadowLooper.idleMainLooper();

        // Ring and notification take the new values 3 and 2 while vibrate mode 2 stays unchanged.
        // The row count stays 1, so the edit updates the entry in place.
        assertEquals("3|2|2", column("SELECT ringtone_vol||'|'||notif_vol||'|'||ringtone_vibrate FROM whitelist"));
        assertEquals("Volume: 3 | 2", rowText(fragment, 0, "volume_value"));
        assertEquals("1", column("SELECT count(*) FROM whitelist"));
    }

    // ---- job 44: delete ----------------------------------------------------------------

    @Test
    public void deleteEntryFromActionMode() {
        launch();
        addEntry(ANN.toString(), "Ann", 1, 5, 5, 2, true);
        WhitelistFragment fragment = openWhitelist();
        ListView list = fragment.getListView();
        // A long click on row 0 starts the action mode whose menu holds delete.
        list.getOnItemLongClickListener().onItemLongClick(list, new View(main), 0, 0);

        fragment.actionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        // The deletion goes ahead only after the positive button of the confirmation dialog is
        // clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("0", column("SELECT count(*) FROM whitelist"));
        // Deleting the entry also removes its profile_whitelist rows in every profile.
        assertEquals("0", column("SELECT count(*) FROM profile_whitelist"));
        assertEquals(1, fragment.viewSwitcher.getDisplayedChild());
    }

    // ---- job 45: reorder ---------------------------------------------------------------

    @Test
    public void rearrangeMovesEntry() {
        launch();
        addEntry(app.getString(R.string.unknown), app.getString(R.string.unknown), 0, 5, 5, 2, true);
        addEntry(ANN.toString(), "Ann", 1, 5, 5, 2, true);
        WhitelistFragment fragment = openWhitelist();
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_rearrange));

        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // itemType 4 selects the whitelist as the list that RearrangeActivity shows.
        assertEquals(4, started.intent.getIntExtra("itemType", 0));
        RearrangeActivity rearrange = Robolectric.buildActivity(RearrangeActivity.class, started.intent).setup().get();
        View root = rearrange.getWindow().getDecorView();
        // Measured and laid out at 480x800 because drag reads the children's positions, which stay
        // at zero without a layout pass.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        drag(rearrange.getListView(), 0, 1);
        // The back press returns the new order as the result, which is then forwarded to main by
        // hand.
        rearrange.onBackPressed();
        shadowOf(main).receiveResult(started.intent, shadowOf(rearrange).getResultCode(), shadowOf(rearrange).getResultIntent());
        ShadowLooper.idleMainLooper();

        assertEquals("Ann", column("SELECT display_name FROM whitelist ORDER BY row_order"));
        // The new order is written to profile_whitelist too; Silent is checked here.
        assertEquals("Ann", column("SELECT display_name FROM profile_whitelist WHERE profile='Silent' ORDER BY row_order"));
        assertEquals("Ann", rowText(fragment, 0, "display_name"));
    }

    /** Presses the grabber of row from, releases over row to. */
    static void drag(ListView list, int from, int to) {
        // getChildAt counts visible children. These match adapter positions here because the short
        // list is shown from the top.
        View row = list.getChildAt(from);
        View grabber = row.findViewById(R.id.imgGrabber);
        android.graphics.Rect r = new android.graphics.Rect();
        grabber.getDrawingRect(r);
        ((android.view.ViewGroup) row).offsetDescendantRectToMyCoords(grabber, r);
        float x = row.getLeft() + r.centerX();
        float y = row.getTop() + r.centerY();
        // The release point is the vertical middle of the target row.
        float toY = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The three events share one timestamp and one x, so the drag is a straight vertical move
        // from the grabber to the target row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, toY, 0));
    }

    // ---- job 43 gates: free-build limit and hard maximum -----------------------------------

    @Test
    public void freeBuildLimitShowsBuyDialog() {
        launch();
        // Three entries reach the free limit, so choosing a type shows the buy dialog and adds
        // nothing.
        for (int i = 0; i < 3; i++) addEntry("c" + i, "c" + i, 1, 5, 5, 2, true);
        WhitelistFragment fragment = openWhitelist();
        chooseType(fragment, 0);

        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.whitelist_limit_msg), shadowOf(buy).getMessage());
        buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The positive button opens BuyClickListener.PLUS_URL with ACTION_VIEW.
        assertEquals(BuyClickListener.PLUS_URL, store.getDataString());
        assertEquals("3", column("SELECT count(*) FROM whitelist"));
    }

    @Test
    public void plusBuildPassesLimitUpToHardMaximum() {
        launch();
        // With isDebug set, a fourth entry is allowed.
        FeatureFlags.isDebug = true;
        for (int i = 0; i < 3; i++) addEntry("c" + i, "c" + i, 1, 5, 5, 2, true);
        WhitelistFragment fragment = openWhitelist();
        chooseType(fragment, 0);
        assertEquals(WhitelistSettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Entries 3 to 49 bring the total to 50, the maximum at which even this build refuses
        // another entry.
        for (int i = 3; i < 50; i++) addEntry("c" + i, "c" + i, 1, 5, 5, 2, true);
        chooseType(fragment, 0);
        assertEquals(app.getString(R.string.whitelist_max_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    // ---- job 46: per-profile selection --------------------------------------------------

    @Test
    public void selectWhitelistPerProfile() {
        launch();
        addEntry(app.getString(R.string.unknown), app.getString(R.string.unknown), 0, 5, 5, 2, true);
        addEntry(ANN.toString(), "Ann", 1, 5, 5, 2, true);
        ProfileListFragment profiles = (ProfileListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame);
        ListView rows = profiles.getView().findViewById(android.R.id.list);
        int silent = 0;
        while (!"Silent".equals(((Map<?, ?>) rows.getItemAtPosition(silent)).get("profileName"))) silent++;
        rows.getOnItemLongClickListener().onItemLongClick(rows, new View(main), silent, silent);
        profiles.actionMode.getMenu().performIdentifierAction(R.id.menu_edit, 0);
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        ProfileSettingsActivity profile = Robolectric.buildActivity(ProfileSettingsActivity.class, edit).setup().get();
        profile.findViewById(R.id.select_whitelist).performClick();

        Intent select = shadowOf(profile).getNextStartedActivity();
        assertEquals(SelectWhitelistActivity.class.getName(), select.getComponent().getClassName());
        SelectWhitelistActivity activity = Robolectric.buildActivity(SelectWhitelistActivity.class, select).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // Position 1 is Ann, the second entry by row_order. The click unselects her for this
        // profile only.
        list.performItemClick(null, 1, 1);
        activity.onBackPressed();

        assertEquals("0", column("SELECT status FROM profile_whitelist WHERE profile='Silent' AND display_name='Ann'"));
        assertEquals("1", column("SELECT status FROM profile_whitelist WHERE profile='Silent' AND display_name='Unknown'"));
        // Normal keeps Ann selected, which shows the selection is stored per profile.
        assertEquals("1", column("SELECT status FROM profile_whitelist WHERE profile='Normal' AND display_name='Ann'"));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("profile_whitelist", false));
    }

    // ---- job 47: calls -------------------------------------------------------------------

    @Test
    public void whitelistedCallerRingsThenProfileComesBack() throws InterruptedException {
        silentProfileActive();
        // Ann's entry has ring 6, notification 4 and mode 2.
        addEntry(ANN.toString(), "Ann", 1, 6, 4, 2, true);

        ring(ANN_NUMBER);
        // While Ann rings, the entry's ring volume 6 and normal ringer replace Silent's 0 and
        // vibrate.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        // After the hang-up, Silent's values come back: ring 0 and vibrate.
        hangUp();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void callersMatchedThroughGroupOrUnknownEntryRing() throws InterruptedException {
        silentProfileActive();
        // Family is a group entry (type 2) with volume 3, and the unknown-caller entry has volume
        // 2.
        addEntry("Family", "Family", 2, 3, 3, 2, true);
        addEntry(app.getString(R.string.unknown), app.getString(R.string.unknown), 0, 2, 2, 2, true);

        ring(ANN_NUMBER);
        // Ann has no entry of her own. She matches through Family by way of the data query, so the
        // group's 3 applies.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        hangUp();
        // 5559999 finds no contact, so the unknown-caller entry's 2 applies.
        ring("5559999");
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void callsStaySilentOffTheListOrWithWhitelistOff() throws InterruptedException {
        silentProfileActive();
        addEntry(ANN.toString(), "Ann", 1, 6, 4, 2, true);

        ring("5559999");  // not on the list
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        hangUp();

        // With enableWhitelistPref off, the whitelist is disabled app-wide and Ann's call stays
        // silent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableWhitelistPref", false).commit();
        ring(ANN_NUMBER);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        hangUp();

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableWhitelistPref", true).commit();
        // The whitelist is back on app-wide but off for Silent through its enable_whitelist
        // column, which also keeps the call silent.
        db.updateIntByColumn("profiles", "name", "Silent", "enable_whitelist", 0);
        ring(ANN_NUMBER);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    // ---- job 48: SMS ---------------------------------------------------------------------

    @Test
    public void smsFromWhitelistedSenderSoundsThenVolumesComeBack() throws InterruptedException {
        silentProfileActive();
        addEntry(ANN.toString(), "Ann", 1, 6, 4, 2, true);

        receiveSms(ANN_NUMBER);
        // While the hour-long sound plays, the notification stream holds the entry's 4 and the
        // ringer is normal.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        // Interrupting the restore thread ends its wait, and Silent's 0 and vibrate come back.
        finishRestoreThreads();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void smsStaysSilentOffTheListOrDuringACall() throws InterruptedException {
        silentProfileActive();
        addEntry(ANN.toString(), "Ann", 1, 6, 4, 2, true);

        receiveSms("5559999");
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // Clears the first SMS's restore thread before the second SMS.
        finishRestoreThreads();

        // Off-hook is set on the shadow only, with no broadcast. Ann's SMS stays silent, so the
        // SMS path checks the call state itself.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        receiveSms(ANN_NUMBER);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }
}
