/*
 * Runs a five-page intro pager with previous and next arrows, a page indicator and a got-it
 * button. The background and status bar take their colours from FeatureFlags palettes by page
 * index. The click and page-change listeners each receive this activity, and the pager, buttons,
 * layout and setStatusBar are package-visible. Opening the activity clears the first_time flag in
 * ACTIVE_PROFILE.
 */
package com.zennolin.ProfileScheduler;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class IntroActivity extends android.support.v4.app.FragmentActivity {

    public com.viewpagerindicator.PageIndicator pagerIndicator;
    private IntroPagerAdapter pagerAdapter;
	ViewPager pager;
    private ImageView nextButton;
    ImageView prevButton;
	Button gotItButton;
	LinearLayout pagerLayout;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        setContentView(R.layout.viewpager_layout);

		pagerLayout = (LinearLayout) findViewById(R.id.layout_viewpager);
        pager = (ViewPager) findViewById(R.id.pager);
        pagerIndicator = (com.viewpagerindicator.PageIndicator) findViewById(R.id.pagerIndicator);
        nextButton = (ImageView) findViewById(R.id.imageview_next);
        prevButton = (ImageView) findViewById(R.id.imageview_prev);
		gotItButton = (Button) findViewById(R.id.button_got_it);

        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Page 0 starts with the previous arrow and got-it button hidden and with page 0's
        // colours.
        pager.setCurrentItem(0);
        prevButton.setVisibility(View.INVISIBLE);
		pagerLayout.setBackgroundColor(FeatureFlags.accentColors[0]);
        pagerIndicator.setViewPager(pager);

		setStatusBar(0);
		gotItButton.setVisibility(View.INVISIBLE);
		gotItButton.setOnClickListener(new FinishClickListener(this));
        nextButton.setOnClickListener(new NextPageClickListener(this));
        prevButton.setOnClickListener(new PreviousPageClickListener(this));
		pager.addOnPageChangeListener(new PageChangeListener(this));

		SharedPreferences settings = getSharedPreferences("ACTIVE_PROFILE", 0);

		SharedPreferences.Editor editor = settings.edit();
		// The flag is written as soon as the intro opens, whether or not every page is viewed;
		// apply saves it asynchronously.
		editor.putBoolean("first_time", false);
		editor.apply();
    }

	/**
	 * Builds each page from the same index of three parallel arrays: image, title resource and
	 * message resource.
	 */
	private class IntroPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
        public IntroPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return IntroSlideFragment.newInstance(FeatureFlags.introImages[i], getString(FeatureFlags.introTitles[i]), getString(FeatureFlags.introMessages[i]));
        }

        @Override
        public int getCount() {
            // Fixed at 5, so introImages, introTitles and introMessages each need at least five
            // entries.
            return 5;
    	}
	}

	/**
	 * The page position indexes FeatureFlags.darkColors. As on the dashboard, this runs only on
	 * API 22 and up.
	 */
	final void setStatusBar(int position) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(FeatureFlags.darkColors[position]);
         }

	}
}
