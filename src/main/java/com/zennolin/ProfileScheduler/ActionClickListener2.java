/*
 * Click handler for one popup row: it reports its fixed position to the owning popup's listener,
 * when one is set, and then always dismisses the popup.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;

class ActionClickListener2 implements View.OnClickListener {

    final QuickActionPopup owner;
    final int position;

    ActionClickListener2(QuickActionPopup _owner, int _position) {
        owner = _owner;
        position = _position;

    }

    @Override
    public void onClick(View v) {
        if (owner.listener != null) {
            owner.listener.onActionSelected(position);
        }

        owner.dismiss();
    }

}
