/*
 * Dialog button handler that only dismisses its dialog, so no cancel callback is fired.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class CellIdDismissListener2 implements DialogInterface.OnClickListener {
	final CellIdRecorderActivity activity;

	CellIdDismissListener2(CellIdRecorderActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
	}
}
