/*
 * Advances MainActivity's tip index and shows that tip.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class QuickTipNextListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    QuickTipNextListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Wraps to the first tip after the last entry of optionTitles.
        activity.tipIndex += 1;
        // Example: with three titles, index 2 becomes 3 and resets to 0.
        if (activity.tipIndex >= FeatureFlags.optionTitles.length) {
            activity.tipIndex = 0;
        }
        // The old dialog closes before showQuickTip opens the next one.
        dialog.dismiss();
        activity.showQuickTip();
    }
}
