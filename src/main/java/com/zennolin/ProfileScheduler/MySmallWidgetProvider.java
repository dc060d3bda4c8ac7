package com.zennolin.ProfileScheduler;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

//This class provides a small version of the widget 
//Widgets depend on the RemoteViews class for their layout
public class MySmallWidgetProvider extends AppWidgetProvider {

	//overrides callback method from the App Widget framework 

	@Override 
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Builds one RemoteViews from ACTIVE_PROFILE prefs and the profile row, then pushes it to
		// every id in appWidgetIds. An empty array updates nothing.
		DebugLogger logger = DebugLogger.getInstance(context);
		ProfileTimer timer = new ProfileTimer(context);
		SharedPreferences activeProfilePrefs 
		                  = context.getSharedPreferences("ACTIVE_PROFILE", 0);

		SharedPreferences timerPrefs = context.getSharedPreferences("TIMER_PREFERENCE", 
		                                                            0);
		
		String activeProfile = activeProfilePrefs.getString("name", "");
		String condition = activeProfilePrefs.getString("condition", "");
		String nextCondition = activeProfilePrefs.getString("nextCondition", "");
		String currentScenario = activeProfilePrefs.getString("scenarioLabel", "");
		String nextProfile = activeProfilePrefs.getString("nextScheduledProfile", "");
		String nextScenario = activeProfilePrefs.getString("nextScenarioLabel", "");
		int widgetBgColor = activeProfilePrefs.getInt("widget_bg_color", 
										context.getResources().getColor(R.color.widget_bg));

		// If the profile row is missing, the first palette color and icon 0 are used.
		int profileColor = FeatureFlags.profileColors[0];
		int icon = 0;
		DbAdapter dba = new DbAdapter(context);
		try {
			dba.open();
		}
		catch(SQLException sqlEx) {
		}
		
		Cursor c = dba.queryProfileByName(activeProfile);
		if(c != null) {
			try {
				if(c.moveToFirst()) {
					icon = c.getInt(c.getColumnIndex("icon"));
					profileColor = c.getInt(c.getColumnIndex("color"));
					// -1 means no color is stored. The palette index comes from _id, e.g. _id 7
					// with 5 colors gives index 2.
					if(profileColor == -1) {
						profileColor = FeatureFlags.profileColors[c.getInt(c.getColumnIndex("_id"))
						        			 %FeatureFlags.profileColors.length];
					}
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			finally {
				c.close();
			}
		}

		dba.close();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);


		
		if(condition.equals("") == false) {
			condition = "| " + condition;
		}
		
		if(currentScenario.equals("") == false) {
			currentScenario = " (" + currentScenario + ") ";
		}

		// While the timer runs, the widget shows the countdown profile. If none is stored, it
		// keeps the active profile.
		if(timer.isRunning()) {

			activeProfile = timerPrefs.getString("timerCountdownProfile",
					activeProfile);

			if(condition.equals("")) {
				long remainingMillis = timer.remainingMillis()-1;
				String remainingText = (remainingMillis/3600000) + ":"
						+ ProfileUtils.padLeft(String.valueOf((remainingMillis/60000)%60), 2);
			}
		}
	
		
	
		
		// get all widget instances 
		final int N = appWidgetIds.length;
		
		// -1 is passed, so every instance shares the same click intent.
		RemoteViews updateViews = createWidgetViews(context, -1);
		updateViews.setTextViewText(R.id.text_now_profile, activeProfile);
		
		int listIcon = 0;
		
		
		
		// The modulo keeps the index in range for any non-negative icon value, e.g. icon 12 with
		// 10 icons gives 2.
		listIcon = FeatureFlags.listIcons[icon%FeatureFlags.listIcons.length];

		updateViews.setImageViewResource(R.id.profile_icon, listIcon);
		updateViews.setInt(R.id.profile_icon, "setBackgroundColor", profileColor);

		updateViews.setInt(R.id.widget_id, "setBackgroundColor", widgetBgColor);
		
		logger.writeLog("MySmallWidgetProvider: Widget background - " + widgetBgColor, true);
		
		for(int i = 0; i < N; i++) {
			//Update the widgets with the remote views 			
			appWidgetManager.updateAppWidget(appWidgetIds[i], updateViews);
			
		}
	}

	
	
	
	static RemoteViews createWidgetViews(Context context, int appWidgetId) {
		//RemoteViews constructor accepts a string representing the application's package,
		//in addition to a  resource ID of the view 
		RemoteViews views= new RemoteViews(context.getPackageName(), R.layout.widget_small_layout);

		views.setOnClickPendingIntent(R.id.widget_id, createPopupIntent(context, appWidgetId));

		return views;
	}
 
	
	/**
	 * Request code 0 and identical intents mean every call returns the same PendingIntent.
	 */
	private static PendingIntent createPopupIntent(Context context, int appWidgetId) {
		//the click is broadcast back to this provider, which opens the popup
		Intent popupIntent = new Intent();
		popupIntent.setClass(context, MySmallWidgetProvider.class);
		// onReceive checks this category to tell a widget click from an update.
		popupIntent.addCategory(Intent.CATEGORY_ALTERNATIVE);

		//request code is an integer that is to be used for this PendingIntent. This will become
		//increasingly important if you are using multiple Pending Intents and want to differentiate
		//between them 
		return PendingIntent.getBroadcast(context, 0, popupIntent, 0); 
	}

	
	@Override
	public void onReceive(Context context, Intent intent) {		
		super.onReceive(context, intent);
		// The category test must come first: the click intent has no action, so getAction().equals
		// would throw on it.
		if(intent.hasCategory(Intent.CATEGORY_ALTERNATIVE)) {
			//create a new Intent who launches an activity from a broadcast receiver
			Intent popupIntent = new Intent();
			popupIntent.setClass(context, PopupActivity.class);
			// Source bounds give the tapped widget's screen rectangle and may be null.
			popupIntent.putExtra("target_rect", intent.getSourceBounds());
			popupIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			popupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			//you want to launch the Activity in a new task NEW_TASK, so that
			//it is persistent outside of the calling component, if the component falls out 
			//of scope the Activity remains 
			popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Starting an activity from a receiver context requires FLAG_ACTIVITY_NEW_TASK.
			context.startActivity(popupIntent);
		}
		else if(intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			//onUpdate will be called every time an AppWidget is updated 
			AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			ComponentName compName = new ComponentName(context.getPackageName(),
													   MySmallWidgetProvider.class.getName());
			// The ids are looked up here rather than read from the intent, so every placed
			// instance is updated.
			int[] appWidgetIds = mgr.getAppWidgetIds(compName);
			onUpdate(context, mgr, appWidgetIds);
	
		}
		
	}
	
}
