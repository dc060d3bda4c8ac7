/*
 * Applies the chosen rule type through applyRuleType, then dismisses the dialog.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class ItemSelectListener implements DialogInterface.OnClickListener
{
	final RuleSettingsActivity activity;
	final String[] items;

	ItemSelectListener(RuleSettingsActivity activity, String[] items)
	{
		this.activity = activity;
		this.items = items;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// Rows are offset by one: row 0 uses items[1] and type 1, so items needs an entry past the
		// last row index.
		activity.applyRuleType(items[which + 1], which + 1);
		dialog.dismiss();
	}
}
