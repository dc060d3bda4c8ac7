/*
 * Click handler that passes the clicked view itself to the settings activity's openRuleSettings.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class CollapseToggleClickListener implements View.OnClickListener {
  
  ScenarioSettingsActivity activity;
  
  CollapseToggleClickListener(ScenarioSettingsActivity act)
  {
    activity = act;
  }
  public void onClick(View view)
  {
      activity.openRuleSettings(view);
  }
}
