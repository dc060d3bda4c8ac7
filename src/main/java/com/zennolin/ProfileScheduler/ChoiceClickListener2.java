/*
 * List dialog handler that closes the dialog and hands the chosen string to the fragment's rename
 * dialog.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class ChoiceClickListener2 implements DialogInterface.OnClickListener {

  ScenarioFragment fragment;
  String[] choices;
  
  ChoiceClickListener2(ScenarioFragment frg, String[] cho)
  {
    fragment = frg;
    choices = cho;
  }
  
  /**
   * whichButton indexes choices directly, so the array must follow the dialog's item order.
   */
  public void onClick(DialogInterface dialog, int whichButton) {
    dialog.dismiss();
    fragment.showRenameDialog(choices[whichButton]);
    
  }
}
