/*
 * Click handler that closes the intro screens by calling finish on the intro activity.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
  final IntroActivity activity;

  FinishClickListener(IntroActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    activity.finish();
  }
}
