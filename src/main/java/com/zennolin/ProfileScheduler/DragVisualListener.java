/*
 * Gives drag feedback for a reorderable list. While a row is grabbed, it is hidden, given the
 * highlight background and has its grab handle hidden. Releasing the row restores its visibility,
 * its saved background and the handle.
 */
package com.zennolin.ProfileScheduler;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

class DragVisualListener implements TouchListView.DragVisualCallback {

    int highlightColor;
    int savedBackground;

    final RearrangeActivity activity;

    DragVisualListener(RearrangeActivity _activity) {
        activity = _activity;
        highlightColor = 0x44888888;
    }

    @Override
    public void onListScrolled(int currentFirstVisibleItem, int visibleItemCount, ListView list) {
        // do nothing
    }

    @Override
    public void onGrabStart(View row) {

        row.setVisibility(View.INVISIBLE);

        // Stored so that onGrabEnd can put it back; each grab start overwrites the previous value.
        savedBackground = row.getDrawingCacheBackgroundColor();

        row.setBackgroundColor(highlightColor);

        // The handle view is optional, so a row layout without imgGrabber is left as it is.
        ImageView iv = row.findViewById(R.id.imgGrabber);
        if (iv != null)
            iv.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onGrabEnd(View row) {
        row.setVisibility(View.VISIBLE);
        row.setBackgroundColor(savedBackground);
        ImageView iv = row.findViewById(R.id.imgGrabber);
        if (iv != null) {
            iv.setVisibility(View.VISIBLE);
        }
    }

}
