/*
 * Posts a local notification whose tap and confirm action open a URL in a browser, and removes it
 * when its decline action's broadcast comes back to this same receiver. generateNotification posts
 * under the caller's id and stores that id in the decline intent. onReceive reads the id back to
 * cancel exactly that notification.
 */
package com.prirovia.localnotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class NotificationGenerator extends BroadcastReceiver {

    /**
     * Extra key that carries the notification id from the decline intent to onReceive.
     */
    static final String EXTRA_NOTIFICATION_ID = "com.prirovia.localnotifications.NOTIFICATION_ID";

    public static void generateNotification(Context context, int id, String title, String text, String url, String confirm, String decline) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        // The id is the request code, so pending intents built for different ids stay distinct.
        // With flags 0, a matching one that already exists is reused.
        PendingIntent openIntent = PendingIntent.getActivity(context, id, browserIntent, 0);

        Intent declineIntent = new Intent(context, NotificationGenerator.class);
        declineIntent.putExtra(EXTRA_NOTIFICATION_ID, id);
        // The explicit target is this class, so a tap on decline arrives in onReceive.
        PendingIntent removeIntent = PendingIntent.getBroadcast(context, id, declineIntent, 0);

        Notification notification = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(openIntent)
                .setAutoCancel(true)
                .addAction(0, confirm, openIntent)
                .addAction(0, decline, removeIntent).build();

        // Posting again with the same id replaces the notification already shown.
        getNotificationManager(context).notify(id, notification);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields 0, so any notification posted with id 0 would be cancelled.
        getNotificationManager(context).cancel(intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0));
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
