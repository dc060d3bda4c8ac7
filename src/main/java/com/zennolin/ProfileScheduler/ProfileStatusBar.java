/*
 * Builds a status-bar notification for the active profile and its time, which opens
 * ProfileScheduler when tapped; the constructor only builds it, notifyManager shows it, and cancel
 * removes it.
 */
package com.zennolin.ProfileScheduler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class ProfileStatusBar
{
    /**
     * notifyManager and cancel both use this id, so showing it again replaces the current
     * notification rather than adding another.
     */
    private static final int PROFILE_ID = 1;

    public Context mContext;
    public NotificationManager mNotificationManager;
    public Notification mNotification;

    public ProfileStatusBar(Context context, String activeProfile, String profileTime, int icon)
    {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();

        {
            // The ticker text joins the profile name and the activated string with one space.
            mNotification = new Notification(icon, activeProfile + " " + context.getString(R.string.action_activated), when);

            // These following lines set up an Intent that will start if the user selects the notification
            CharSequence contentTitle = context.getString(R.string.app_name);
            CharSequence contentText = activeProfile + " " + profileTime;
            Intent notificationIntent = new Intent(context, ProfileScheduler.class);

            // Activities started from a context that is not an Activity need a new task.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            mNotification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);

            // Ongoing notifications are not removed by clearing all, so only cancel takes it away.
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        }
    }

    public void notifyManager()
    {
        mNotificationManager.notify(PROFILE_ID, mNotification);
    }

    public void cancel() {
        mNotificationManager.cancel(PROFILE_ID);
    }
}
