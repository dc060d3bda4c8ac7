/*
 * Negative button of the no-profiles dialog; its empty handler leaves everything unchanged while
 * the dialog closes.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class NoOpClickListener3 implements DialogInterface.OnClickListener {
    final ScenarioFragment fragment;

    NoOpClickListener3(ScenarioFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialog, int id) {
    }
}
