/*
 * View click handler that starts the system ringtone picker with extras the settings activity
 * fills in, passing 1 both to putRingtoneExtras and as the request code, which its result handling
 * receives.
 */
package com.zennolin.ProfileScheduler;

import android.content.Intent;
import android.view.View;

class RingtonePickerListener implements View.OnClickListener
{
    final ProfileSettingsActivity activity;

    RingtonePickerListener(ProfileSettingsActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v) {
        Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
        activity.putRingtoneExtras(intent, 1);
        activity.startActivityForResult(intent, 1);
    }
}
