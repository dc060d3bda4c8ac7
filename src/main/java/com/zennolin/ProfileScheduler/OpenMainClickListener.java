package com.zennolin.ProfileScheduler;

import android.content.Intent;
import android.view.View;

/**
 * Class: OpenMainClickListener
 * Description: Open the MainActivity and finish this host dialog activity when clicked
 */

class OpenMainClickListener implements View.OnClickListener {

    final ProfileDialogActivity activity;

    OpenMainClickListener(ProfileDialogActivity a)
    {
        activity = a;
    }

    @Override
    public void onClick(View v)
    {
        // Starts MainActivity, then finishes this dialog activity so it does not stay underneath.
        Intent i = new Intent(activity.getApplicationContext(), MainActivity.class);
        activity.startActivity(i);
        activity.finish();
    }
}
