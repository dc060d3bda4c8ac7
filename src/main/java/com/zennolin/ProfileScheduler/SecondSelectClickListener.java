/*
 * Single-choice handler that stores the picked next profile on the activity and updates its row
 * summary right away, leaving the dialog open.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class SecondSelectClickListener implements DialogInterface.OnClickListener {
  
  ScenarioSettingsActivity activity;
  String[] items;
  SecondSelectClickListener(ScenarioSettingsActivity act, String[] itms)
  {
    activity = act;
    items = itms;
  }
  public void onClick(DialogInterface dialog, int item)
  {
      // The index reads items directly, so the array must follow the dialog's item order.
      activity.nextProfile = items[item];  
      RowUtils.setSummary(activity.nextProfileView, activity.nextProfile
      );
  }
}
