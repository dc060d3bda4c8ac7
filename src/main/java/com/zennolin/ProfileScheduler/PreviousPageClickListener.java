/*
 * Moves the intro pager one page back with a smooth scroll; on the first page ViewPager clamps the
 * index -1 to 0, so the page stays.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class PreviousPageClickListener implements View.OnClickListener {
  final IntroActivity activity;

  PreviousPageClickListener(IntroActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    System.out.println("current item:" + activity.pager.getCurrentItem());

    activity.pager.setCurrentItem(activity.pager.getCurrentItem() - 1, true);
  }
}
