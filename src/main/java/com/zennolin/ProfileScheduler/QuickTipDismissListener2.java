/*
 * Button handler for MainActivity's Quick tip dialog, matching QuickTipDismissListener: a ticked
 * box writes false to quickTipPref in the default shared preferences.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

class QuickTipDismissListener2 implements DialogInterface.OnClickListener {

    final MainActivity activity;
    final CheckBox showCheckbox;

    QuickTipDismissListener2(MainActivity activity, CheckBox showCheckbox) {
        this.activity = activity;
        this.showCheckbox = showCheckbox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // If the check box is checked, don't show Quick tip automatically next time
        if (showCheckbox.isChecked()) {
            SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            // Nothing is written for an unticked box, so an earlier false is never set back to
            // true here.
            editor.putBoolean("quickTipPref", false);
            editor.apply();
        }
        // Dismissed whether or not the box was ticked, so an unticked box changes no setting.
        dialog.dismiss();
    }
}
