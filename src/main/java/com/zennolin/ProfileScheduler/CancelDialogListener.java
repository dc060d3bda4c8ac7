/*
 * Button handler that cancels its dialog, which unlike a plain dismiss also fires any cancel
 * listener set on it; the fragment reference is not read.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
  final LocationListFragment fragment;

  CancelDialogListener(LocationListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.cancel();
  }
}
