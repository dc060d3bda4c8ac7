/*
 * Click handler that hands the tapped view to the settings activity's openRuleSettings.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class ExpandToggleClickListener implements View.OnClickListener {

  ScenarioSettingsActivity activity;
  
  ExpandToggleClickListener(ScenarioSettingsActivity act)
  {
    activity = act;
  }
  public void onClick(View view)
  {
      activity.openRuleSettings(view);
  }
}
