/*
 * Main tabbed screen of the app: it applies the user's theme and orientation preferences,
 * optionally shows a banner ad, and hosts the profile, scheduler and rule activities as three
 * tabs. In builds where ProfileValues.mProVersion is false, the default locale's country picks
 * which ad view is loaded into the main layout. A static flag lets other code ask for the screen
 * to be rebuilt, and that happens on the next resume. The static application context is set during
 * onCreate for use elsewhere.
 */
package com.zennolin.ProfileScheduler;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.inneractive.api.ads.InneractiveAdComponent;
import com.inneractive.api.ads.InneractiveAdEventsListener;
import com.inneractive.api.ads.InneractiveAdView;

import java.util.Hashtable;
import java.util.Locale;

public class ProfileScheduler extends TabActivity implements
		InneractiveAdEventsListener, AdListener {
	/**
	 * When set to true, the next onResume clears it and relaunches this activity, so onCreate
	 * re-reads the theme and orientation preferences. It is cleared before relaunching so the new
	 * instance does not restart again.
	 */
	public static boolean bUpdateScreen = false;
	/**
	 * Holds the application context rather than the activity, so keeping it static does not keep
	 * this activity alive. It is null until onCreate has run once.
	 */
	private static Context context;
	private TabHost mTabHost;
	private AdView adMobAdView;
	private InneractiveAdView iaAdView;
	private LinearLayout main;

	public static Context getAppContext() {
		return context;
	}
	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The stored preference "0" (also the default) selects the cyan theme, and any other value
		// selects magenta. setTheme has to run before setContentView to affect the inflated views.
		String themeString = preferences.getString("themeColorPref", "0");
		if (themeString.equals("0"))
			setTheme(R.style.CyanTheme);
		else
			setTheme(R.style.MagentaTheme);

		boolean is_sensor;
		is_sensor = preferences.getBoolean("orientationPref", false);

		// Orientation follows the sensor only when the preference is enabled; otherwise it is
		// locked to portrait.
		if (is_sensor)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.setContentView(R.layout.main);
		mTabHost = (TabHost) this.findViewById(android.R.id.tabhost);

		main = (LinearLayout) findViewById(R.id.layout_main);
		
		// The country code is compared exactly against INNERACTIVE_FAV_COUNTRY. A match loads the
		// Inneractive view, and any other country, including an empty code, loads the
		// com.google.ads banner.
		if (!ProfileValues.mProVersion) {
			// Creating the ads:
			boolean bFav = false;

			Locale lc = Locale.getDefault();
			String country = lc.getCountry();
			for (int i = 0; i < ProfileValues.INNERACTIVE_FAV_COUNTRY.length; i++) {
				if (country.equals(ProfileValues.INNERACTIVE_FAV_COUNTRY[i])) {
					bFav = true;
					break;
				}
			}

			if (bFav) {
				loadiAAdView();
			} else {
				loadAdmobAdView();
			}
		}	
		context = getApplicationContext();

		// *** Profile tab ***
		// Make an intent to explicitly start up the Profile Activity
		Intent intent = new Intent().setClass(ProfileScheduler.this,
				ProfileActivity.class);
		// Each tab uses its localized label as both its tag and its indicator text, and runs its
		// activity from the given intent.
		setupTab(new TextView(ProfileScheduler.this),
				getString(R.string.profile), intent, R.drawable.ic_tab_profile);

		// *** Scheduler tab ***
		intent = new Intent().setClass(this, SchedulerActivity.class);
		setupTab(new TextView(this), getString(R.string.scheduler), intent,
				R.drawable.ic_tab_scheduler);

		// *** Rule tab ***
		intent = new Intent().setClass(this, RuleActivity.class);
		setupTab(new TextView(this), getString(R.string.rule), intent,
				R.drawable.ic_tab_rule);
	}

	@Override
	protected void onDestroy() {
		// The banner is destroyed and cleared before the superclass call so it releases its
		// resources while the activity is being torn down.
		if (adMobAdView != null) {
			adMobAdView.destroy();
			adMobAdView = null;
		}
		mTabHost = null;
		super.onDestroy();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		Menu m_menu = menu;
		// Item ids 1 to 4 are always added, and id 5 only when mProVersion is false; these ids are
		// what an item selection reports.
		m_menu.add(0, 1, 0, getString(R.string.options)).setIcon(
				R.drawable.ic_menu_preferences);
		m_menu.add(0, 2, 0, getString(R.string.whitelist_title)).setIcon(
				R.drawable.ic_menu_friendslist);
		m_menu.add(0, 3, 0, getString(R.string.rearrange)).setIcon(
				R.drawable.ic_menu_reorder);
		m_menu.add(0, 4, 0, getString(R.string.help)).setIcon(
				R.drawable.ic_menu_help);

		// Only Lite version
		if (!ProfileValues.mProVersion) {
			m_menu.add(0, 5, 0, getString(R.string.appwall)).setIcon(
					R.drawable.ic_menu_star);
		}

		return super.onCreateOptionsMenu(menu);
	}

	private void setupTab(final View view, final String tag, Intent intent,
			int iconID) {
		// The tab spec uses a custom inflated indicator view instead of the plain label and icon
		// form.
		View tabview = createTabView(ProfileScheduler.this, tag, iconID);
		TabHost.TabSpec setContent = null;

		setContent = mTabHost.newTabSpec(tag).setIndicator(tabview)
				.setContent(intent);

		mTabHost.addTab(setContent);
	}

	private static View createTabView(final Context context, final String text,
			int iconID) {
		// Inflated with no parent, so the tab layout's root layout parameters are not applied
		// here.
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg,
				null);
		ImageView iv = (ImageView) view.findViewById(R.id.tab_image);
		iv.setImageResource(iconID);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (bUpdateScreen) {
			bUpdateScreen = false;
			finish();
			startActivity(new Intent(this, ProfileScheduler.class));
		}
	}

	/**
	 * An existing banner is reused, but it is added to the layout again on every call. Any
	 * exception is swallowed, so a failed ad never stops the activity from starting.
	 */
	private void loadAdmobAdView() {
		try {
			// Create an ad.
			if (adMobAdView == null) {
				// Weight 0 with wrap-content size keeps the banner from taking space away from the
				// tab host in the vertical layout.
				adMobAdView = new AdView(this, AdSize.BANNER,
						"YOUR_ADMOB_PUBLISHER_ID");
				// Create a LayoutParams object for the AdView
				LayoutParams adParams = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						0);

				// Associate the AdView with the LayoutParams
				adMobAdView.setLayoutParams(adParams);
			}
			main.addView(adMobAdView);
			adMobAdView.loadAd(new AdRequest());
		} catch (Exception e) {
		}
	}

	private void loadiAAdView() {
		try {
			// Keywords passed with the ad request for targeting. As with the other ad view, any
			// exception while creating or adding it is ignored.
			Hashtable<String, String> iaparams = new Hashtable<String, String>();

			// set keywords for ad targeting
			iaparams.put("Key_Keywords",
					"family,cars,sports,games,technology,business,finance,entertainment");

			iaAdView = InneractiveAdComponent.getAdView(this,
					"YOUR_INNERACTIVE_APP_ID", (byte) 0,
					60, iaparams);
			// Create a LayoutParams object for the AdView
			LayoutParams adParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);

			// Associate the AdView with the LayoutParams
			iaAdView.setLayoutParams(adParams);
			main.addView(iaAdView);
		} catch (Exception e) {
		}
	}

	/**
	 * Ad event callbacks from both ad libraries; they only log or do nothing, and the ads keep
	 * running either way.
	 */
	@Override
	public void inneractiveOnClickAd(InneractiveAdView arg0) {
		Log.d("DEBUG", "ad is clicked");
	}
	
	@Override
	public void inneractiveOnFailedToReceiveAd(InneractiveAdView arg0) {

	}

	@Override
	public void inneractiveOnReceiveAd(InneractiveAdView arg0) {
		Log.d("DEBUG", "received ia adview");
	}

	@Override
	public void inneractiveOnReceiveDefaultAd(InneractiveAdView arg0) {
		Log.d("DEBUG", "default ad");
	}

	@Override
	public void onDismissScreen(Ad arg0) {

	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {

	}

	@Override
	public void onLeaveApplication(Ad arg0) {

	}

	@Override
	public void onPresentScreen(Ad arg0) {

	}

	@Override
	public void onReceiveAd(Ad arg0) {

	}
}
