/*
 * Deletes a scenario by id, along with its rules and schedulers matched by name. It then
 * recomputes profiles, refreshes the list, and switches to the empty view once no scenario rows
 * remain.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class RuleEnableClickListener implements DialogInterface.OnClickListener {

  ScenarioFragment fragment;
  int ruleId;
  String ruleName;
  
  RuleEnableClickListener(ScenarioFragment frg, int rid, String nme)
  {
    fragment = frg;
    ruleId = rid;
    ruleName = nme;
  }
  public void onClick(DialogInterface dialog, int whichButton) {
    
    // All three deletions finish before the profile update, so the update runs against the reduced
    // tables.
    fragment.database.deleteScenario(ruleId);
    fragment.database.deleteRuleByLabel(ruleName);
    fragment.database.deleteSchedulerByLabel(ruleName);
    
    RuleProfileUpdater ruleUpdater = new RuleProfileUpdater(fragment.getActivity());
    // The manual trigger flag is cleared before updateFromRules, so the update runs as a
    // non-manual one.
    ruleUpdater.setManualTrigger(false);
    ruleUpdater.updateFromRules("com.zennolin.action.RULE_STATUS_CHANGED", true, true);
    
    fragment.refreshList();
    
    // show the list while scenarios remain, otherwise the empty view
    if (fragment.database.countRows("scenario") > 0)
      fragment.switcher.setDisplayedChild(0);
    else
      fragment.switcher.setDisplayedChild(1);
  }

}
