/*
 * Restyles the intro screen whenever a page is selected. It sets the visibility of the Got It and
 * previous buttons, the pager background colour and the status bar for that page index; scroll
 * callbacks are ignored.
 */
package com.zennolin.ProfileScheduler;

import android.support.v4.view.ViewPager;
import android.view.View;

class PageChangeListener implements ViewPager.OnPageChangeListener {
  final IntroActivity activity;

  PageChangeListener(IntroActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onPageScrollStateChanged(int arg0) {
  }

  @Override
  public void onPageScrolled(int arg0, float arg1, int arg2) {
  }

  @Override
  public void onPageSelected(int arg0) {

    // Page 4 is treated as the last slide, so Got It appears only there.
    if (arg0 == 4)
      activity.gotItButton.setVisibility(View.VISIBLE);
    else
      activity.gotItButton.setVisibility(View.INVISIBLE);

    if (arg0 == 0)
      activity.prevButton.setVisibility(View.INVISIBLE);
    else
      activity.prevButton.setVisibility(View.VISIBLE);

    // accentColors is indexed by page, so it needs an entry for every page index.
    activity.pagerLayout.setBackgroundColor(FeatureFlags.accentColors[arg0]);

    activity.setStatusBar(arg0);
  }
}
