/*
 * A dialog button handler that rebuilds the profile data: it wipes the database and then inserts
 * the default profiles.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class DialogResetListener implements DialogInterface.OnClickListener {

    final ProfilePreferences.ProfileFragment fragment;
    
    DialogResetListener(ProfilePreferences.ProfileFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A new helper is made for each click from the fragment's activity, so the fragment must
        // be attached when the button is pressed.
        RuleProfileUpdater dbHelper = new RuleProfileUpdater(fragment.getActivity());

        //reset database
        dbHelper.resetDatabase();
        
        //add defaults
        dbHelper.createDefaultProfiles();
    }

}
