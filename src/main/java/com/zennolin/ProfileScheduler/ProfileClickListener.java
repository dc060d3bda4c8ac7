/*
 * Handles a dashboard click by setting RESULT_OK with an intent that names MainActivity and
 * carries R.id.nav_profile as "fragment". It then closes the dashboard through onBackPressed, so
 * setResult has to come first.
 */
package com.zennolin.ProfileScheduler;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class ProfileClickListener implements View.OnClickListener {
    final DashboardActivity activity;

    ProfileClickListener(final DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent(activity.getApplicationContext(), MainActivity.class);
        i.putExtra("fragment", R.id.nav_profile);
        activity.setResult(Activity.RESULT_OK, i);
        activity.onBackPressed();
    }
}
