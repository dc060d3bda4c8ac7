/*
 * Dialog button handler that only dismisses the dialog, whichever button was pressed.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class DismissClickListener2 implements DialogInterface.OnClickListener {

  ScenarioFragment fragment;
  
  DismissClickListener2(ScenarioFragment frg)
  {
    fragment = frg;
  }
  public void onClick(DialogInterface dialog, int whichButton) {
    dialog.dismiss();
  }
}
