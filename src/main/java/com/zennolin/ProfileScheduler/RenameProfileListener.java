/*
 * Dialog confirm handler that renames the profile being edited once it passes three checks in
 * order: the name is not empty, no row in the profiles table already has it, and the profile being
 * edited is not the built-in normal one. A failed check shows a toast and leaves every name
 * unchanged. On success, the whitelist entries and scenarios are renamed, rules are re-evaluated,
 * and then the summary and activity.profileName take the new name.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

class RenameProfileListener implements DialogInterface.OnClickListener
{
    final ProfileSettingsActivity activity;
    final EditText nameField;

    RenameProfileListener(ProfileSettingsActivity activity, EditText nameField)
    {
        this.activity = activity;
        this.nameField = nameField;
    }

    public void onClick(DialogInterface dialog, int which) {
        String newName = nameField.getText().toString();
        if (newName.equals("")) {
            Toast.makeText(activity, R.string.name_empty_dialog_msg, Toast.LENGTH_SHORT).show();
        } else if (activity.database.hasRowByColumn("profiles", "name", newName)) {
            Toast.makeText(activity, newName + " " + activity.getString(R.string.name_exist_dialog_msg), Toast.LENGTH_SHORT).show();
        } else if (activity.profileName.equals(activity.getString(R.string.normal))) {
            Toast.makeText(activity, activity.getString(R.string.cannot_change_profile_msg), Toast.LENGTH_SHORT).show();
        } else {
            // activity.profileName still holds the old name during these calls and is replaced
            // only at the end.
            activity.renameWhitelistEntries(newName);
            activity.renameScenarios(newName);
            // Rules are re-run with the RULE_STATUS_CHANGED action only after the dependent
            // records carry the new name.
            new RuleProfileUpdater(activity).updateFromRules("com.zennolin.action.RULE_STATUS_CHANGED", true, false);
            RowUtils.setSummary(activity.profileNamePref, newName);
            activity.profileName = newName;
        }
    }
}
