/*
 * Dialog button handler that cancels its dialog, which also fires that dialog's cancel listener if
 * one is set.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class CellIdCancelListener2 implements DialogInterface.OnClickListener {
	final CellIdRecorderActivity activity;

	CellIdCancelListener2(CellIdRecorderActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialogInterface, int i) {
		dialogInterface.cancel();
	}
}
