/*
 * Moves the intro pager one page forward with a smooth scroll; on the last page ViewPager clamps
 * the index, so the page stays.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class NextPageClickListener implements View.OnClickListener {
  final IntroActivity activity;

  NextPageClickListener(IntroActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {

    System.out.println("current item:" + activity.pager.getCurrentItem());

    activity.pager.setCurrentItem(activity.pager.getCurrentItem() + 1, true);
  }
}
