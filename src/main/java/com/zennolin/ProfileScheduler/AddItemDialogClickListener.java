/*
 * Handles a pick in the add-item dialog of the scenario settings screen. Index 0 opens the
 * scheduler editor, and any positive index opens the rule editor for that rule type. A failed
 * limit or conflict check shows a toast instead. Both editors start for a result with request code
 * 0, an empty identifier, isNew true and the current scenario label.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

class AddItemDialogClickListener implements DialogInterface.OnClickListener {
  
  ScenarioSettingsActivity activity;
  AddItemDialogClickListener(ScenarioSettingsActivity act)
  {
    activity = act;
  }
  public void onClick(DialogInterface dialog, int item)
  {
      // Positive indexes go straight into the rule_type extra, so the dialog's item order must
      // match the rule type numbers.
      if (item > 0)
      {
        // Launch activity to insert a new item
        if (item == 5 
            && activity.countConditions(ScenarioSettingsActivity.MODE_SCHEDULERS, activity.label) > 0)
        {
          Toast.makeText(activity, activity.getString(R.string.scheduler_calendar_msg), Toast.LENGTH_LONG).show();
        }
        else if (activity.hasRuleOfType(item,activity.label))
        {
          Toast.makeText(activity, activity.getString(R.string.same_rule_type_msg), Toast.LENGTH_LONG).show();
        }
        else 
        {
            Intent i = new Intent(activity, RuleSettingsActivity.class);
            i.putExtra("identifier", "");
            i.putExtra("rule_type",item);
            i.putExtra("isNew",true);
            i.putExtra("name",activity.label);
            activity.startActivityForResult(i, 0);
        }
      }
      else
      {
        // A label may hold at most one scheduler.
        if (activity.countConditions(ScenarioSettingsActivity.MODE_SCHEDULERS, activity.label) >= 1)
        {
          Toast.makeText(activity, activity.getString(R.string.scheduler_limit_msg), Toast.LENGTH_LONG).show();
        }
        else if (activity.hasRuleOfType(5,activity.label))
        {
            Toast.makeText(activity, activity.getString(R.string.scheduler_calendar_msg), Toast.LENGTH_LONG).show();
        }
        else
        {
          Intent s = new Intent(activity, SchedulerSettingsActivity.class);
          s.putExtra("identifier", "");
          s.putExtra("isNew",true);
          s.putExtra("name", activity.label);
          activity.startActivityForResult(s, 0);
        }
      }
      
      // The dialog is dismissed on every path, including refused ones that only show a toast.
      dialog.dismiss();
      
  }
}
