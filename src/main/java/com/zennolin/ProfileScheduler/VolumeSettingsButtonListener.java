/*
 * View click handler that opens VolumeSettingsActivity with setting_type 0, the settings
 * activity's ringer mode and six stream volumes as extras, and waits for a result under request
 * code 6. The intent matches the one VolumeSettingsLauncher builds key for key, so a change to the
 * extras here needs the same change there.
 */
package com.zennolin.ProfileScheduler;

import android.content.Intent;
import android.view.View;

class VolumeSettingsButtonListener implements View.OnClickListener
{
    final ProfileSettingsActivity activity;

    VolumeSettingsButtonListener(ProfileSettingsActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v) {
        Intent i2 = new Intent(activity, VolumeSettingsActivity.class);
        i2.putExtra("RINGER_MODE", activity.ringVibrate);
        i2.putExtra("setting_type", 0);
        i2.putExtra("RINGTONE", activity.ringVolume);
        i2.putExtra("NOTIFICATION", activity.notifVolume);
        i2.putExtra("ALARM", activity.alarmVolume);
        i2.putExtra("MEDIA", activity.mediaVolume);
        i2.putExtra("SYSTEM", activity.systemVolume);
        i2.putExtra("VOICE", activity.voiceVolume);
        // Request code 6 is the value the settings activity receives with the edited volumes when
        // VolumeSettingsActivity returns.
        activity.startActivityForResult(i2, 6);
    }
}
