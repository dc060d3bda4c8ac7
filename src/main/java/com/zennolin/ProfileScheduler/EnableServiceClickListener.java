/*
 * Dialog button handler that starts PSService from the fragment's activity. It sets
 * enableBgServicePref to true so the preference matches the running service, then closes the
 * dialog.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

class EnableServiceClickListener implements DialogInterface.OnClickListener {

  ScenarioFragment fragment;
  SharedPreferences preferences;
  
  EnableServiceClickListener(ScenarioFragment frg, SharedPreferences pref)
  {
    fragment = frg;
    preferences = pref;
  }
  public void onClick(DialogInterface dialog, int whichButton) {
    fragment.getActivity().startService(new Intent(fragment.getActivity(), PSService.class));
    // apply writes the preference asynchronously, so the dialog closes without waiting for the
    // disk.
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("enableBgServicePref", true);
    editor.apply();
    dialog.dismiss();
  }
}
