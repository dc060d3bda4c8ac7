/*
 * Dialog button handler that marks the scenario with this id as disabled in the database. It then
 * rebuilds the fragment's list before closing the dialog.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class RuleDisableClickListener implements DialogInterface.OnClickListener {

  ScenarioFragment fragment;
  int ruleId;
  RuleDisableClickListener(ScenarioFragment frg, int rid)
  {
    fragment = frg;
    ruleId = rid;
  }
  public void onClick(DialogInterface dialog, int whichButton) {
    
    fragment.database.updateScenarioStatus(ruleId,false);
    
    fragment.refreshList();
    
    dialog.dismiss();
    
  }
}
