/*
 * Positive button of the no-profiles dialog. It opens MainActivity from the fragment's host
 * activity so a profile can be created before a rule is added.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.content.Intent;

class GoToMainClickListener implements DialogInterface.OnClickListener {
    final ScenarioFragment fragment;

    GoToMainClickListener(ScenarioFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialog, int id) {
        Intent intent = new Intent(fragment.getActivity(), MainActivity.class);
        fragment.startActivity(intent);
    }
}
