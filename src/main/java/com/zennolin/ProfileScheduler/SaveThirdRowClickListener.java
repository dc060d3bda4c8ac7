/*
 * Save handler for the third condition row. It reads that row's rule type and id, clears ok_save
 * to 0 in schedulers for type 0 and in rules otherwise, and then redraws the conditions.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;
import android.widget.TextView;

class SaveThirdRowClickListener implements View.OnClickListener {

  ScenarioSettingsActivity activity;
  SaveThirdRowClickListener(ScenarioSettingsActivity act)
  {
    activity = act;
  }
  public void onClick(View view)
  {
      // Index 2 assumes conditionRowViews holds at least three rows.
      TextView vRuletype = (TextView) activity.conditionRowViews[2].findViewById(R.id.text_ruletype_id);  // need ruletype
      // parseInt throws NumberFormatException when the text is not a plain integer.
      int curRuleType = Integer.parseInt(vRuletype.getText().toString());
      
      TextView vId = (TextView) activity.conditionRowViews[2].findViewById(R.id.text_id);
      int curId = Integer.parseInt(vId.getText().toString());
      
      // save 
      if (curRuleType == 0) // scheduler
        activity.db.updateIntById("schedulers",curId,"ok_save",0);
      else
        activity.db.updateIntById("rules",curId,"ok_save",0);
      
      // The redraw comes after the write so the row shows the new ok_save value.
      activity.refreshConditionList();
    }
}
