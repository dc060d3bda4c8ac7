/*
 * Negative button of the delete dialog; its empty handler changes nothing, and the dialog closes
 * on the button press.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final ScenarioFragment fragment;

    DismissClickListener(ScenarioFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialog, int id) {
    }
}
