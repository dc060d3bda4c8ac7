/*
 * View click handler that starts VolumeSettingsActivity for a result under request code 6, passing
 * setting_type 0 with the settings activity's ringer mode and its ringtone, notification, alarm,
 * media, system and voice volumes. It builds the same intent as VolumeSettingsButtonListener, so
 * the extras keys of both must match what VolumeSettingsActivity reads.
 */
package com.zennolin.ProfileScheduler;

import android.content.Intent;
import android.view.View;

class VolumeSettingsLauncher implements View.OnClickListener
{
    final ProfileSettingsActivity activity;

    VolumeSettingsLauncher(ProfileSettingsActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v) {
        Intent i = new Intent(activity, VolumeSettingsActivity.class);
        i.putExtra("RINGER_MODE", activity.ringVibrate);
        i.putExtra("setting_type", 0);
        i.putExtra("RINGTONE", activity.ringVolume);
        i.putExtra("NOTIFICATION", activity.notifVolume);
        i.putExtra("ALARM", activity.alarmVolume);
        i.putExtra("MEDIA", activity.mediaVolume);
        i.putExtra("SYSTEM", activity.systemVolume);
        i.putExtra("VOICE", activity.voiceVolume);
        activity.startActivityForResult(i, 6);
    }
}
