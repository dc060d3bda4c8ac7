/*
 * Dialog button handler that cancels the dialog, so any cancel listener runs as well as closing
 * it.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class ScenarioSelectCancelClickListener implements DialogInterface.OnClickListener {
  ScenarioSettingsActivity activity;
  ScenarioSelectCancelClickListener(ScenarioSettingsActivity act)
  {
    activity = act;
  }
  public void onClick(DialogInterface dialog, int whichButton)
  {
    dialog.cancel();
  }
}
