/*
 * Click handler that asks the scenario settings activity to show its label dialog.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class SecondActionClickListener implements View.OnClickListener {

  ScenarioSettingsActivity activity;
  SecondActionClickListener(ScenarioSettingsActivity act)
  {
    activity = act;
  }
  public void onClick(View view)
  {
      activity.showLabelDialog();
  }
}
