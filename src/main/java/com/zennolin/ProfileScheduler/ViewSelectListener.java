package com.zennolin.ProfileScheduler;

import android.view.View;

class ViewSelectListener implements View.OnClickListener
{
	final RuleSettingsActivity activity;

	/**
	 * Holds the activity so clicks can write back into its fields.
	 */
	ViewSelectListener(RuleSettingsActivity activity)
	{
		this.activity = activity;
	}

	public void onClick(View v)
	{
		// Copies the clicked view's checked state into mNotLogic on every click.
		activity.mNotLogic = RowUtils.isChecked(v);
	}
}
