package com.zennolin.ProfileScheduler;

import android.view.MotionEvent;
import android.view.View;

/**
 * Class: OutsideTouchListener
 * Description: Dismiss the popup when a touch happens outside of it.
 */

class OutsideTouchListener implements View.OnTouchListener
{
    final BasePopup owner;

    OutsideTouchListener(BasePopup popup)
    {
        owner = popup;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev)
    {
        // Only ACTION_OUTSIDE is consumed; every other event returns false and reaches the popup
        // normally.
        if(ev.getAction()==MotionEvent.ACTION_OUTSIDE)
        {
            owner.popupWindow.dismiss();
            return true;
        }
        return false;
    }
}
