/*
 * Confirm button handler that writes the activity's current profile into the profile row summary
 * again, then dismisses the dialog.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class ScenarioSelectConfirmClickListener implements DialogInterface.OnClickListener {

  ScenarioSettingsActivity activity;
  ScenarioSelectConfirmClickListener(ScenarioSettingsActivity act)
  {
    activity=act;
  }
  public void onClick(DialogInterface dialog, int whichButton)
  {
    RowUtils.setSummary(activity.profileView, activity.profile);
    dialog.dismiss();
  }
}
