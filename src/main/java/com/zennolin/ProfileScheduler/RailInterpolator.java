package com.zennolin.ProfileScheduler;

import android.view.animation.Interpolator;

/**
 * Easing for the popup's sliding rail: it runs slightly past the end and settles back.
 */
class RailInterpolator implements Interpolator {
    final QuickActionPopup popup;

    RailInterpolator(QuickActionPopup popup) {
        this.popup = popup;
    }

    @Override
    public float getInterpolation(float t) {
        // Overshoot curve: 0 at t = 0, peaks a little above 1, and ends at exactly 1.
        final float tension = 1.2f;
        t -= 1.0f;
        return t * t * ((tension + 1) * t + tension) + 1.0f;
    }
}
