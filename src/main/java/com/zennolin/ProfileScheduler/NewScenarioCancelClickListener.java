/*
 * Dialog button handler that cancels rather than dismisses, so any cancel listener attached to the
 * dialog also fires.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class NewScenarioCancelClickListener implements DialogInterface.OnClickListener {
  
  ScenarioSettingsActivity activity;
  NewScenarioCancelClickListener(ScenarioSettingsActivity act)
  {
    activity = act;
  }
  public void onClick(DialogInterface dialog, int whichButton)
  {
    dialog.cancel();
  }
}
