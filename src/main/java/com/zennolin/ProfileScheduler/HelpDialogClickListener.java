package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class HelpDialogClickListener implements DialogInterface.OnClickListener {

    final HelpActivity activity;

    HelpDialogClickListener(HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // currentTip is static and shared. It wraps to 0 after the last entry of optionTitles.
        HelpActivity.currentTip += 1;
        if (HelpActivity.currentTip >= FeatureFlags.optionTitles.length) {
            HelpActivity.currentTip = 0;
        }
        // Dismisses the current dialog before showQuickTips opens the next one.
        dialog.dismiss();
        activity.showQuickTips();
    }
}
