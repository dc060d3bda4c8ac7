/*
 * Three constructors reduce a location-list fragment, a profile dialog activity or a scenario
 * fragment to one Context, which onClick uses to start a view intent for PLUS_URL.
 */
package com.zennolin.ProfileScheduler;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Buy button of the free-version limit dialogs: opens the Plus version's store page.
 */
class BuyClickListener implements DialogInterface.OnClickListener
{
    static final String PLUS_URL = "https://market.android.com/details?id=com.zennolin.ProfileSchedulerPlus&feature=search_result";

    final Context context;

    /**
     * The fragment's activity is taken here, when the listener is built, not when the button is
     * pressed.
     */
    BuyClickListener(LocationListFragment fragment)
    {
        context = fragment.getActivity();
    }

    BuyClickListener(ProfileDialogActivity activity)
    {
        context = activity;
    }

    BuyClickListener(ScenarioFragment fragment)
    {
        context = fragment.getActivity();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLUS_URL)));
    }
}
