/*
 * Robolectric tests that drive the location screens the way a user would and then check what the
 * app stored. Each test starts MainActivity through openLocations, which picks the drawer's
 * Location item. It then taps menu items, rows, contextual action bars and dialogs. Results are
 * read back from the DbAdapter tables, the ACTIVE_PROFILE preferences, the scheduled alarms and
 * the search-suggestions provider. Child activities are built by hand from the intent their parent
 * started, and their results go back through receiveResult. FeatureFlags.isDebug is turned on by
 * some tests to get past the free-build limits, and tearDown turns it off again.
 */
package com.zennolin.ProfileScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.SearchRecentSuggestions;
import android.support.design.widget.NavigationView;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs of the drawer's "Location" item: stored locations, cell-id lists, the recorder, map search. */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {
    /**
     * Authority of SearchSuggestionsProvider. It builds the content URI in recentQueries and the
     * SearchRecentSuggestions in waitForSave, so it must match the provider that mapSearch
     * registers.
     */
    private static final String AUTHORITY = "com.zennolin.ProfileScheduler.SearchSuggestionsProvider";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by openLocations. menu, nextStarted and every other helper that reads it need
     * openLocations to have run first.
     */
    private MainActivity main;
    /**
     * Opened in setUp and closed in tearDown. Tests seed rows through it and read back what the
     * app code wrote to the same tables.
     */
    private DbAdapter db;

    @Before
    public void setUp() {
        // Leaves a sticky battery intent in place, so code that reads battery state by registering
        // a null receiver gets an intent back.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        // Location permissions are granted before launch, so permission checks on location succeed
        // in the shadowed application.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        db = new DbAdapter(app).open();
    }

    @After
    public void tearDown() {
        FeatureFlags.isDebug = false;
        db.close();
    }

    // ---- helpers: the user's taps ----

    private LocationListFragment openLocations() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        // setup runs the full create-start-resume sequence, so the drawer and its menu exist when
        // the next line looks them up.
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Triggers the navigation listener exactly as a tap on the Location item would.
        nav.getMenu().performIdentifierAction(R.id.nav_location, 0);
        // The fragment transaction is posted, so the looper must run before the frame holds
        // LocationListFragment.
        ShadowLooper.idleMainLooper();
        // Drains the queue of started activities, so a later nextStarted sees only what the test's
        // own action starts.
        while (shadowOf(main).getNextStartedActivity() != null) { } // the permission request
        return (LocationListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** An item of the toolbar menu: the activity hands it to the fragment. */
    private void menu(int id) {
        // The click passes through the activity's options-menu handling before it reaches the
        // fragment; idling then runs anything the fragment posted.
        shadowOf(main).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }

    /**
     * A ListView has no child views until it is measured and laid out. Exact sizes of 720 by 1200
     * let getChildAt return the visible rows.
     */
    private static ListView laidOut(ListView l) {
        l.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        l.layout(0, 0, 720, 1200);
        return l;
    }

    private static void click(ListView l, int row) {
        // The row index is passed as both the position and the id.
        laidOut(l).performItemClick(l.getChildAt(row), row, row);
        ShadowLooper.idleMainLooper();
    }

    /** Long press on a row of the location list, then an item of the contextual action bar. */
    private static void cab(LocationListFragment f, int row, int itemId) {
        ListView l = laidOut(f.getListView());
        // Calls the long-click listener directly. That listener starts the action mode and sets
        // f.actionMode, which the next line reads.
        l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(row), row, row);
        f.actionMode.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Types into the latest name dialog (support AlertDialog) and presses OK. */
    private static void typeName(String name) {
        // The cast requires the latest dialog to be the support AlertDialog holding
        // R.id.text_name; a platform dialog would throw here.
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.text_name)).setText(name);
        ok(d);
    }

    private static void chooseType(int item) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    /** Dialog buttons report their click through the main looper. */
    private static void ok(android.app.Dialog d) {
        ((android.widget.Button) d.findViewById(android.R.id.button1)).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog d) {
        // Reads the message text that the shadow recorded for the dialog.
        return shadowOf(d).getMessage().toString();
    }

    private Intent nextStarted(Class<?> cls) {
        // Throws on getComponent if nothing was started, so a missing launch fails the test here.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    private String column(String table, String where, String value, String column) {
        Cursor c = db.queryByColumn(table, where, value);
        try {
            // Returns the first matching row's column as a string, or null when no row matches.
            // Tests rely on null to confirm a deletion.
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        } finally {
            c.close();
        }
    }

    private String locationList(String name) {
        return column("locations", "location_name", name, "location_list");
    }

    /** Alarms that make RuleService check the location (and record the cell). */
    private int locationAlarms() {
        int n = 0;
        // Counts only alarms whose saved PendingIntent carries the LOCATION_UPDATE action; any
        // other alarm is ignored.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if ("com.zennolin.action.LOCATION_UPDATE".equals(shadowOf(a.operation).getSavedIntent().getAction())) n++;
        return n;
    }

    private void setCell(int cid) {
        GsmCellLocation cell = new GsmCellLocation();
        // The area code stays at 7 and only the cell id varies. The tests read back only the cell
        // id.
        cell.setLacAndCid(7, cid);
        // The shadowed TelephonyManager returns this cell to any code that asks for the current
        // cell location.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCellLocation(cell);
    }

    private static int icon(View row) {
        // Tells which drawable resource the row's icon was inflated from.
        return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    private static String cellList(SelectCellIdActivity a) {
        // Uses "|" as the separator, the same one the location_list column uses, so the two can be
        // compared directly.
        return String.join("|", a.cellIds);
    }

    // ---- jobs ----

    @Test
    public void listShowsStoredLocations() {
        // The arguments are row order, type, name and list. Type 1000 holds a "lat,lng" coordinate
        // and type 1001 holds "|"-separated cell ids.
        db.insertLocation(0, 1000, "Home", "48.100000,11.500000");
        db.insertLocation(1, 1001, "Office", "1|2|3|4");
        ListView l = laidOut(openLocations().getListView());
        View office = l.getChildAt(1);
        assertEquals("Office", ((TextView) office.findViewById(R.id.text_name)).getText().toString());
        // Four ids are cut to the first three followed by "...": "1|2|3|4" is shown as "1|2|3...".
        assertEquals("1|2|3...", ((TextView) office.findViewById(R.id.text_locations)).getText().toString());
        assertEquals(R.drawable.ic_cell_tower, icon(office));
        assertEquals(R.drawable.ic_map, icon(l.getChildAt(0)));
    }

    @Test
    public void addLocationInFreeBuildShowsBuyDialog() {
        openLocations();
        // isDebug is false here, so adding is refused before the name dialog opens.
        menu(R.id.action_add);
        AlertDialog buy = latestAlert();
        assertEquals(app.getString(R.string.location_limit_msg), message(buy));
        ok(buy);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Pressing OK on the limit dialog opens an ACTION_VIEW link whose data names the Plus
        // build. No location row is written.
        assertTrue(store.getDataString().contains("ProfileSchedulerPlus"));
        assertEquals(0, db.countRows("locations"));
    }

    @Test
    public void addLocationByMapSavesCameraTarget() {
        // Turns on the flag that lets the add action get past the location limit dialog.
        FeatureFlags.isDebug = true;
        db.insertLocation(0, 1001, "Home", "1");
        LocationListFragment f = openLocations();
        menu(R.id.action_add);
        // An empty name is refused with a toast and opens nothing, so the add menu is used again
        // below.
        typeName("");
        assertEquals(app.getString(R.string.location_empty_dialog_msg), ShadowToast.getTextOfLatestToast());
        menu(R.id.action_add);
        // A name already stored ("Home") is refused as well.
        typeName("Home");
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.name_exist_dialog_msg)));
        menu(R.id.action_add);
        // The 20-character name is stored cut to 18 characters, "Riverside Park Nor", which is the
        // name the lookups below use.
        typeName("Riverside Park North");
        chooseType(0);
        Intent toMap = nextStarted(ShowMapActivity.class);

        ActivityController<ShowMapActivity> mc = Robolectric.buildActivity(ShowMapActivity.class, toMap).setup();
        ShowMapActivity map = mc.get();
        ShadowLooper.idleMainLooper();
        // Stands in for the user dragging the map: the button saves the camera target, not a
        // tapped point.
        map.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(52.5, 13.4))); // the user drags the map
        map.findViewById(R.id.setLocationButton).performClick();
        Intent result = shadowOf(map).getResultIntent();
        // The coordinate is formatted with six decimals, so 52.5,13.4 becomes
        // "52.500000,13.400000".
        assertEquals("52.500000,13.400000", result.getStringExtra("location_coordinate"));
        // The row is checked only after pause, since the saved coordinate is read after the map
        // activity has paused.
        mc.pause();
        assertEquals("52.500000,13.400000", locationList("Riverside Park Nor"));
        assertEquals("1000", column("locations", "location_name", "Riverside Park Nor", "location_type"));
        // Handing the result back makes the fragment reload, which now shows Home plus the new
        // row.
        shadowOf(main).receiveResult(toMap, Activity.RESULT_OK, result);
        assertEquals(2, f.getListView().getCount());
    }

    @Test
    @Config(shadows = GeocoderResults.class)
    public void mapSearchMovesCameraAndKeepsRecentQueries() throws Exception {
        // Registers the provider so that both the activity's history writes and recentQueries
        // reach it.
        Robolectric.setupContentProvider(SearchSuggestionsProvider.class);
        // AsyncTask work runs on the calling thread, so the geocoding result is applied by the
        // time the looper has idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        GeocoderResults.results = Collections.singletonList(address(48.8566, 2.3522));
        db.insertLocation(0, 1000, "Home", "48.100000,11.500000");
        // Clicking a map-type row reopens ShowMapActivity on the stored coordinate, which the
        // latitude check confirms as 48.1.
        click(openLocations().getListView(), 0); // edit: a map location reopens the map
        ActivityController<ShowMapActivity> mc =
                Robolectric.buildActivity(ShowMapActivity.class, nextStarted(ShowMapActivity.class)).setup();
        ShowMapActivity map = mc.get();
        ShadowLooper.idleMainLooper();
        assertEquals(48.1, map.map.getCameraPosition().target.latitude, 1e-9);

        // Delivers a search the way the search widget does, as a new ACTION_SEARCH intent carrying
        // the query.
        mc.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Paris"));
        ShadowLooper.idleMainLooper();
        assertEquals(48.8566, map.map.getCameraPosition().target.latitude, 1e-9);
        // The history write runs off the main thread, so the test waits for it before querying the
        // provider.
        waitForSave();
        assertEquals(Collections.singletonList("Paris"), recentQueries());
        // The clear item empties the whole suggestion history, not only the last query.
        shadowOf(map).clickMenuItem(R.id.action_clear);
        assertEquals(Collections.emptyList(), recentQueries());

        map.findViewById(R.id.setLocationButton).performClick();
        mc.pause();
        // The set button stores the searched camera target over Home's old coordinate, again with
        // six decimals.
        assertEquals("48.856600,2.352200", locationList("Home"));
    }

    @Test
    public void addLocationByCellIds() {
        FeatureFlags.isDebug = true;
        openLocations();
        menu(R.id.action_add);
        typeName("Office");
        // Index 1 chooses the cell-id type, which opens SelectCellIdActivity instead of the map.
        chooseType(1);
        SelectCellIdActivity cells = Robolectric.buildActivity(SelectCellIdActivity.class,
                nextStarted(SelectCellIdActivity.class)).setup().get();
        setCell(4242);
        // The add menu shows a two-item chooser: item 0 is the current cell and item 1 a typed id.
        shadowOf(cells).clickMenuItem(R.id.action_add);
        shadowOf(latestAlert()).clickOnItem(0); // current cell id
        shadowOf(cells).clickMenuItem(R.id.action_add);
        shadowOf(latestAlert()).clickOnItem(0); // the same cell again is refused
        // A cell id already in the list is refused with a toast that starts with the id followed
        // by a space.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("4242 "));
        shadowOf(cells).clickMenuItem(R.id.action_add);
        shadowOf(latestAlert()).clickOnItem(1); // new cell id, typed
        // The typed id goes through the same name dialog that typeName fills.
        typeName("777");
        assertEquals(2, ((ListView) cells.findViewById(android.R.id.list)).getCount());
        // Back writes the ids in the order they were added, joined by "|", with type 1001.
        cells.onBackPressed();
        assertEquals("4242|777", locationList("Office"));
        assertEquals("1001", column("locations", "location_name", "Office", "location_type"));
    }

    @Test
    public void cellIdLimitsShowBuyDialogAndMaximum() {
        // Office already holds three ids, which is enough to bring up the cell-id limit dialog in
        // the free build. Big holds fifteen.
        db.insertLocation(0, 1001, "Office", "1|2|3");
        db.insertLocation(1, 1001, "Big", "1|2|3|4|5|6|7|8|9|10|11|12|13|14|15");
        LocationListFragment f = openLocations();
        click(f.getListView(), 0);
        SelectCellIdActivity cells = Robolectric.buildActivity(SelectCellIdActivity.class,
                nextStarted(SelectCellIdActivity.class)).setup().get();
        shadowOf(cells).clickMenuItem(R.id.action_add);
        AlertDialog buy = latestAlert();
        assertEquals(app.getString(R.string.cell_id_limit_msg), message(buy));
        ok(buy);
        // OK on the limit dialog opens an ACTION_VIEW link from the cell screen itself.
        assertEquals(Intent.ACTION_VIEW, shadowOf(cells).getNextStartedActivity().getAction());

        FeatureFlags.isDebug = true;
        shadowOf(cells).clickMenuItem(R.id.action_add);
        // With the flag on, the same menu item reaches the two-item chooser instead of the limit
        // dialog.
        assertEquals(2, shadowOf(latestAlert()).getItems().length); // behind the gate: current or new
        click(f.getListView(), 1);
        cells = Robolectric.buildActivity(SelectCellIdActivity.class, nextStarted(SelectCellIdActivity.class)).setup().get();
        shadowOf(cells).clickMenuItem(R.id.action_add);
        // Big's fifteen ids bring up the maximum message even with the flag on.
        assertEquals(app.getString(R.string.cell_id_max_msg), message(latestAlert()));
    }

    @Test
    public void editCellLocationChangesAndDeletesIds() {
        db.insertLocation(0, 1001, "Office", "1|2");
        cab(openLocations(), 0, R.id.menu_edit);
        SelectCellIdActivity cells = Robolectric.buildActivity(SelectCellIdActivity.class,
                nextStarted(SelectCellIdActivity.class)).setup().get();
        ListView l = cells.findViewById(android.R.id.list);
        // In this list a plain click on a row starts the action mode, which the next line uses.
        click(l, 0);
        cells.actionMode.getMenu().performIdentifierAction(R.id.menu_edit, 0);
        // The edited id replaces the old one at the same position, so "1|2" becomes "5|2".
        typeName("5");
        assertEquals("5|2", cellList(cells));
        click(l, 1);
        cells.actionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        // Deleting an id asks for confirmation first.
        ok(latestAlert());
        assertEquals("5", cellList(cells));
        cells.onBackPressed();
        assertEquals("5", locationList("Office"));
    }

    @Test
    public void renameLocationRulesFollow() {
        db.insertLocation(0, 1000, "Home", "1.000000,2.000000");
        // The rule's condition refers to the location by name after the "location_store:" prefix.
        db.insertRule("At home", "", 8, "location_store:Home", "", true, "", 0, 1, false, "", "");
        LocationListFragment f = openLocations();
        cab(f, 0, R.id.menu_rename);
        typeName("Work");
        assertEquals("1.000000,2.000000", locationList("Work"));
        // Renaming rewrites the name inside every rule condition that refers to the location, not
        // only the location row.
        assertEquals("location_store:Work", column("rules", "label", "At home", "rule_condition1"));
        assertEquals("Work", ((TextView) laidOut(f.getListView()).getChildAt(0).findViewById(R.id.text_name)).getText().toString());
    }

    @Test
    public void deleteLocationRefusedWhileARuleUsesIt() {
        db.insertLocation(0, 1000, "Home", "1.000000,2.000000");
        db.insertLocation(1, 1001, "Office", "1");
        db.insertRule("At home", "", 8, "location_store:Home", "", true, "", 0, 1, false, "", "");
        LocationListFragment f = openLocations();
        cab(f, 0, R.id.menu_delete);
        AlertDialog refused = latestAlert();
        // A location that a rule's condition uses cannot be deleted: only a message appears, and
        // the row count stays at two.
        assertEquals(app.getString(R.string.cannot_delete_location_msg), message(refused));
        ok(refused);
        assertEquals(2, db.countRows("locations"));
        cab(f, 1, R.id.menu_delete);
        // Office is used by no rule, so its delete asks for confirmation and then removes the row.
        ok(latestAlert());
        assertEquals(null, locationList("Office"));
        assertEquals(1, f.getListView().getCount());
    }

    @Test
    public void reorderLocations() {
        db.insertLocation(0, 1000, "Home", "1.000000,2.000000");
        db.insertLocation(1, 1001, "Office", "1");
        LocationListFragment f = openLocations();
        menu(R.id.action_rearrange);
        Intent toRearrange = nextStarted(RearrangeActivity.class);
        // itemType 5 selects the location table; the profile list sends 0.
        assertEquals(5, toRearrange.getIntExtra("itemType", 0));
        RearrangeActivity ra = Robolectric.buildActivity(RearrangeActivity.class, toRearrange).setup().get();
        ListView l = laidOut(ra.getListView());
        View grabber = l.getChildAt(0).findViewById(R.id.imgGrabber);
        // The grabber's left is relative to its parent row part, so the parent's left is added to
        // get a list coordinate at the grabber's centre.
        int x = grabber.getLeft() + grabber.getWidth() / 2 + ((View) grabber.getParent()).getLeft();
        // Starts 5 px inside the top of row 0 and ends 5 px above the bottom of row 1, which moves
        // Home below Office.
        int fromY = l.getChildAt(0).getTop() + 5, toY = l.getChildAt(1).getBottom() - 5;
        touch(l, MotionEvent.ACTION_DOWN, x, fromY);
        touch(l, MotionEvent.ACTION_MOVE, x, toY);
        touch(l, MotionEvent.ACTION_UP, x, toY);
        // Back writes the new row_order values: Office gets 0 and Home gets 1.
        ra.onBackPressed();
        assertEquals("0", column("locations", "location_name", "Office", "row_order"));
        assertEquals("1", column("locations", "location_name", "Home", "row_order"));
        shadowOf(main).receiveResult(toRearrange, Activity.RESULT_OK, new Intent());
        assertEquals("Office", ((TextView) laidOut(f.getListView()).getChildAt(0).findViewById(R.id.text_name)).getText().toString());
    }

    @Test
    public void cellIdRecorderRecordsListsDeletesAndClears() {
        openLocations();
        // The recorder item is visible in the free build; isDebug stays false in this test.
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_recorder).isVisible());
        menu(R.id.action_recorder);
        CellIdRecorderActivity rec = Robolectric.buildActivity(CellIdRecorderActivity.class,
                nextStarted(CellIdRecorderActivity.class)).setup().get();
        SharedPreferences active = app.getSharedPreferences("ACTIVE_PROFILE", Context.MODE_PRIVATE);
        // The first toggle turns recording on. It sets cellid_recorder and schedules exactly one
        // LOCATION_UPDATE alarm.
        shadowOf(rec).clickMenuItem(R.id.action_record);
        assertTrue(active.getBoolean("cellid_recorder", false));
        assertEquals(1, locationAlarms());

        setCell(4242); // each location check of the rule service records the cell while recording
        // Each start runs one location check. A distinct startId is passed for each run.
        Robolectric.buildService(RuleService.class, new Intent("com.zennolin.action.LOCATION_UPDATE")).create().startCommand(0, 1);
        setCell(4343);
        Robolectric.buildService(RuleService.class, new Intent("com.zennolin.action.LOCATION_UPDATE")).create().startCommand(0, 2);
        // The recorder list is read from the cell_ids table only when refreshed.
        shadowOf(rec).clickMenuItem(R.id.action_refresh);
        ListView l = laidOut((ListView) rec.findViewById(android.R.id.list));
        assertEquals(2, l.getCount());
        View row = l.getChildAt(0);
        assertEquals("4242", ((TextView) row.findViewById(R.id.text_cell_id)).getText().toString());
        // last_update is stored as epoch milliseconds in text. The row shows it ending with the
        // medium date format of that instant.
        String time = column("cell_ids", "cell_id", "4242", "last_update");
        assertTrue(((TextView) row.findViewById(R.id.text_last_update)).getText().toString()
                .endsWith(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(Long.parseLong(time)))));

        // The second toggle turns recording off: the preference goes false and the alarm is
        // cancelled.
        shadowOf(rec).clickMenuItem(R.id.action_record);
        assertFalse(active.getBoolean("cellid_recorder", true));
        assertEquals(0, locationAlarms());

        click(l, 0);
        // Deleting a recorded cell needs no confirmation; the row is gone from both the table and
        // the list at once.
        rec.actionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        assertEquals(null, column("cell_ids", "cell_id", "4242", "last_update"));
        assertEquals(1, l.getCount());
        shadowOf(rec).clickMenuItem(R.id.action_clearall);
        assertEquals(0, db.countRows("cell_ids"));
        assertEquals(0, l.getCount());
    }

    @Test
    public void recordedCellSavedIntoExistingOrNewLocation() {
        db.insertLocation(0, 1001, "Office", "1");
        // The arguments are the cell id and last_update as an epoch-millisecond string.
        db.insertCellId(4242, "1700000000000");
        openLocations();
        menu(R.id.action_recorder);
        CellIdRecorderActivity rec = Robolectric.buildActivity(CellIdRecorderActivity.class,
                nextStarted(CellIdRecorderActivity.class)).setup().get();
        ListView l = rec.findViewById(android.R.id.list);
        click(l, 0);
        rec.actionMode.getMenu().performIdentifierAction(R.id.menu_save, 0);
        // Item 0 of the save chooser is a new location, and the stored locations follow it.
        shadowOf(latestAlert()).clickOnItem(1); // "Office"
        // Saving into an existing location appends the cell to its list.
        assertEquals("1|4242", locationList("Office"));

        click(l, 0);
        rec.actionMode.getMenu().performIdentifierAction(R.id.menu_save, 0);
        shadowOf(latestAlert()).clickOnItem(0); // new location
        AlertDialog name = latestAlert();
        ((EditText) shadowOf(name).getView()).setText("Car");
        ok(name);
        assertEquals("4242", locationList("Car"));
        // A location created from a recorded cell gets the cell-id type, 1001.
        assertEquals("1001", column("locations", "location_name", "Car", "location_type"));
    }

    // ---- the host's parts ----

    /** The device's geocoding service: Robolectric's ShadowGeocoder answers only the listener form; the blocking one times out. */
    @Implements(Geocoder.class)
    public static class GeocoderResults {
        /**
         * Static because the test cannot reach the shadow instance that Robolectric creates; it is
         * set before the search runs.
         */
        static List<Address> results;

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            return results;
        }
    }

    private static Address address(double lat, double lng) {
        Address a = new Address(Locale.US);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    private static void touch(View v, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // Returns the event to the pool once it has been dispatched.
        e.recycle();
    }

    /** The search history is written on a worker thread of SearchRecentSuggestions. */
    private void waitForSave() throws Exception {
        // waitForSave is not public API, so it is called through reflection on an instance built
        // with the same authority.
        Method wait = SearchRecentSuggestions.class.getDeclaredMethod("waitForSave");
        wait.setAccessible(true);
        wait.invoke(new SearchRecentSuggestions(app, AUTHORITY, 1));
    }

    private List<String> recentQueries() {
        List<String> out = new ArrayList<>();
        // Reads every stored suggestion row; the "query" column holds the searched text.
        Cursor c = app.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/suggestions"),
                null, null, null, null);
        while (c.moveToNext()) out.add(c.getString(c.getColumnIndex("query")));
        c.close();
        return out;
    }
}
