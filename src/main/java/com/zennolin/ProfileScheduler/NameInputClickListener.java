/*
 * Checks the name typed in a new-profile dialog and opens the profile settings for it only when it
 * is non-empty and no profile row has that name; otherwise a short toast explains the refusal.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

class NameInputClickListener implements DialogInterface.OnClickListener {
    final ProfileListFragment host;
    final EditText nameField;

    NameInputClickListener(ProfileListFragment profileListFragment, EditText editText) {
        host = profileListFragment;
        nameField = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String profileName = nameField.getText().toString();
        // Only the exact empty string is rejected; the text is not trimmed, so a name made of
        // spaces passes this check.
        if (profileName.equals("")){
            Toast.makeText(host.getActivity(), R.string.name_empty_dialog_msg,
                    Toast.LENGTH_SHORT).show();
        }
        else if (host.database.hasRowByColumn("profiles", "name", profileName)) {
            // The message joins the profile-name label, the typed name and the already-exists text
            // with single spaces.
            Toast.makeText(host.getActivity(),
                    host.getString(R.string.profile_name) + " " + profileName + " "
                            + host.getString(R.string.name_exist_dialog_msg),
                    Toast.LENGTH_SHORT).show();
        }
        else {
            // No profile row is written here; the accepted name goes to openProfileSettings
            // together with the flag true.
            host.openProfileSettings(profileName, true);
        }
    }
}
