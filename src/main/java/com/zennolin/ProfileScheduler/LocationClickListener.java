/*
 * Handles a dashboard click by setting RESULT_OK with a "fragment" extra of R.id.nav_location,
 * then closing the dashboard through onBackPressed.
 */
package com.zennolin.ProfileScheduler;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class LocationClickListener implements View.OnClickListener {
    final DashboardActivity activity;

    LocationClickListener(final DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent();
        i.putExtra("fragment", R.id.nav_location);
        activity.setResult(Activity.RESULT_OK, i);
        activity.onBackPressed();
    }
}
