/*
 * View click handler that sends every click to the about fragment's donate dialog, whichever view
 * was clicked.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class ClickDelegateListener implements View.OnClickListener
{
    final AboutFragment target;

    ClickDelegateListener(AboutFragment target)
    {
        this.target = target;
    }

    public void onClick(View v) {
        target.showDonateDialog();
    }
}
