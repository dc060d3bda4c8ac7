/*
 * Dismisses the dialog, stores the picked location name in mCondition1 behind a "location_store:"
 * prefix, then refreshes the condition text.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class LocationStoreListener implements DialogInterface.OnClickListener
{
	final RuleSettingsActivity activity;
	final String[] locations;

	LocationStoreListener(RuleSettingsActivity activity, String[] locations)
	{
		this.activity = activity;
		this.locations = locations;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		// E.g. row 1 of {"Home","Work"} stores "location_store:Work".
		activity.mCondition1 = "location_store:" + locations[which];
		activity.updateConditionText(activity.mRuleType);
	}
}
