/*
 * Click handler that asks the scenario settings activity to show its profile dialog.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class FirstActionClickListener implements View.OnClickListener {
  
  ScenarioSettingsActivity activity;
  FirstActionClickListener(ScenarioSettingsActivity act)
  {
    activity = act;
  }
  public void onClick(View view)
  {
    activity.showProfileDialog();
  }
}
