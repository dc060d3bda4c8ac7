/*
 * Builds one ongoing status-bar notification announcing a profile change, and lets the caller post
 * or remove it. The constructor does all the building: the profileId argument is used as the
 * small-icon drawable resource, the text is the name followed by the action, and tapping opens
 * MainActivity on top of its parent stack. show and cancel use the fixed id 1, so a newer
 * notification replaces the one already showing, and cancel removes whichever is posted.
 */
package com.zennolin.ProfileScheduler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class ProfileNotification
{
    public Context context;
    public NotificationManager nManager;
    public Notification notification;

    public ProfileNotification(Context context, String profileName, String action, int profileId)
    {
        this.context = context;
        // setOngoing keeps the notification from being swiped away, so only cancel() removes it.
        android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(this.context).setSmallIcon(profileId).setContentTitle(this.context.getString(R.string.app_name)).setContentText(profileName + " " + action).setTicker(profileName + " " + this.context.getString(R.string.action_activated)).setOngoing(true);
        Intent intent = new Intent(this.context, MainActivity.class);
        android.support.v4.app.TaskStackBuilder stackBuilder = android.support.v4.app.TaskStackBuilder.create(this.context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, refreshing its extras
        // instead of creating another.
        builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        this.nManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.notification = builder.build();
    }

    public void show() {
        this.nManager.notify(1, this.notification);
    }

    public void cancel() {
        this.nManager.cancel(1);
    }
}
