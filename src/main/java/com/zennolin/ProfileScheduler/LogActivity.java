/*
 * Shows the rows that database.queryTable returns for the profile_log table as plain text. Each
 * row becomes one line made of date_time followed directly by log, with no separator. The database
 * is opened in onCreate, read once by loadLog and closed in onDestroy.
 */
package com.zennolin.ProfileScheduler;

import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

public class LogActivity  extends android.support.v7.app.AppCompatActivity {
	private DbAdapter database;
	private TextView logText;
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.profile_log); 
	        
	        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
			actionBar.setTitle(R.string.profile_log);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
			
			database = new DbAdapter(this);
			try {
				database.open();
			} catch (SQLException e) {
			}
			logText = (TextView) findViewById(R.id.text_log);

			loadLog();
	 }

	 
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Up finishes the activity; every item reports handled by returning true.
	        switch (item.getItemId()) {
            case android.R.id.home: 
                finish();
                break;            

	        }
	        return true;
	    }
	    

	 
	 private void loadLog() {
			StringBuilder logBuilder = new StringBuilder();
			Cursor cur = database.queryTable("profile_log", false);
		
			if(cur!= null) { 
				// An exception partway through stops reading but keeps the lines gathered so far,
				// and finally closes the cursor in either case.
				try {
					if (cur.moveToFirst()){
						do {    	
							logBuilder.append(cur.getString(cur.getColumnIndex("date_time")) + cur.getString(cur.getColumnIndex("log")));
							logBuilder.append("\n");
						} while (cur.moveToNext());						
					}
				} catch (Exception e) {
				} finally {
					cur.close();
				}
			}
			// Left empty when the cursor is null or has no rows.
			logText.setText(logBuilder);
	 }

		@Override
		protected void onDestroy() {	
			super.onDestroy();
			 if (database != null) {
					database.close();
					database = null;
			 }
		}
}
