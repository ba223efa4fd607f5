/*
 * Builds and posts app notifications from string and drawable resources: each of the three public
 * methods picks a title, body, ticker text and two icons and passes them to notification(), which
 * posts them under the one id NOTIFY_ID. A later call therefore replaces whatever notification
 * this helper posted before.
 */
package uk.ac.sytero.fxlibraryapp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;

import uk.ac.sytero.fxlibraryapp.MainActivity;
import uk.ac.sytero.fxlibraryapp.R;

/**
 *Helper for displaying notification to user
 */
public class NotificationUtils {

    /**
     * One fixed id for every notification posted here, so at most one of them is in the shade at a
     * time.
     */
    private static final int NOTIFY_ID = 101;

    public static void notificationFailLoad(Context context) {
        notification(context,
                context.getString(R.string.notification_fail_upload_title),
                context.getString(R.string.notification_fail_upload_body),
                context.getString(R.string.notification_fail_upload_textTicker),
                R.drawable.library_icon,
                R.drawable.library_icon);
    }

    public static void notificationStartLoad(Context context) {
        notification(context,
                context.getString(R.string.notification_start_upload_title),
                context.getString(R.string.notification_start_upload_body),
                context.getString(R.string.notification_start_upload_textTicker),
                R.drawable.library_icon,
                android.R.drawable.stat_sys_upload);
    }

    /**
     * The formatteditem and count arguments become the title and body text; only the ticker text
     * comes from resources.
     */
    public static void notificationSuccesLoad(Context context, String formatteditem, String count) {
        notification(context, formatteditem,
                count,
                context.getString(R.string.notification_end_upload_body),
                R.drawable.library_head_logo_small,
                R.drawable.library_head_logo_small);
    }

    private static void notification(Context context, String title, String body, String textTicker, int largeIcon, int smallIcon) {

        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent and
        // makes a new one that opens MainActivity when the notification is tapped.
        PendingIntent pI = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);

        Resources res = context.getResources();
        //the next lines are in the deprecated model
        Notification.Builder builder = new Notification.Builder(context);

        // setAutoCancel removes the notification once it is tapped; largeIcon is decoded to a
        // Bitmap while smallIcon is passed as a resource id.
        builder.setContentIntent(pI).setSmallIcon(smallIcon).setLargeIcon(BitmapFactory.decodeResource(res, largeIcon)).setTicker(textTicker).setAutoCancel(true).setContentTitle(title).setContentText(body);

        Notification notification;
        // build() needs API 16 (Jelly Bean); older devices use getNotification() instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFY_ID, notification);
    }

}
