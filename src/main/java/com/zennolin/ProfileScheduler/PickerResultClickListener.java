/*
 * Click handler that toggles the tapped checkbox row and stores the resulting checked state in the
 * activity's enabled flag.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class PickerResultClickListener implements View.OnClickListener {
  
  ScenarioSettingsActivity activity;
  PickerResultClickListener(ScenarioSettingsActivity act)
  {
    activity = act;
  }

  public void onClick(View view)
  {
    activity.enabled = RowUtils.toggleCheckBox(view);
  }
}
