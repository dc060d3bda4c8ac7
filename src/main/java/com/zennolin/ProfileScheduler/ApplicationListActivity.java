/*
 * Lets the user pick an app by listing every launcher activity, sorted by label, with a "none"
 * entry at the top. onCreate binds the adapter to the still-empty shownApps and starts
 * LoadAppsTask. Its background step fills launchableApps, and onPostExecute then copies that list
 * into shownApps on the UI thread and refreshes the adapter. Because the adapter only ever sees
 * shownApps, it is never bound to a half-built list. Row clicks go to AppPickItemClickListener,
 * and setViewValue draws the Bitmap icons that SimpleAdapter cannot bind by itself.
 */
package com.zennolin.ProfileScheduler;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * Application picker
 * Shows list of launchable applications
 */
public class ApplicationListActivity extends android.support.v7.app.AppCompatActivity implements SimpleAdapter.ViewBinder {

	/**
	 * Labels already added during the current load; used only to drop duplicates, and emptied once
	 * the load ends.
	 */
	private ArrayList<CharSequence> appLabels;
	/**
	 * Backing list of the adapter; it changes only in showAppList and onDestroy, both on the UI
	 * thread.
	 */
	private ArrayList<HashMap<String, Object>> shownApps;
	/**
	 * Built on the background thread by loadApplications, then copied into shownApps.
	 */
	private ArrayList<HashMap<String, Object>> launchableApps;
	private ProgressBar progressBar;
	private ListView listView;
	private SimpleAdapter adapter;
	private LoadAppsTask loadTask;
	//sorts apps by name
	static final Comparator<HashMap<String, Object>> appNameComparator = new Comparator<HashMap<String, Object>>() {
		@Override
		public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
			// Uses case-sensitive String.compareTo, so every uppercase initial sorts before any
			// lowercase one: "Zoom" comes before "alarm".
			String lCaption = (String)lhs.get("appName");
			String rCaption = (String)rhs.get("appName");
			return lCaption.compareTo(rCaption);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // When orientationPref is true the screen may rotate with the sensor; otherwise it stays
        // locked to portrait.
        if (prefs.getBoolean("orientationPref", false)) {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        setContentView(R.layout.application_listview);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.application_pref_title);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
		
		shownApps = new ArrayList<HashMap<String, Object>>();
		launchableApps = new ArrayList<HashMap<String, Object>>();
		appLabels = new ArrayList<CharSequence>();
		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(new AppPickItemClickListener(this));
		
		try{
			// The progress bar stays visible until showAppList hides it after loading.
			progressBar.setVisibility(View.VISIBLE);
			// The adapter is bound before the task starts, so the list exists at once and is only
			// refilled later.
			bindAdapter();
			loadTask = new LoadAppsTask();
			loadTask.execute();
			
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	private class LoadAppsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			loadAppList(params);
			return null;
		}
		
		protected Void loadAppList(Void...params) {
			
			loadApplications();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			showAppList(result);
		}
		
		/**
		 * Runs on the UI thread after doInBackground has finished, so launchableApps is complete
		 * when it is copied.
		 */
		protected void showAppList(Void result) {
			progressBar.setVisibility(View.INVISIBLE);
			shownApps.clear();
			shownApps.addAll(launchableApps);
			adapter.notifyDataSetChanged();
		}
	}
	
	private void loadApplications() {
		
		try{
			PackageManager manager = getPackageManager();
			
			// Clearing first keeps a repeated load from adding every app twice.
			launchableApps.clear();
			
			// A MAIN intent with the LAUNCHER category resolves to the activities that appear in
			// the home launcher.
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			//only load applications with a specified launch intent
			List<ResolveInfo> resolveList = manager.queryIntentActivities(mainIntent,
					PackageManager.GET_META_DATA);
			
			for(ResolveInfo ri : resolveList) {
				HashMap<String, Object> appMap = new HashMap<String, Object>();
				String appName = ri.activityInfo.loadLabel(manager).toString();
				String className = ri.activityInfo.name.toString();
				Drawable packageDrawable = ri.activityInfo.loadIcon(manager);
				// The icon is converted to a Bitmap because setViewValue only binds Bitmap data to
				// the ImageView.
				Bitmap packageIcon = ProfileUtils.drawableToBitmap(packageDrawable);
				String packageName = ri.activityInfo.packageName;
				appMap.put("packageIcon", packageIcon);
				appMap.put("appName", appName);
				appMap.put("className", className);
				appMap.put("packageName", packageName);
				
				// Entries are de-duplicated by label alone: if two activities share a label, even
				// from different packages, only the first one returned is kept.
				if (!appLabels.contains(appName)){
					appLabels.add(appName);
					launchableApps.add(appMap);
				}
			}
			appLabels.clear();
			
			// The list is sorted before the none entry is inserted, so that entry stays at index 0
			// whatever its text is.
			Collections.sort(launchableApps, appNameComparator);
			//add a none entry at the top
			Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.gray);
			HashMap<String, Object> appMap = new HashMap<String, Object>();
			appMap.put("packageIcon", icon);
			// The none entry has empty class and package names, which sets it apart from a real
			// app.
			appMap.put("appName", "<"+getString(R.string.state_none)+">");
			appMap.put("className", "");
			appMap.put("packageName", "");
			launchableApps.add(0, appMap);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void bindAdapter(){
		if (adapter == null){
			// Keys and view ids pair up by position: packageIcon to application_icon, appName to
			// application_name, className to class_name, packageName to launch_intent.
			adapter = new SimpleAdapter(this, shownApps, R.layout.application_crowview, 
					new String[]{"packageIcon", "appName", "className", "packageName"}, 
					new int[] {R.id.application_icon, R.id.application_name, R.id.class_name, R.id.launch_intent});
		}
		
		adapter.setViewBinder(this);
		listView.setAdapter(adapter);
	}

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		// Returning false for anything other than an ImageView with a Bitmap leaves SimpleAdapter
		// to bind that view itself, as it does for the text fields.
		boolean result = false;
	    if ((view instanceof ImageView) & (data instanceof Bitmap)) {
	        ImageView imageView = (ImageView) view;
	        Bitmap bitmap = (Bitmap) data;
	        imageView.setImageBitmap(bitmap);
	        result = true;
	    }

	    return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			onBackPressed();
			break;
		}
		 
		// Returns true for every item, including ids the switch does not handle.
		return true;
	}
	
	@Override
	protected void onDestroy() {
		shownApps.clear();
		// The lists the background task writes to are cleared only when no task exists or it has
		// finished, so a load still running is not disrupted.
		if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
			launchableApps.clear();
			if (appLabels != null){
				appLabels.clear();
				appLabels = null;
			}
		}
		super.onDestroy();
	}
}
