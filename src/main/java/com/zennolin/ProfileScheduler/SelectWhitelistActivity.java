/*
 * Lets the user choose which whitelist contacts apply to one profile through a checkable list. The
 * boolean array selected is sized to the whitelist table's row count and holds one flag per
 * whitelist row by position. It starts all true for a new profile, or is filled from the profile's
 * existing profile_whitelist rows together with their row ids in contactRowIds. loadContacts turns
 * each whitelist row into a display map carrying its flag, and on back or up saveContacts writes
 * every flag to profile_whitelist. The caller receives a "profile_whitelist" extra that is true
 * when at least one contact is selected; one DbAdapter stays open from onCreate to onDestroy.
 */
package com.zennolin.ProfileScheduler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the adapter's ViewBinder to draw either a contact photo Bitmap or an IntPair image on
 * the row's picture view.
 */
public class SelectWhitelistActivity extends android.support.v7.app.AppCompatActivity implements SimpleAdapter.ViewBinder {

    /**
     * Opened once in onCreate and shared by every query until onDestroy closes it.
     */
    private DbAdapter dbHelper;

    private ListView listView;
    private SimpleAdapter adapter;
    private ArrayList<HashMap<String, Object>> contactItems;
    private ViewSwitcher viewSwitcher;

    private String profileName;
    private boolean isNew;

