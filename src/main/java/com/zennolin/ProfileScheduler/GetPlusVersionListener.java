package com.zennolin.ProfileScheduler;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * "Get now" button of the Plus dialog: opens the Plus version's store page. Only a Context is
 * held, so the page is started in a new task.
 */
class GetPlusVersionListener implements DialogInterface.OnClickListener
{
    final Context context;

    GetPlusVersionListener(Context c)
    {
        context = c;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(BuyClickListener.PLUS_URL));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
