/*
 * Shows the stored schedule rules as a tappable list and lets the user add, edit, delete, enable
 * or disable and rearrange them. readSchedulerFromDB rebuilds the shared list of row maps from the
 * "schedulers" table and the ACTIVE_PROFILE preferences, then notifies the SimpleAdapter bound to
 * that same list. Every change path ends by calling it: the delete confirmation, a tap toggle, an
 * OK result from the editor or rearrange screen, and onResume when a refresh flag is set. After a
 * rule changes, SingleUpdater gets setManualTrigger(false) and then checkRulePriority(true,true).
 * The database handle opened in onCreate is closed in onDestroy.
 */
package com.zennolin.ProfileScheduler;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SchedulerActivity extends PSTabActivity implements SimpleAdapter.ViewBinder {

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell a return from
     * the settings editor apart from a return from the rearrange screen.
     */
    private static final int EDIT_REQUEST_CODE = 1;
    private static final int SCHEDULER_REARRANGE_CODE = 2;

    /**
     * Index of the edit entry in the long-press dialog; the delete entry sits at index 1, and any
     * choice other than this index runs deleteScheduler.
     */
    private static final int ACTION_EDIT = 0;

    /**
     * Static and public, so it is shared by every instance; this class only ever sets it to true,
     * in toggleScheduler, just before the rules are re-evaluated.
     */
    public static boolean bManualToggle = false;
    /**
     * One map per scheduler row, with keys matching the adapter's from-array; readSchedulerFromDB
     * clears and refills this same object so the adapter stays bound to it.
     */
    private ArrayList<Map<String, Object>> list;
    private SimpleAdapter adapter;

    private DbAdapter db;

    private Button mAddPlusButton;
    private Button mAddSchedulerButton;
    private ListView mSchedulerList;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scheduler_listview);
        list = new ArrayList<Map<String, Object>>();

        // When isNew is true, onCreate finishes by opening the settings editor for this
        // identifier.
        Intent myIntent = getIntent();
        String identifier = myIntent.getStringExtra("identifier");
        boolean isNew = myIntent.getBooleanExtra("isNew",false);

        db = new DbAdapter(this);
        try {
            db.open();
        }
        catch (SQLException sqle) {
        }

        mAddPlusButton = (Button)findViewById(R.id.addPlusButton);
        mAddSchedulerButton = (Button)findViewById(R.id.addSchedulerButton);
        mSchedulerList = (ListView)findViewById(android.R.id.list);

        // SimpleAdapter pairs each key with the view id at the same position, e.g. "time" goes to
        // text_starttime; "status_icon" holds a drawable resource id and "profile_color" a color
        // int, which setViewValue draws.
        adapter = new SimpleAdapter(this, list, R.layout.scheduler_crowview,
                new String[] {"profile", "time", "repeat", "scheduler_id", "status_icon", "profile_color", "scheduler_label"}, //map<String, Object>
                new int[] {R.id.text_profile, R.id.text_starttime,
                R.id.text_repeat,R.id.text_id,R.id.scheduler_toggle_icon,R.id.scheduler_profile_color,R.id.text_label});

        // The binder is set before the first load, so the color swatch goes through setViewValue
        // from the first bind.
        adapter.setViewBinder(this);
        setListAdapter(adapter);
        readSchedulerFromDB();

        /* Listen for button presses */
        mAddPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addScheduler();
            }
        });
        mAddSchedulerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addScheduler();
            }
        });

        // A long press offers edit or delete for that row; returning true consumes the press, so
        // the tap handler does not also toggle the rule.
        mSchedulerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> l, View v, int position,
                    long id) {
                // cria o dialogo com os itens de acoes
                CharSequence[] items = new CharSequence[2];
                items[ACTION_EDIT] = getString(R.string.action_edit);
                items[1] = getString(R.string.action_delete);
                @SuppressWarnings("unchecked")
                Map<String, Object> o = (Map<String, Object>) l
                .getItemAtPosition(position);
                // The id is kept as a String in the row map and is parsed back to an int by the
                // delete and toggle paths.
                final String id1 = (String) o.get("scheduler_id");

                // The dialog is built on the parent activity's context instead of this embedded
                // one.
                AlertDialog.Builder scheduler_action = new AlertDialog.Builder(SchedulerActivity.this.getParent());
                scheduler_action.setTitle(R.string.action_title);
                scheduler_action.setItems(items,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item ) {
                        switch (item) {
                            case ACTION_EDIT:
                            {
                                editScheduler(id1,false);
                            }
                            break;
                            default:
                                deleteScheduler(id1);
                            break;
                        }
                    }

                });
                // exibe
                scheduler_action.show();
                return true;
            }

        });

        // A plain tap flips the tapped rule between enabled and disabled.
        mSchedulerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                Map<?,?> o = (HashMap<?,?>) arg0.getItemAtPosition(arg2);
                String id = (String) o.get("scheduler_id");
                toggleScheduler(id);
            }
        });

        if (isNew == true)
            editScheduler(identifier, isNew);

    }

    /**
     * Parses the id before asking for confirmation; the dialog cannot be dismissed with back
     * because it is not cancelable. OK deletes the row, re-evaluates the rules and reloads the
     * list, while Cancel changes nothing.
     */
    private void deleteScheduler(String id1) {
        final int schedulerToDelete;
        schedulerToDelete = Integer.parseInt(id1);
        AlertDialog.Builder builder = new AlertDialog.Builder(SchedulerActivity.this);
        builder.setTitle(getString(R.string.delete_scheduler_dialog_title));
        builder.setMessage(getString(R.string.confirm_delete_scheduler_msg))
        .setCancelable(false)
        .setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                db.deleteScheduler(schedulerToDelete);
                SingleUpdater myUpdater = SingleUpdater.getSingleUpdater(getApplicationContext());
                myUpdater.setManualTrigger(false);
                myUpdater.checkRulePriority(true,true);
                readSchedulerFromDB();
            }
        })
        .setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });
        builder.show();
    }

    /**
     * For an existing rule, key is the scheduler id from the row map; for a new rule, addScheduler
     * passes the chosen profile name. The editor's result comes back under EDIT_REQUEST_CODE.
     */
    private void editScheduler(String key,boolean isNew) {
        Intent i = new Intent(getApplicationContext(), SchedulerSettings.class);
        i.putExtra("identifier",key);
        i.putExtra("isNew",isNew);
        startActivityForResult(i, EDIT_REQUEST_CODE);
    }

    /**
     * Status 0 becomes 1 and any other value becomes 0. If no row matches, nothing is written, but
     * the rules are still re-evaluated and the list is reloaded.
     */
    private void toggleScheduler(String id) {
        int schedulerId = Integer.parseInt(id);

        //Reverse status in db
        Cursor c = db.querySchedulerById(schedulerId);
        if (c != null) {
            if (c.moveToFirst()) {
                if (c.getInt(c.getColumnIndex("status")) == 0)
                    db.updateIntById("schedulers", schedulerId,"status",1);
                else
                    db.updateIntById("schedulers", schedulerId,"status",0);
            }
            c.close();
        }

        bManualToggle = true;
        SingleUpdater myUpdater = SingleUpdater.getSingleUpdater(this);
        myUpdater.setManualTrigger(false);
        myUpdater.checkRulePriority(true,true);
        readSchedulerFromDB();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as backing out of the editor, leaves the list
        // untouched.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == EDIT_REQUEST_CODE){
            // Same re-evaluation as after a delete or toggle, except that the updater is also
            // closed here before the reload.
            SingleUpdater myUpdater = SingleUpdater.getSingleUpdater(this);
            myUpdater.setManualTrigger(false);
            myUpdater.checkRulePriority(true,true);
            myUpdater.close();
            readSchedulerFromDB();
        } else if(requestCode == SCHEDULER_REARRANGE_CODE) {
            readSchedulerFromDB();
        } else
            return;
    }

    /**
     * Builds one display map per row of the "schedulers" table. It fills in default end times and
     * end profiles, writing them back to the table, and picks the color and status icon for each
     * row.
     */
    private void readSchedulerFromDB() {
        Map<String, Object> results;
        int status_icon;
        String repeat;
        String scheduler_profile;
        String scheduler_label;
        String scheduler_id;

        int status;
        int running_scheduler;
        String active_profile;
        // Declared outside the loop: if a row's profile lookup finds nothing, the color index left
        // by the previous row is reused, or 0 for the first row.
        int max_color_index = 0;

        Cursor c = db.queryTable("schedulers",true);
        list.clear();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean b24HourFormat = prefs.getBoolean("twentyFourHrPref", true);

        // schedulerId is the rule currently running, -1 if none is stored; name is the active
        // profile, "" if none is stored.
        SharedPreferences settings = getSharedPreferences("ACTIVE_PROFILE",MODE_PRIVATE);
        running_scheduler = settings.getInt("schedulerId",-1);
        active_profile = settings.getString("name","");

        String[] days= getResources().getStringArray(R.array.entries_repeat_short);

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    results = new HashMap<String, Object>();
                    scheduler_id = String.valueOf(c.getInt(c.getColumnIndex("_id")));
                    scheduler_profile = (String)c.getString(c.getColumnIndex("profile"));
                    scheduler_label = (String)c.getString(c.getColumnIndex("label"));
                    String start_time = (String)c.getString(c.getColumnIndex("start_time"));
                    String end_time = (String)c.getString(c.getColumnIndex("end_time"));
                    String end_profile_name = (String)c.getString(c.getColumnIndex("next_profile"));

                    // An empty end time is stored as "00:00", so later reads already have a value.
                    if (end_time.equals(""))
                    {
                        end_time = "00:00";
                        db.updateSchedulerField(c.getInt(c.getColumnIndex("_id")),"end_time", end_time);
                    }
                    // Converted after defaulting, so a filled-in "00:00" is shown in 12-hour form
                    // too.
                    if (!b24HourFormat) {
                        start_time = ProfileValues.get12HourFormat(start_time);
                        end_time = ProfileValues.get12HourFormat(end_time);
                    }

                    // An empty next profile is replaced by the "normal" string and saved back to
                    // the row.
                    if (end_profile_name.equals(""))
                    {
                        end_profile_name = getString(R.string.normal);
                        db.updateSchedulerField(c.getInt(c.getColumnIndex("_id")),"next_profile", end_profile_name);
                    }
                    //Check if it is last manual or previous
                    if (end_profile_name.equals(getString(R.string.last_manual_trigger)))
                    {
                        SharedPreferences settingsName = getSharedPreferences("ACTIVE_PROFILE",MODE_PRIVATE);
                        end_profile_name = settingsName.getString("manual_profile", "");
                        if (!end_profile_name.equals(""))
                            end_profile_name = " | (" + end_profile_name + ")";
                    } else if (end_profile_name.equals(getString(R.string.previous_profile)))
                    {
                        SharedPreferences settingsName = getSharedPreferences("ACTIVE_PROFILE",MODE_PRIVATE);
                        end_profile_name = settingsName.getString("prevProfile", "");
                        if (!end_profile_name.equals(""))
                            end_profile_name = " | (" + end_profile_name + ")";
                    } else
                        end_profile_name = " | " + end_profile_name;
                    // The time column then reads like "09:00 - 18:00 | Work".
                    end_time = end_time + end_profile_name;
                    //Look up the profile to pick its color
                    Cursor p2 = db.queryProfileByName(scheduler_profile);

                    if (p2 != null) {
                        if (p2.moveToFirst()) {
                            // The color cycles through colorArray by profile id: with 8 colors,
                            // profile _id 10 gives index 2.
                            max_color_index = (p2.getInt(p2.getColumnIndex("_id"))) % ProfileValues.colorArray.length;
                        }
                        p2.close();
                    }
                    int color = ProfileValues.colorArray[max_color_index];

                    boolean mon=false;
                    boolean tue=false;
                    boolean wed=false;
                    boolean thu=false;
                    boolean fri=false;
                    boolean sat=false;
                    boolean sun=false;

                    // A day counts as selected only when its column is exactly 1.
                    if(c.getInt(c.getColumnIndex("monday"))==1)
                        mon=true;
                    if(c.getInt(c.getColumnIndex("tuesday"))==1)
                        tue=true;
                    if(c.getInt(c.getColumnIndex("wednesday"))==1)
                        wed=true;
                    if(c.getInt(c.getColumnIndex("thursday"))==1)
                        thu=true;
                    if(c.getInt(c.getColumnIndex("friday"))==1)
                        fri=true;
                    if(c.getInt(c.getColumnIndex("saturday"))==1)
                        sat=true;
                    if(c.getInt(c.getColumnIndex("sunday"))==1)
                        sun=true;

                    // The short day names from entries_repeat_short are combined into the repeat
                    // text from these seven flags.
                    repeat = SchedulerSettings.getRepeatSummary(days, mon, tue, wed, thu, fri, sat, sun);

                    status = c.getInt(c.getColumnIndex("status"));
                    // Base icon: "on" when the rule is enabled and is the running one, "scheduled"
                    // when enabled but not running, and "off" when disabled.
                    if (running_scheduler == (c.getInt(c.getColumnIndex("_id"))) && (status==1))
                        status_icon = R.drawable.scheduler_toggle_on;
                    else if (status==1)
                        status_icon = R.drawable.scheduler_toggle_scheduled;
                    else
                        status_icon = R.drawable.scheduler_toggle_off;

                    // An enabled rule whose profile is not the active one shows "scheduled", even
                    // if it is the running rule.
                    if (!active_profile.equals(scheduler_profile))
                        if (status == 1)
                            status_icon = R.drawable.scheduler_toggle_scheduled;

                    // Checked last, so when scheduling is turned off in preferences every enabled
                    // rule shows dimmed; disabled rules keep the "off" icon.
                    if (!prefs.getBoolean("enableSchedulerPref", true))
                        if (status == 1)
                            status_icon = R.drawable.scheduler_toggle_dim;

                    results.put("scheduler_id", scheduler_id);
                    results.put("profile", scheduler_profile);
                    results.put("scheduler_label", scheduler_label);
                    results.put("time", start_time + " - " + end_time);
                    results.put("repeat", repeat);
                    results.put("status_icon", status_icon);
                    results.put("profile_color", color);

                    list.add(results);
                } while(c.moveToNext());
            }
            c.close();
        }
        // Refreshes the ListView from the refilled list.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Drops the row data and closes the database; the references are nulled after release.
        if (list != null) {
            list.clear();
            list = null;
        }

        if (db != null) {
            db.close();
            db = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences settings = getSharedPreferences("ACTIVE_PROFILE",MODE_PRIVATE);

        // Reloads only when the stored flag is set or the static flag is set. A missing preference
        // counts as true, so a first resume with no stored value reloads. Both flags are cleared
        // before the reload, so the next resume skips it unless one is set again.
        if (settings.getBoolean("refresh_scheduler", true) || ProfileValues.mRefreshScheduler)
        {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("refresh_scheduler",false);
            editor.commit();
            ProfileValues.mRefreshScheduler = false;
            readSchedulerFromDB();
        }
    }
    /**
     * Does nothing beyond checkProfileCount's prompt when no profile exists. Otherwise it lists
     * every profile name, and a choice opens the editor for a new rule with that name as the
     * identifier.
     */
    protected void addScheduler() {
        if (checkProfileCount()) {
            final String[] c = db.getColumnValues("profiles", "name");

            AlertDialog.Builder builder = new AlertDialog.Builder(SchedulerActivity.this);
            builder.setTitle(R.string.select_profile_title);

            builder.setSingleChoiceItems(c, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    dialog.dismiss();
                    editScheduler(c[item],true);
                }
            });
            builder.show();
        }
        return;
    }
    /**
     * Returns false at once, while its dialog is still showing, when the profiles table is empty.
     * OK then opens ProfileActivity and finishes this activity.
     */
    public boolean checkProfileCount() {
        if(db.countRows("profiles")==0){
            final AlertDialog.Builder builder = new AlertDialog.Builder(SchedulerActivity.this);
            builder.setTitle(getString(R.string.add_scheduler_dialog_title));
            builder.setMessage(getString(R.string.add_new_profile_dialog_msg))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    final Intent i=new Intent(getApplicationContext(), ProfileActivity.class);
                    startActivity(i);
                    finish();
                }
            })
            .setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    return;
                }
            });
            builder.show();
            return false;
        }
        return true;
    }

    /**
     * With no rules there is nothing to reorder, so a toast is shown; otherwise the rearrange
     * screen opens with itemType 1, and its OK result reloads the list.
     */
    private void showArrangeActivity() {
        if (db.countRows("schedulers") == 0){
            Toast.makeText(getApplicationContext(), getString(R.string.nothing_rearrange), Toast.LENGTH_SHORT).show();
        } else {
            Intent i = new Intent(getApplicationContext(), RearrangeActivity.class);
            i.putExtra("itemType", 1);
            startActivityForResult(i, SCHEDULER_REARRANGE_CODE);
        }
    }

    /**
     * Returning false lets SimpleAdapter bind the value itself. For example, the status_icon
     * Integer on its ImageView is set as an image resource, and strings are set on TextViews.
     */
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        boolean hasBeenBound = false;

        if ((view instanceof ImageView) & (data instanceof Bitmap)) {
            ImageView iv = (ImageView) view;
            Bitmap bm = (Bitmap) data;
            iv.setImageBitmap(bm);
            hasBeenBound = true;
        } else if (view.getId() == R.id.scheduler_profile_color && data instanceof Integer) {
            view.setBackgroundColor((Integer) data);
            hasBeenBound = true;
        }

        return hasBeenBound;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle all of the possible menu actions.
        switch (item.getItemId()) {
            // Item ids are plain numbers; each handled item breaks out of the switch and reports
            // the event as consumed by returning true.
            case 1: showOptions();
            break;
            case 2: showWhitelist();
            break;
            case 3: showArrangeActivity();
            break;
            case 4: showHelp();
            break;
            case 5: showAppWall();
            // falls through to the default handling
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