    /**
     * profile_whitelist row ids by position, used by saveContacts to update existing rows; they
     * stay zero for a new profile.
     */
    private int[] contactRowIds;
    /**
     * One flag per whitelist row by position; loadContacts shows it as the checkbox, and
     * saveContacts passes it to the profile whitelist writes.
     */
    boolean[] selected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whitelist_select_listview);

        contactItems = new ArrayList<HashMap<String, Object>>();
        dbHelper = new DbAdapter(this);
        try {
            // An SQLException on open is ignored and setup continues.
            dbHelper.open();
        } catch (SQLException e){ };

        listView = (ListView) findViewById(android.R.id.list);
        Intent intentExtras = getIntent();
        this.profileName = intentExtras.getStringExtra("profileName");
        // Defaults to true when the extra is missing, so every contact starts selected.
        this.isNew = intentExtras.getBooleanExtra("isNew", true);

        // Both arrays take the whitelist row count at this moment; every later index by counter
        // assumes the whitelist still has that many rows in the same order.
        final int count = dbHelper.countRows("whitelist");
        selected    = new boolean[count];
        contactRowIds    = new int[count];

        if( isNew ) {
            int i=0;
            while( i<selected.length ) {
                selected[i] = true;
                i++;
            }
        } else {
            // For an existing profile the i-th profile_whitelist row fills position i, so flags
            // line up with whitelist rows only through the order each query returns.
            Cursor res = dbHelper.queryProfileWhitelistByProfile(this.profileName);
            if (res != null) {
                try {
                    if ( res.moveToFirst() ) {
                        int counter = 0;
                        do {
                            contactRowIds[counter] = res.getInt( res.getColumnIndex("_id") );
                            // Any non-zero status counts as selected.
                            selected[counter] = ( res.getInt( res.getColumnIndex("status") ) != 0 );
                            Log.d("DEBUG", contactRowIds[counter] + " mSelect[counter]:" + selected[counter]);
                            counter++;
                        } while (res.moveToNext());
                    }
                } catch(Exception e) {e.printStackTrace();} finally {
                    if (res != null) {
                        res.close();
                        res = null;
                    }
                }
            }
        }

        // The adapter has to exist before loadContacts calls notifyDataSetChanged on it.
        setupAdapter();
        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher_whitelist);
        // With no whitelist rows, child 1 is shown and loadContacts is skipped.
        if (dbHelper.countRows("whitelist") <= 0) {
            viewSwitcher.setDisplayedChild(1);
        } else {
            loadContacts();
        }

        listView.setOnItemClickListener(new SelectWhitelistItemClickListener(this));

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.whitelist);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
    } // ONCREATE()

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.select_clear_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_clear_all:
                // Clear all and select all only flip the flags; loadContacts then rebuilds the
                // rows so the checkboxes reflect them.
                for(int x=0; x < selected.length; x++) {
                    selected[x] = false;
                }
                loadContacts();
                return true;
            case R.id.menu_select_all:
                for(int x=0; x < selected.length; x++) {
                    selected[x] = true;
                }
                loadContacts();
                return true;
            case android.R.id.home:
                // Up rebuilds the rows, then goes through onBackPressed, which saves and finishes.
                loadContacts();
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rebuilds contactItems from the whitelist table, pairing the i-th row with selected[i]. Any
     * exception inside the loop is printed and ends the pass, keeping the rows built so far, and
     * the adapter is notified either way.
     */
    final void loadContacts() {
        Cursor res = dbHelper.queryTable("whitelist", true);

        contactItems.clear();
        int counter = 0;

        Bitmap contactAlertCircle = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_thumbnail_contact);

        if (res != null) {
            try {
                if (res.moveToFirst()) {
                    do {
                        HashMap<String, Object> item = new HashMap<String, Object>();
                        String id = String.valueOf(res.getInt(res.getColumnIndex("_id")));
                        String contact_uri = res.getString(res.getColumnIndex("contact"));
                        String contact_id = res.getString(res.getColumnIndex("display_name"));
                        int contact_type = res.getInt(res.getColumnIndex("contact_type"));
                        int ringtone_volume = res.getInt(res
                                .getColumnIndex("ringtone_vol"));
                        int ringtone_vibrate = res
                                .getInt(res
                                        .getColumnIndex("ringtone_vibrate"));
                        int notification_volume = res.getInt(res
                                .getColumnIndex("notif_vol"));
                        int notification_vibrate = res.getInt(res
                                .getColumnIndex("notif_vibrate"));

                        String volume_mode = getString(R.string.normal);
                        // A vibrate setting of -1 is read as 2 (normal); 1 shows vibrate, 0
                        // silent, and any other value falls back to normal.
                        if (ringtone_vibrate == (-1)) {
                            ringtone_vibrate = 2;
                        }
                        String vibrate_mode = ringtone_vibrate == 2 ? getString(R.string.normal)
                                : ringtone_vibrate == 1 ? getString(R.string.vibrate_pref) : ringtone_vibrate == 0 ? getString(R.string.silent) : volume_mode;
                        String volume_value;

                        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                        // A volume of -1 shows the device's current stream volume in parentheses.
                        // Ringtone -1 with the ring stream at 5 and a notification volume of 3
                        // gives the volume label followed by ": (5) | 3".
                        volume_value = getString(R.string.volume_pref)
                                + ": "
                                + (ringtone_volume == (-1) ? "(" + mAudioManager.getStreamVolume(AudioManager.STREAM_RING)
                                + ")" : ringtone_volume)
                                + " | "
                                + (notification_volume == (-1) ? "(" + mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
                                + ")" : notification_volume);

                        String vibrate_value = getString(R.string.ringer_mode) + ": "
                                + vibrate_mode;
                        int colour;
                        colour = getResources().getColor(R.color.colorAccent);

                        // A contact that resolves from its stored URI supplies the shown name and
                        // photo. Otherwise contact_type 0 gets the unknown-contact icon and 2 the
                        // meeting icon, each as an IntPair with the accent colour. Other types get
                        // no picture entry.
                        ContactInfo contact = ContactHelper.getContactInfo(this, Uri.parse(contact_uri));

                        if (contact != null) { // if contact exists
                            contact_id = contact.getName();
                            Bitmap contactBmp = contact.getPhoto();

                            item.put("contact_picture", contactBmp);
                        } else if (contact_type == 0) {
                            item.put("contact_picture", new IntPair(colour, R.drawable.ic_thumbnail_unknown_contact));
                        } else if (contact_type == 2) { // If Meeting
                            item.put("contact_picture", new IntPair(colour, R.drawable.ic_list_meeting));
                        }

                        item.put("id",  id);
                        item.put("contact_uri", contact_uri);
                        item.put("contact_id", contact_id);
                        item.put("volume_value", volume_value);
                        item.put("vibrate_value", vibrate_value);
                        // Stored as a Boolean so SimpleAdapter's default binding can set the
                        // checked state of the row's checkbox.
                        item.put("checkbox", selected[counter]);

                        contactItems.add(item);
                        counter++;

                    } while (res.moveToNext());
                }
            } catch(Exception e) {e.printStackTrace();} finally {
                if (res != null) {
                    res.close();
                    res = null;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Walks the whitelist table in the same order as loadContacts and writes selected[counter] for
     * each row. If profile_whitelist already has a row for this whitelist id and profile, it is
     * updated using contactRowIds[counter] as its row id. Otherwise a new row is inserted with the
     * whitelist row's order and type.
     */
    private void saveContacts(){
        Cursor res = dbHelper.queryTable("whitelist", true);

        int counter = 0;
        if (res != null) {
            try {
                if (res.moveToFirst()) {
                    do {
                        int whitelist_id = res.getInt(res.getColumnIndex("_id"));
                        int whitelist_order = res.getInt(res.getColumnIndex("row_order"));
                        String whitelist_contact = res.getString(res.getColumnIndex("display_name"));
                        int whitelist_type = res.getInt(res.getColumnIndex("contact_type"));

                        if( dbHelper.countByTwoColumns("profile_whitelist", "whitelist_id", whitelist_id, "profile", profileName) > 0 ) {
                            int profileRowId = contactRowIds[counter];
                            dbHelper.updateProfileWhitelist(profileRowId, whitelist_id, profileName, whitelist_contact, selected[counter], whitelist_order, whitelist_type);
                        } else { // not found
                            dbHelper.insertProfileWhitelist(whitelist_id, profileName, whitelist_contact, selected[counter], whitelist_order, whitelist_type);
                        }
                        counter++;
                    } while (res.moveToNext());
                }
            } catch(Exception e) {e.printStackTrace();} finally {
                if (res != null) {
                    res.close();
                    res = null;
                }
            }
        }
    }

    /**
     * Saves first, then reports true only if at least one flag is set; an empty whitelist gives
     * false. The result is set before finish() closes the screen.
     */
    private void saveAndFinish() {
        boolean whitelistEnable = false;

        saveContacts();
        for (boolean isSelect : selected) {
            if( isSelect ) {
                whitelistEnable = true;
            }
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtra("profile_whitelist", whitelistEnable);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Creates the adapter only once, binding each map key to the view id at the same index, and
     * attaches it with this activity as binder.
     */
    private void setupAdapter() {
        if (adapter == null) {
            adapter = new SimpleAdapter(this,
                    contactItems,
                    R.layout.whitelist_select_crowview,
                    new String[]
                            {
                                    "id",
                                    "contact_uri",
                                    "contact_id",
                                    "volume_value",
                                    "vibrate_value",
                                    "contact_picture",
                                    "checkbox"
                            },
                    new int[]
                            {
                                    R.id.text_id,
                                    R.id.text_contact_uri,
                                    R.id.text_contact,
                                    R.id.text_volume_value,
                                    R.id.text_vibrate_value,
                                    R.id.whitelist_contact,
                                    R.id.checkbox
                            }
            );
        }

        adapter.setViewBinder(this);
        listView.setAdapter(adapter);
    }

    /**
     * Bitmaps are set directly; for an IntPair, first is used as the image resource and second as
     * the background colour. Anything else, including text and the Boolean checkbox value, returns
     * false so SimpleAdapter binds it.
     */
    @Override
    public boolean setViewValue(View view, Object data,
                                String textRepresentation) {
        boolean done = false;
        if ((view instanceof ImageView) & (data instanceof Bitmap)) {
            ImageView imageView = (ImageView) view;
            Bitmap bmp = (Bitmap) data;
            imageView.setImageBitmap(bmp);

            done = true;
        } else if ((view instanceof ImageView) & (data instanceof IntPair)) {
            ImageView imageView = (ImageView) view;
            IntPair pair = (IntPair) data;
            imageView.setImageResource(pair.first);
            imageView.setBackgroundColor(pair.second);
            done = true;
        }

        return done;
    }

    @Override
    public void onBackPressed() {
        // saveAndFinish writes the flags and sets the result before the default back handling.
        saveAndFinish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Drops the row maps and closes the DbAdapter opened in onCreate.
        if (contactItems != null) {
            contactItems.clear();
            contactItems = null;
        }
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
