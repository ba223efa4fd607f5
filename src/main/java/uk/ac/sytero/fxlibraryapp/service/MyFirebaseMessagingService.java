package uk.ac.sytero.fxlibraryapp.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * This class is used to 'receive' messages from Firebase.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "JLOG";                  //Used to 'tag' log statements

    private NotificationUtils notificationUtils;

    public String errormessage            = "FUBAR";    //error message will be set if error fetching record

    Map dataPayload = null;
    public String dataPayloadStr = "";
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so notifications show until the user unchecks the setting.
        boolean showNotifications     = prefs.getBoolean("notifications_new_message", true);
        if (!showNotifications) { return;}   // if in Preferences 'Display notifications' is unchecked don't display here

        if (remoteMessage == null)
            return;

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                Log.e(TAG, "Message data payload: " + remoteMessage.getData());
            }
            // The notification body is passed as the message and the title as the title.
            handleNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle());
        }
    }
    private void handleNotification(String message, String title) {
        // While the app is visible, nothing is posted.
        if (!MyLifecycleHandler.isApplicationVisible()) {     //only show a notification when the app is not visible
            //notification icon is loaded as a resource in NotificationUtils
            String timestamp =  new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss", Locale.getDefault()).format(new Date()); //clock time of notification
            Intent resultIntent = new Intent(this, NotificationUtils.class);
            showNotificationMessage(getApplicationContext(), title, message, timestamp, resultIntent);
        }
    }

    private void showNotificationMessage(Context context, String title, String message, String timeStamp, Intent intent) {

        notificationUtils = new NotificationUtils();

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Both calls post with the same NOTIFY_ID, so the success notification replaces the start
        // one.
        notificationUtils.notificationStartLoad(getApplicationContext());
        notificationUtils.notificationSuccesLoad(getApplicationContext(), title, message);
    }

    /**
     * Showing notification with 'large' image
     */
    private void showNotificationMessageWithBigImage(Context context, String title, String message, String timeStamp, Intent intent, String imageUrl) {

        notificationUtils = new NotificationUtils();

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        notificationUtils.notificationStartLoad(this);
    }

}
