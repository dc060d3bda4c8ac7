/*
 * Checks a name typed in a dialog and, when it is non-empty and no profile has it, copies the
 * profile named originalName under that name, copies whitelist data for the new name and reloads
 * the list. Empty or taken names only produce a toast and change nothing.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

class RenameProfileClickListener implements DialogInterface.OnClickListener {
    final ProfileListFragment host;
    final EditText nameField;
    /**
     * Name of the profile the new one is copied from, fixed when the listener is built.
     */
    final String originalName;

    RenameProfileClickListener(ProfileListFragment profileListFragment, EditText editText, String s) {
        host = profileListFragment;
        nameField = editText;
        originalName = s;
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
            // A taken name is refused before any database write, so duplicateProfile is reached
            // only with a name that no profile row has.
            Toast.makeText(host.getActivity(),
                    host.getString(R.string.profile_name) + " " + profileName + " "
                            + host.getString(R.string.name_exist_dialog_msg),
                    Toast.LENGTH_SHORT).show();
        }
        else{
            // The profile row is copied first; copyWhitelist then gets the new name and the list
            // reloads.
            host.database.duplicateProfile(originalName, profileName);
            host.copyWhitelist(profileName);
            host.loadProfiles(true);
        }
    }
}
