package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

class RenameProfileClickListener implements DialogInterface.OnClickListener {
    final ProfileListFragment host;
    final EditText nameField;
    final String originalName;

    RenameProfileClickListener(ProfileListFragment profileListFragment, EditText editText, String s) {
        host = profileListFragment;
        nameField = editText;
        originalName = s;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String profileName = nameField.getText().toString();
        // Only an exactly empty string is refused; a name of spaces passes.
        if (profileName.equals("")){
            Toast.makeText(host.getActivity(), R.string.name_empty_dialog_msg,
                    Toast.LENGTH_SHORT).show();
        }
        else if (host.database.containsValue("profiles", "name", profileName)) {
            Toast.makeText(host.getActivity(),
                    host.getString(R.string.profile_name) + " " + profileName + " "
                            + host.getString(R.string.name_exist_dialog_msg),
                    Toast.LENGTH_SHORT).show();
        }
        else{
            // The database row is renamed first; access$900 then gets the new name and the list
            // reloads.
            host.database.renameProfile(originalName, profileName);
            ProfileListFragment.access$900(host, profileName);
            host.loadProfiles(true);
        }
    }
}
