/*
 * Binds profile list values to image views for a SimpleAdapter, handling three cases and returning
 * false for all others so the adapter binds those itself. A Bitmap on an ImageView is shown as-is,
 * an IntPair on an ImageButton supplies an image resource and background color, and an Integer on
 * an ImageView is an image resource tinted with the fragment's accent color.
 */
package com.zennolin.ProfileScheduler;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

final class ProfileViewBinder implements SimpleAdapter.ViewBinder {
    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        boolean handled = false;
        if (!((view instanceof ImageView) & (data instanceof Bitmap))) {
            int i;
            ImageButton imageButton;

            // ImageButton is an ImageView, so an ImageButton given a Bitmap or an Integer is
            // handled by those ImageView branches instead.
            if ((view instanceof ImageButton) & (data instanceof IntPair)) {
                imageButton = (ImageButton) view;
                IntPair intPair = (IntPair) data;
                imageButton.setImageResource(intPair.first);
                imageButton.setBackgroundColor(intPair.second);
                // The icon is tinted white over the pair's background color, and the button is
                // made non-focusable and non-clickable so it does not take focus or clicks from
                // its list row.
                imageButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                imageButton.setFocusableInTouchMode(false);
                imageButton.setFocusable(false);
                imageButton.setClickable(false);
                handled = true;
            } else {
                if ((view instanceof ImageView) & (data instanceof Integer)) {
                    i = ((Integer) data).intValue();
                    ImageView imageView = (ImageView) view;
                    imageView.setImageResource(i);
                    imageView.setColorFilter(ProfileListFragment.accentColor, PorterDuff.Mode.SRC_IN);
                    handled = true;
                }
            }
        } else {
            ((ImageView) view).setImageBitmap((Bitmap) data);
            handled = true;
        }
        // Returning false makes SimpleAdapter apply its default binding to the value.
        return handled;
    }
}
