/*
 * Lists the device's visible calendars, each with a checkbox showing whether it is selected for
 * the rule whose id arrives in the "identifier" int extra. loadCalendars reads the calendar
 * provider and, for each calendar, looks up or inserts a row for that rule through DbAdapter. It
 * fills the rows list shown by the SimpleAdapter and the calendarIds and checked arrays, which
 * share the list position as index. onCalendarToggled writes checked[position] to the database and
 * then reloads everything. Back or home returns RESULT_OK with a NO_CALENDAR flag that says
 * whether nothing is checked.
 */
package com.zennolin.ProfileScheduler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectCalendarActivity extends android.support.v7.app.AppCompatActivity implements
      SimpleAdapter.ViewBinder {

   /**
    * The adapter holds this same list, so clearing and refilling it followed by
    * notifyDataSetChanged updates the screen.
    */
   private ArrayList<Map<String, Object>> rows; //list rows for the adapter
   /**
    * calendarIds[n] is the calendar id shown at list position n.
    */
   private String []  calendarIds;
   private DbAdapter database; //database variable
   private ListView calendarList; //variable for the listview
   private SimpleAdapter adapter;
   private int identifier; //identifier passed in the intent
   private int count; //number of visible calendars
   /**
    * Stays null until a load finds at least one calendar. returnResult treats null as nothing
    * selected.
    */
   boolean [] checked;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.calendar_listview);
      
      rows = new ArrayList<Map<String, Object>>();
      
      database = new DbAdapter(this);
      
      try {
         database.open();  //open database connection for querying
      } catch (SQLException ex) {;}
      
      calendarList = (ListView) findViewById(android.R.id.list);
      // "title" goes to R.id.title and the Boolean under "checkbox" goes to R.id.checkbox.
      // setViewValue leaves both to SimpleAdapter's default binding.
      adapter = new SimpleAdapter(this, rows,
            R.layout.calendar_crowview, new String[]{"title", "checkbox"}, new int[]{R.id.title, R.id.checkbox});
      adapter.setViewBinder(this);
      calendarList.setAdapter(adapter);
      // load calendars before listening for calendar item click events
      loadCalendars();
      calendarList.setOnItemClickListener(new CalendarItemClickListener(this));
      
      //set up the action bar
      android.support.v7.app.ActionBar mActionBar = this.getSupportActionBar();
      mActionBar.setTitle(R.string.select_calendar);
      mActionBar.setHomeButtonEnabled(true);
      mActionBar.setDisplayHomeAsUpEnabled(true);
      mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
   }

   /**
    * Init options menu.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      return true;
   }
   
   /**
    * Handles what happens when an item from the option menu is selected.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
      case android.R.id.home:
         onBackPressed();
         handled = true;
         break;
      default:
         handled = super.onOptionsItemSelected(item);
      }
      return handled;
   }
   
   /**
    * Load calendar information from the calendar provider and the database.
    */  
   private void loadCalendars() {
      int index_CALENDAR_NAME=0;
      int index_CALENDAR_ID=0;
      int calendarStatus=0;
      ContentResolver contentResolver = this.getContentResolver();
      Cursor cursor = null;
      Intent i = getIntent();
      // A missing extra gives rule id 0.
      identifier = i.getIntExtra("identifier", 0);
      
      Log.d("DEBUG","mId:"+String.valueOf(identifier));
      // Reset on every call, because onCalendarToggled reloads the whole list after each change.
      rows.clear();
      count=0;

      // Fetch a list of all visible calendars sync'd with the device and their display names
      String selection = CalendarContract.Calendars.VISIBLE + "=1";

      String[] proj = {CalendarContract.Calendars._ID,CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
      
      try {
      cursor = contentResolver.query(Uri.parse("content://com.android.calendar/calendars"), 
            proj, 
            selection, null, null);
          // If the query throws, count stays 0 and the no-calendar dialog is shown instead of a
          // list.
          count = cursor.getCount();
      } catch (Exception ex) {
          ex.printStackTrace();
      }
      
      if (count > 0) {
         int i_entries=0;
         // Both arrays are sized to the cursor count and filled in cursor order, matching the rows
         // list.
         calendarIds = new String[count];
         checked = new boolean[count];

         try {    
            if (cursor != null) {
               if(cursor.moveToFirst())
               {            
                  index_CALENDAR_NAME = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
                  index_CALENDAR_ID = cursor.getColumnIndex(CalendarContract.Calendars._ID);
                  do{
                     Map<String, Object> item = new HashMap<String, Object>();
                     String calendarName = cursor.getString(index_CALENDAR_NAME);
                     String calId=cursor.getString(index_CALENDAR_ID);
                     Cursor r = database.queryCalendarByRuleAndId(identifier, calId);
                     if (r != null) {
                        try {
                           if (r.moveToFirst()) {
                                 calendarStatus = r.getInt(r.getColumnIndex("cal_status"));
                                 // Only a cal_status of exactly 1 counts as checked.
                                 if (calendarStatus == 1){
                                    checked[i_entries] = true;
                                    Log.d("DEBUG",String.valueOf(i_entries)+":"+checked[i_entries]);
                                 } else {
                                    checked[i_entries] = false;
                                 }
                           } else {
                              // The first time a calendar is seen for this rule, it is stored
                              // unchecked so that later toggles find a row to update.
                              database.insertCalendar(identifier,calId,calendarName,false);
                              checked[i_entries] = false;
                           }  
                        } catch (Exception ex) {
                           ex.printStackTrace();
                        } finally {
                           r.close();
                        } 
                     }
                     calendarIds[i_entries] = calId;
                     
                     Log.d("DEBUG","entries:" + checked[i_entries]);
                     
                     item.put("title",calendarName);
                     // A Boolean value, so the default binding can set the checkbox state.
                     item.put("checkbox", checked[i_entries]);  
                     
                     rows.add(item); 
                     i_entries++;
                  } while(cursor.moveToNext());
               }
            }
            
         } catch (Exception ex) {
            ex.printStackTrace();
         } finally {
            cursor.close();
         }
      } else {
         // With no visible calendars, a dialog reports this, and its OK button uses
         // CalendarCloseListener with this activity.
         if (cursor != null) {
            cursor.close();
         }
         AlertDialog.Builder alertDialogBuilder =
            new AlertDialog.Builder(this);
         alertDialogBuilder.setTitle(getString(R.string.select_calendar));
         alertDialogBuilder
         .setMessage(getString(R.string.no_calendar))
         .setPositiveButton(getString(R.string.ok),new CalendarCloseListener(this));
         alertDialogBuilder.show();
      }
      adapter.notifyDataSetChanged();
   }
   
   final void onCalendarToggled(int position) {
      // With count 0 there are no arrays to index, so no update is made and the list is only
      // reloaded.
      if (count != 0) {
         Cursor r = database.queryCalendarByRuleAndId(identifier, calendarIds[position]);
         if (r != null) {
            try {
               if (r.moveToFirst()) {
                  // Every stored row for this rule and calendar gets the value currently in
                  // checked[position].
                  do {
                     int rowL = r.getInt(r.getColumnIndex("_id"));
                     database.updateCalendarStatus(rowL, identifier,checked[position]);
                  } while (r.moveToNext());
               }
            }catch (Exception ex) {
               ex.printStackTrace();
            } finally {
               r.close();
            } 
         }
      }
      // The reload rebuilds checked and the rows from the database, so the checkboxes show what
      // was actually stored.
      loadCalendars();
   }

   private void returnResult() {
      // For example, checked {false, true, false} gives false. An all-false array or a null one
      // gives true.
      boolean noSelectedCalendars = true;
      // no calendars were loaded, so nothing can be selected
      if (checked != null) {
         for (boolean b : checked) {
            if (b) {
               noSelectedCalendars = false;
            }
         }
      }
      Intent data = new Intent();
      data.putExtra("NO_CALENDAR", noSelectedCalendars);
      setResult(Activity.RESULT_OK, data);
      finish();
   }

   @Override
   public boolean setViewValue(View view, Object data,
         String textRepresentation) {
      boolean bound = false;
      // Only a Bitmap going to an ImageView is bound here. Returning false for anything else lets
      // SimpleAdapter bind the title and checkbox itself.
      if (view instanceof ImageView & data instanceof Bitmap) 
      {
          ImageView imageView = (ImageView) view;
          Bitmap bitmap = (Bitmap) data;
          imageView.setImageBitmap(bitmap);
          bound = true;
      }
      return bound;
   }

   @Override
   protected void onResume() {
      super.onResume();
   }
   
   /**
    * Returns the selection result when leaving the activity.
    */
   @Override
   public void onBackPressed() {
      returnResult();
      super.onBackPressed();
   }
   
   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Clears and drops the list, then closes the database once and sets it to null.
      if (rows != null) {
         rows.clear();
         rows = null;
      }
      if (database != null) {
         database.close(); //close database
         database = null;
      }
   }
}
