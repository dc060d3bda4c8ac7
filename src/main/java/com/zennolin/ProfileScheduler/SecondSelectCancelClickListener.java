/*
 * Dialog button handler that cancels the dialog rather than dismissing it, so cancel listeners
 * fire.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class SecondSelectCancelClickListener implements DialogInterface.OnClickListener {
  
  ScenarioSettingsActivity activity;
  SecondSelectCancelClickListener(ScenarioSettingsActivity act)
  {
    activity = act;
  }
  public void onClick(DialogInterface dialog, int whichButton)
  {
    dialog.cancel();
    }
}
