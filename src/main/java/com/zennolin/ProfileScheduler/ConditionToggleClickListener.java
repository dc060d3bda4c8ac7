/*
 * Click handler that forwards the tapped view unchanged to openRuleSettings on the scenario
 * settings activity.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class ConditionToggleClickListener implements View.OnClickListener {
  
  ScenarioSettingsActivity activity;
  ConditionToggleClickListener(ScenarioSettingsActivity act)
  {
    activity = act;
  }
  public void onClick(View view)
  {
      activity.openRuleSettings(view);
  }
}
