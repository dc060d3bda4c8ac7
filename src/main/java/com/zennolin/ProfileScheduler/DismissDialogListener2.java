/*
 * Handles a dialog button by dismissing the dialog; it keeps a reference to the
 * ProfileListFragment but does nothing else with it.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class DismissDialogListener2 implements DialogInterface.OnClickListener {

    final ProfileListFragment fragment;
    DismissDialogListener2(ProfileListFragment fragment){

        this.fragment=fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // dismiss dialog
        dialog.dismiss();

    }
}
