/*
 * Forwards a row move to the activity's unwrapped adapter when it is a RearrangeAdapter and then
 * redraws the visible rows; otherwise the move is ignored.
 */
package com.zennolin.ProfileScheduler;

import android.widget.ListAdapter;

class RowMoveListener implements TouchListView.RowMoveCallback {

    final RearrangeActivity activity;

    RowMoveListener(RearrangeActivity _activity) {
        activity = _activity;
    }

    @Override
    public void onRowMoved(int origPos, int newPos) {
        ListAdapter list = activity.getUnwrappedAdapter();
        if (list instanceof RearrangeAdapter) {
            ((RearrangeAdapter)list).onRowMoved(origPos, newPos);
            activity.getListView().invalidateViews();
        }
    }

}
