package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Buy button of the shortcut screen's Plus-only dialog: opens the Plus version's store page.
 */
class BuyClickListener2 implements DialogInterface.OnClickListener
{
    final ShortcutActivity activity;

    BuyClickListener2(ShortcutActivity a)
    {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BuyClickListener.PLUS_URL)));
    }
}
