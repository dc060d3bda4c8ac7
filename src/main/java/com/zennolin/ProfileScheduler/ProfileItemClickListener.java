package com.zennolin.ProfileScheduler;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

/**
 * Class: ProfileItemClickListener
 * Description: Store the selected profile as manual trigger and activate it depending on the launch mode
 */

class ProfileItemClickListener implements AdapterView.OnItemClickListener
{
    final ProfileDialogActivity activity;

    ProfileItemClickListener(ProfileDialogActivity a)
    {
        activity = a;
    }

    @Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id)
	{
        // Each adapter item must be a Map whose "profile" key holds the profile id; any other item
        // type throws ClassCastException.
        @SuppressWarnings("unchecked")
		String profileId = (String) ((Map<String, String>) av
                .getItemAtPosition(position)).get("profile");

		// push the manual trigger on
        SharedPreferences settings = activity.getSharedPreferences("ACTIVE_PROFILE", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("manual_profile", profileId);
        editor.putBoolean("manual_trigger", true);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();

		// activate the selected profile depending on how the dialog was launched
        if (activity.selectType == 0) {
            activity.applyProfile(profileId, 0,
					false);
        } else if (activity.selectType == 2)
		{
            activity.applyProfile(profileId, 0,
					true);
		}
		else
		{
            activity.showTimerDialog(profileId);
        }
	}
}
