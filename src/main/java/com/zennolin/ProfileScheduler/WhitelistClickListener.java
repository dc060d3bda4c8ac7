/*
 * Handles a dashboard click by returning the R.id.nav_whitelist "fragment" choice to the caller
 * and closing the dashboard, but only when the device has telephony.
 */
package com.zennolin.ProfileScheduler;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

class WhitelistClickListener implements View.OnClickListener {
    final DashboardActivity activity;

    WhitelistClickListener(final DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Without telephony, a short no_telephony toast is shown and the dashboard stays open with
        // no result set.
        if(ProfileUtils.hasTelephony(activity.getApplicationContext())) {
            Intent i = new Intent(activity.getApplicationContext(), MainActivity.class);
            i.putExtra("fragment",  R.id.nav_whitelist);
            activity.setResult(Activity.RESULT_OK, i);
            activity.onBackPressed();
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.no_telephony, Toast.LENGTH_SHORT).show();
        }
    }
}
