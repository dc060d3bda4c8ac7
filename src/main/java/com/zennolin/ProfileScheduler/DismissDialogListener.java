/*
 * Button handler that closes its dialog with dismiss, so no cancel listener fires; the stored
 * fragment is not read on click.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
  final LocationListFragment fragment;

  DismissDialogListener(LocationListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
