/*
 * Click handler that asks the scenario settings activity to show its next-profile dialog.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class ThirdActionClickListener implements View.OnClickListener {
  
  ScenarioSettingsActivity activity;
  ThirdActionClickListener(ScenarioSettingsActivity act)
  {
    activity = act;
  }
  public void onClick(View view)
  {
      activity.showNextProfileDialog();
  }
}
