/*
 * Wraps a context to create, post and cancel notifications through one NotificationManagerCompat
 * made on first use. Construction makes sure the status channel exists, so builders for that
 * channel can be posted right away. buildNotification returns a base builder with icon, fixed
 * color and title. The post and cancel methods pass ids through to the manager.
 */
package com.welviro.SlnkSafe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.core.app.NotificationCompat;

import androidx.core.app.NotificationManagerCompat;
import style.NotificationStyler;

import com.cisco.emergency.R;

/**
 * General helper class, to help manage notifications.
 */
public class NotificationHelper extends ContextWrapper
{
    private NotificationManagerCompat notifications;

    public NotificationHelper(Context base)
    {
        super(base);

        // Create the notification channel
        if (getNotifications().getNotificationChannel("slnk_sip_status_channel") == null)
        {
            // The channel is created only when no channel with this id is registered yet, so
            // building the helper again leaves an existing channel untouched.
            NotificationChannel channel = new NotificationChannel("slnk_sip_status_channel",
                                              getString(R.string.app_name),
            NotificationManager.IMPORTANCE_DEFAULT);

            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableLights(true);
            getNotifications().createNotificationChannel(channel);
        }
    }

    /**
     * Created on first use from the base context, then reused by every later call on this helper.
     */
    private NotificationManagerCompat getNotifications()
    {
        if (notifications == null)
            notifications = NotificationManagerCompat.from(getBaseContext());

        return notifications;
    }

    /**
     * Get a predefined template for a notification
     */
    public NotificationCompat.Builder buildNotification(String title, String channelId, int iconResource)
    {
        // The channel id is passed through as given. Only-alert-once keeps a repeat post under the
        // same id, while it is still shown, from alerting again.
        NotificationCompat.Builder result = new NotificationCompat.Builder(this, channelId)
                                                .setLocalOnly(false)
                                                .setOnlyAlertOnce(true)
                                                .setSmallIcon(iconResource /*icon*/)
                                                .setColor(getColor(R.color.welviro_blue))
                                                .setContentTitle(title /*title*/);

        NotificationStyler.apply(result);
        return result;
    }

    /**
     * Cancel the Notification
     * @param id The id of the notification
     */
    public void cancelNotification(int id)
    {
        getNotifications().cancel(id);
    }

    /**
     * Post the Notification
     * @param id The id of the notification
     * @param builder The notification
     */
    public void postNotification(int id, NotificationCompat.Builder builder)
    {
        // A null builder is ignored, so nothing is posted and no error is raised.
        if (builder != null)
            getNotifications().notify(id, builder.build());
    }
}
