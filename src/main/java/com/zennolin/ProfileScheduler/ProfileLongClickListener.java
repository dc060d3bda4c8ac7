/*
 * Opens the contextual action bar for a long-pressed profile row and stores that row's name in the
 * fragment's selectedProfile, so the menu actions know which profile to use.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

class ProfileLongClickListener implements AdapterView.OnItemLongClickListener {

    final ProfileListFragment fragment;
    ProfileLongClickListener(ProfileListFragment fragment){

        this.fragment=fragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
                                   long id) {
        boolean consumed=true;
        // While an action mode is already open, the press is not consumed and nothing changes.
        if (fragment.actionMode != null) {
            consumed=false;
        } else {

            // get profile name
            Map<String, String> curMap = (Map<String, String>)parent.getItemAtPosition(pos);
            fragment.selectedProfile = curMap.get("profileName");
            // Stored so a later row tap can finish it and onDestroyActionMode can clear it.
            fragment.actionMode = fragment.getActivity().startActionMode(fragment.new ProfileActionCallback());


            // Change the background color to denote
            // activation
            view.setSelected(true);
            System.out.println("on long click");
        }
        return consumed;

    }
}
