/*
 * Negative button of the rename dialog in ScenarioFragment; it only cancels the dialog and changes
 * no data.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class CancelClickListener2 implements DialogInterface.OnClickListener {
    final ScenarioFragment fragment;

    CancelClickListener2(ScenarioFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
