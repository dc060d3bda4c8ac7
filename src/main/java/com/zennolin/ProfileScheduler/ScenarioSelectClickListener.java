/*
 * Single-choice handler that stores the picked profile on the activity. It shows the profile as
 * the row summary right away and leaves the dialog open.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class ScenarioSelectClickListener implements DialogInterface.OnClickListener {

  ScenarioSettingsActivity activity;
  String[] items;
  ScenarioSelectClickListener(ScenarioSettingsActivity act, String[] itms)
  {
    activity =act;
    items = itms;
  }
  public void onClick(DialogInterface dialog, int item)
  {
      // items must follow the dialog's item order, because the index is used directly.
      activity.profile = items[item];
      RowUtils.setSummary(activity.profileView, activity.profile);
  }
}
