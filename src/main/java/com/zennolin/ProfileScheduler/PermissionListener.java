/*
 * Depending on the flag given at construction, either opens the system app-details settings screen
 * for this package or requests calendar read permission at runtime.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class PermissionListener implements DialogInterface.OnClickListener
{
	final RuleSettingsActivity activity;
	final boolean openSettings;

	PermissionListener(RuleSettingsActivity activity, boolean openSettings)
	{
		this.activity = activity;
		this.openSettings = openSettings;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		if (openSettings)
		{
			Intent intent = new Intent();
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			// A package: URI makes the settings screen open on this app.
			Uri uri = Uri.parse("package:" + activity.getPackageName());
			intent.setData(uri);
			activity.startActivity(intent);
		}
		else
		{
			// The result arrives in the activity's permission-result callback with request code
			// 56.
			activity.requestPermissions(new String[]{"android.permission.READ_CALENDAR"}, 56);
		}
	}
}
