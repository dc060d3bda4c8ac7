/*
 * Click handler that adds a condition to the scenario settings screen only while fewer than three
 * are counted for the current label.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;
import android.widget.Toast;

class AddConditionClickListener implements View.OnClickListener {
  
  ScenarioSettingsActivity activity;
  
  AddConditionClickListener(ScenarioSettingsActivity act)
  {
    activity = act;
  }
  public void onClick(View view)
  {
      
      // The check uses >= 3, so with 2 conditions the picker opens and with 3 only the limit toast
      // shows.
      if (activity.countConditions(ScenarioSettingsActivity.MODE_ALL, activity.label) >= 3)
          Toast.makeText(view.getContext(), activity.getString(R.string.condition_max_msg), Toast.LENGTH_LONG).show();
      else
        activity.showConditionPicker();
  }
}
