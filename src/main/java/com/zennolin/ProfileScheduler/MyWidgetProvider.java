/*
 * Renders the home-screen widget from the "ACTIVE_PROFILE" and "TIMER_PREFERENCE" shared
 * preferences plus profile rows read through DbAdapter. It shows the active profile and, when one
 * applies, the next profile. onUpdate chooses the texts by mode (a running ProfileTimer, rules
 * enabled, or rules disabled), looks up the icon and colors for both profiles, and pushes one
 * RemoteViews to every widget id it is given. A tap on the widget comes back to this same provider
 * as a broadcast carrying CATEGORY_ALTERNATIVE, which onReceive turns into a PopupActivity launch
 * at the widget's bounds. A plain APPWIDGET_UPDATE broadcast reruns onUpdate for all instances of
 * the provider.
 */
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
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

public class MyWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		DebugLogger logger = DebugLogger.getInstance(context);

		ProfileTimer pt = new ProfileTimer(context);

		SharedPreferences activeprofile = context.getSharedPreferences("ACTIVE_PROFILE", 0);
		SharedPreferences timerSetting = context.getSharedPreferences("TIMER_PREFERENCE", 0);

		String profilename = activeprofile.getString("name", "");
		String timerSetParam = activeprofile.getString("condition", "");
		String nextParam = activeprofile.getString("nextCondition", "");
		String scenariolabel = activeprofile.getString("scenarioLabel", "");
		String nextprofilename = activeprofile.getString("nextProfile", "");
		String nextscheduledprofile = activeprofile.getString("nextScheduledProfile", "");
		String nextscenariolabel = activeprofile.getString("nextScenarioLabel", "");
		// Default 0x88000000 is ARGB black with alpha 0x88, so the background is half transparent
		// until a color is stored.
		int widgetBackgroundColor = activeprofile.getInt("widget_bg_color", 0x88000000);

		// When no scenario id is stored (-1), the next-profile text comes from
		// nextScheduledProfile instead of nextProfile.
		if (activeprofile.getInt("scenarioId", -1) == -1) {
			nextprofilename = nextscheduledprofile;
		}

		// Fallback colors, kept if no matching profile row is found or the database cannot be
		// opened.
		int profileColor = FeatureFlags.profileColors[0];
		int nextprofileColor = FeatureFlags.profileColors[1];

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		int profileindex = 0;

		// Prefixes let these pieces join the name at the end, e.g. name "Work", label "Office",
		// condition "9:00" gives "Work  (Office) | 9:00".
		if (!timerSetParam.equals("")){
			timerSetParam = "| " + timerSetParam;
		} 
		if (!scenariolabel.equals("")){
			scenariolabel = " (" + scenariolabel + ") ";
		}

		// profile name used to look up the next profile's color
		String nextLookupName;

		// timer
		if (pt.isRunning()) {
			// While a timer runs, the names the timer stored take over; the current values are
			// only defaults for missing keys.
			profilename = timerSetting.getString("timerCountdownProfile", profilename);
			nextprofilename = timerSetting.getString("timerNextProfile", nextprofilename);
			
			if (timerSetParam.equals("")){	
				// With no condition text, the remaining time is shown as hours:minutes, less 1 ms
				// so an exact boundary rounds down, e.g. 3,600,000 ms becomes 3,599,999, giving
				// hours 0 and minutes 59.
				long remaining = pt.remainingMillis() - 1;
				String min = String.valueOf(remaining / 60 / 1000 % 60);
				String padmin = ProfileUtils.padLeft(min, 2);
				timerSetParam = String.valueOf(remaining / 3600 / 1000) + ":" + padmin;
			}
			// Captured before nextprofilename is rewritten into display text, so the color lookup
			// uses a bare profile name.
			nextLookupName = nextprofilename;
		} else if (settings.getBoolean("enableRulePref", true)) {
			// rule
			Log.d("DEBUG", "Next:" + nextprofilename);
			nextLookupName = nextprofilename;
			// With a next condition, the next line becomes "scheduledProfile (label) | condition".
			if (!nextParam.equals("")) {
				nextprofilename = nextscheduledprofile + " (" + nextscenariolabel
						+ ") | " + nextParam;
			}
		} else {
			nextLookupName = nextprofilename;
			// With rules disabled the next line shows only this label, so it is never empty and
			// the next-profile row stays visible.
			nextprofilename = " (" + context.getString(R.string.rule_disable)
					+ ")";
		}

		DbAdapter da = new DbAdapter(context);
		boolean dbOpen = false;
		// If opening fails, dbOpen stays false, both lookups are skipped and icon index 0 and the
		// fallback colors are used.
		try {
			da.open();
			dbOpen = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		Cursor profileCursor = dbOpen ? da.queryProfileByName(profilename) : null;
		try {
			if (profileCursor != null) {
				if (profileCursor.moveToFirst()) {
				
						// The icon column is an index into FeatureFlags.listIcons, wrapped by the
						// modulo when the icon is set.
						profileindex = profileCursor.getInt(profileCursor.getColumnIndex("icon"));

						int colorID = profileCursor.getInt(profileCursor.getColumnIndex("color"));
						// A color of -1 means none was chosen, so one is picked from the palette
						// by row id, e.g. _id 7 with 5 colors gives index 2.
						if (colorID == -1) {
							colorID = FeatureFlags.profileColors[profileCursor.getInt(profileCursor.getColumnIndex("_id")) % FeatureFlags.profileColors.length];
						}
						
						profileColor = colorID;
						
						// The next profile's color is looked up only when the current profile's
						// row was found; otherwise it keeps its fallback.
						if (!nextLookupName.equals("")) {
							Cursor nextprofileCursor = da.queryProfileByName(nextLookupName);
							try {
								if (nextprofileCursor != null) {
									if (nextprofileCursor.moveToFirst()) {
										colorID = nextprofileCursor.getInt(nextprofileCursor.getColumnIndex("color"));
										if (colorID == -1) {
											colorID = FeatureFlags.profileColors[nextprofileCursor.getInt(nextprofileCursor.getColumnIndex("_id")) % FeatureFlags.profileColors.length];
										}
										nextprofileColor = colorID;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								Log.d("DEBUG", "nextprofilecolor:" + nextprofileColor);
								if (nextprofileCursor != null) {
									nextprofileCursor.close();
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closed in finally so a failure while reading columns does not leave the cursor
				// open.
				if (profileCursor != null) {
					profileCursor.close();
				}
			}

		if (dbOpen) {
			da.close();
		}

		String timerInfo = profilename + " " + scenariolabel + timerSetParam; 
		
		// One view set is built with widget id -1 and shared by every widget id in the loop below.
		RemoteViews views = buildRemoteViews(context, -1);

		views.setTextViewText(R.id.text_now_profile, timerInfo);
		
		int resid = FeatureFlags.listIcons[profileindex
				% FeatureFlags.listIcons.length];
		views.setImageViewResource(R.id.profile_icon, resid);

		views.setInt(R.id.profile_icon, "setBackgroundColor", profileColor);

		views.setTextViewText(R.id.text_next_profile, nextprofilename);

		views.setInt(R.id.now_profile_color, "setBackgroundColor", profileColor);
		views.setInt(R.id.next_profile_color, "setBackgroundColor",
				nextprofileColor);

		// With no next text the next row is hidden and the current text grows to 16sp;
		// setTextViewTextSize needs API 16.
		if (nextprofilename.equals("")) {
			views.setViewVisibility(R.id.layout_next_profile, View.GONE);
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				views.setTextViewTextSize(R.id.text_now_profile,
						TypedValue.COMPLEX_UNIT_SP, 16.0f);
			}
		} else {
			views.setViewVisibility(R.id.layout_next_profile, View.VISIBLE);
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				views.setTextViewTextSize(R.id.text_now_profile,
						TypedValue.COMPLEX_UNIT_SP, 14.0f);
				views.setTextViewTextSize(R.id.text_next_profile,
						TypedValue.COMPLEX_UNIT_SP, 14.0f);
			}
		}
		
		// widget color
		views.setInt(R.id.widget_id, "setBackgroundColor", widgetBackgroundColor);
		logger.writeLog("MyWidgetProvider: Widget background - " + widgetBackgroundColor, true);

		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		for (int appWidgetId : appWidgetIds) {
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * Inflates the widget layout and routes a tap anywhere on the widget root to the click
	 * broadcast.
	 */
	static RemoteViews buildRemoteViews(Context context, int widgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_layout);

		views.setOnClickPendingIntent(R.id.widget_id,
				createClickIntent(context, widgetId));

		return views;
	}
	
	/**
	 * An explicit broadcast to this provider, tagged with CATEGORY_ALTERNATIVE so onReceive can
	 * tell a tap from an update; request code 0 and flags 0 make every call yield the same
	 * PendingIntent.
	 */
	private static PendingIntent createClickIntent(Context context, int widgetId) {
		Intent intent = new Intent();
		intent.setClass(context, MyWidgetProvider.class);
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		return PendingIntent.getBroadcast(context, 0, intent,0);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Runs AppWidgetProvider's own dispatch first, then checks for the two cases handled here.
		super.onReceive(context, intent);
		
		if (intent.hasCategory(Intent.CATEGORY_ALTERNATIVE)) {
			// Launch popup
			Intent launchintent = new Intent();
			launchintent.setClass(context, PopupActivity.class);
			// The source bounds are the tapped widget's screen rectangle; PopupActivity reads them
			// to place its view over the widget.
			launchintent.putExtra("target_rect", intent.getSourceBounds());
			launchintent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			launchintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			// NEW_TASK is needed because the activity is started from a receiver context, not from
			// an activity.
			launchintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(launchintent);
		} else if (intent.getAction().equals(
				"android.appwidget.action.APPWIDGET_UPDATE")) {
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			ComponentName componentName = new ComponentName(
					context.getPackageName(),
					MyWidgetProvider.class.getName());
			// The ids come from the manager for this provider's component, so every placed
			// instance is refreshed.
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
			onUpdate(context, appWidgetManager, appWidgetIds);
		}
	}
}
