/*
 * Closes an error dialog by dismissing it; LocationListFragment uses it as the only button of the
 * message shown when a location cannot be deleted.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class DismissErrorListener implements DialogInterface.OnClickListener {
  final LocationListFragment fragment;

  DismissErrorListener(LocationListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
