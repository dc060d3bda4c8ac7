/*
 * Dismisses the dialog and then finishes the shortcut activity, so closing the dialog also ends
 * that screen.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class ShortcutDismissListener implements DialogInterface.OnClickListener {
	final ShortcutActivity activity;

	ShortcutDismissListener(ShortcutActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
		activity.finish();
	}
}
