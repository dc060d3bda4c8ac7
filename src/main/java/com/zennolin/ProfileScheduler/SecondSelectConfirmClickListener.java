/*
 * Confirm button handler that writes the activity's current next profile into its row summary
 * again, then dismisses the dialog.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class SecondSelectConfirmClickListener implements DialogInterface.OnClickListener {
  
  ScenarioSettingsActivity activity;
  SecondSelectConfirmClickListener(ScenarioSettingsActivity act)
  {
    activity = act;
  }
  public void onClick(DialogInterface dialog, int whichButton)
  {
    RowUtils.setSummary(activity.nextProfileView, activity.nextProfile);
    dialog.dismiss();
  };
}
