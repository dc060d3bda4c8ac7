package com.zennolin.ProfileScheduler;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Buy button of the whitelist limit dialog: opens the Plus version's store page.
 */
class BuyListener implements DialogInterface.OnClickListener
{
    final WhitelistFragment fragment;

    BuyListener(WhitelistFragment f)
    {
        fragment = f;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BuyClickListener.PLUS_URL)));
    }
}
