package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class HelpDialogClickListener implements DialogInterface.OnClickListener {

    final HelpActivity activity;

    HelpDialogClickListener(HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // pageIndex is static and shared. It wraps to 0 after the last entry of optionTitles.
        HelpActivity.pageIndex += 1;
        if (HelpActivity.pageIndex >= FeatureFlags.optionTitles.length) {
            HelpActivity.pageIndex = 0;
        }
        // Dismisses the current dialog before showPage opens the next one.
        dialog.dismiss();
        activity.showPage();
    }
}
