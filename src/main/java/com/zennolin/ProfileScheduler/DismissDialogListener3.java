/*
 * Stateless dialog button handler that dismisses the dialog; ProfileUtils.showPlusDialog uses it
 * for the negative button.
 */
package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;

final class DismissDialogListener3 implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
