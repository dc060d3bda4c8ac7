/*
 * Validates a scenario name typed into a dialog. When the name is non-empty and not yet a
 * scenario_label in the scenario table, it renames the current rules and schedulers, recomputes
 * profiles and shows the new label.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

class NewScenarioNameClickListener implements DialogInterface.OnClickListener {
  ScenarioSettingsActivity activity;
  EditText nameInput;
  NewScenarioNameClickListener(ScenarioSettingsActivity act, EditText ni)
  {
    activity = act;
    nameInput = ni;
  }
  public void onClick(DialogInterface dialog, int whichButton)
  {
    String newName = nameInput.getText().toString();
    
      // An empty or taken name only shows a toast, and nothing in the database or on screen
      // changes.
      if (newName.equals("")) {
        Toast.makeText(activity, R.string.rule_empty_dialog_msg, Toast.LENGTH_SHORT).show();
        }
      else if (activity.db.hasRowByColumn("scenario", "scenario_label", newName)) {
        Toast.makeText(activity, newName
        + " " + activity.getString(R.string.name_exist_dialog_msg), Toast.LENGTH_SHORT).show();
      } else
      {
        
          // activity.label is assigned only after both renames and the profile update have run.
          activity.renameRules(newName);
          activity.renameSchedulers(newName);
          
          RuleProfileUpdater ruleUpdater = new RuleProfileUpdater(activity);
          // Profiles are recomputed from the renamed rules, passing the rule-status-changed
          // action.
          ruleUpdater.updateFromRules("com.zennolin.action.RULE_STATUS_CHANGED", true, false);
          RowUtils.setSummary(activity.labelView, newName);
          activity.label = newName;
      }
  }
}
