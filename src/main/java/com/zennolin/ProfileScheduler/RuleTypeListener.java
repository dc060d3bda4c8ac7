/*
 * Routes a three-row dialog pick: row 0 shows the location list, row 1 opens the map, and any
 * other row calls openCellIdPicker.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class RuleTypeListener implements DialogInterface.OnClickListener
{
	final RuleSettingsActivity activity;

	RuleTypeListener(RuleSettingsActivity activity)
	{
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		if (which == 0)
		{
			activity.showLocationListDialog();
		}
		else if (which == 1)
		{
			activity.openLocationMap();
		}
		else
		{
			activity.openCellIdPicker();
		}
	}
}
