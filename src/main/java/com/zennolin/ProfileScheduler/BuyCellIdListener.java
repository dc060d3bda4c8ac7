package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Buy button of the cell id limit dialog: opens the Plus version's store page.
 */
class BuyCellIdListener implements DialogInterface.OnClickListener
{
    final SelectCellIdActivity activity;

    BuyCellIdListener(SelectCellIdActivity a)
    {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BuyClickListener.PLUS_URL)));
    }
}
