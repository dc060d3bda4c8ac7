/*
 * Checks a name typed into a dialog before opening the scenario editor for it with the given rule
 * type and true. It shows a toast when the name is empty or already used as a scenario label.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

class RuleNameConfirmClickListener implements DialogInterface.OnClickListener
{
  ScenarioFragment fragment;
  EditText nameInput;
  String ruleType;
  
  RuleNameConfirmClickListener(ScenarioFragment frg, EditText edt, String rt)
  {
    fragment = frg;
    nameInput = edt;
    ruleType = rt;
  }
  
  public void onClick(DialogInterface dialog, int whichButton)
  {
    
    String inputName = nameInput.getText().toString();
      // The comparison is exact, so a name of only spaces is not treated as empty.
      if (inputName.equals("")) {
        Toast.makeText(fragment.getActivity(), R.string.rule_empty_dialog_msg, Toast.LENGTH_SHORT).show();
        }
      else if (fragment.database.hasScenarioLabel(inputName)) {
        // The message joins the rule name text, the typed name and the exists text, with single
        // spaces between them.
        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.rule_name)
        + " " + inputName + " " + fragment.getString(R.string.name_exist_dialog_msg), Toast.LENGTH_SHORT).show();
      } else
      {
        fragment.openScenarioEditor(inputName,ruleType,true);
      }
  }
}
