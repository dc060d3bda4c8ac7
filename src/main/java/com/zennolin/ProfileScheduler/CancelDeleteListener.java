/*
 * The fragment is kept but never read; only the dialog passed to onClick is touched.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

/**
 * Closes the delete dialog; nothing is deleted.
 */
class CancelDeleteListener implements DialogInterface.OnClickListener {
  final LocationListFragment fragment;

  CancelDeleteListener(LocationListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Unlike dismiss, cancel also runs any cancel listener set on the dialog.
    dialog.cancel();
  }
}
