/*
 * Posts a due-item notification when started with an intent whose INTENT_NOTIFY extra is true,
 * reading the item title from INTENT_TITLE and a numeric id from INTENT_ID, then stops itself.
 * Bound clients get this same instance through ServiceBinder.
 */
package uk.ac.sytero.fxlibraryapp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import uk.ac.sytero.fxlibraryapp.MainActivity;
import uk.ac.sytero.fxlibraryapp.R;

/**
 * Service that shows a notification telling the user a library item is due
 */
public class NotifyService  extends Service {
	private NotificationManager mNM;
	private final IBinder mBinder = new ServiceBinder();

	public class ServiceBinder extends Binder {
		NotifyService getService() {
			return NotifyService.this;
		}
	}
	
	@Override
	public void onCreate() {
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent.getBooleanExtra(INTENT_NOTIFY, false))
			showNotification(intent.getStringExtra(INTENT_TITLE), intent.getStringExtra(INTENT_ID));
		// START_NOT_STICKY: the system does not recreate the service after killing it unless new
		// start requests are pending.
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

    public static final String INTENT_NOTIFY = "uk.ac.sytero.FXLibraryApp.INTENT_NOTIFY";
    public static final String INTENT_TITLE = "INTENT_TITLE";
    public static final String INTENT_ID = "INTENT_ID";

	// shows the due notification; tapping it opens MainActivity
	private void showNotification(String itemTitle, String uid) {
		// The id must be a decimal integer string or Integer.valueOf throws NumberFormatException;
		// it is both the PendingIntent request code and the notification id, so each distinct id
		// gives its own notification and a repeated id replaces the earlier one.
		int id = Integer.valueOf(uid);
		CharSequence text = "The following title is now due: " + itemTitle;
		long when = System.currentTimeMillis();
		PendingIntent contentIntent
			= PendingIntent.getActivity(this, id, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.library_icon2)
				.setTicker(text).setWhen(when).setContentTitle("Library item due!").setContentText(text)
				.setContentIntent(contentIntent).build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		
		mNM.notify(id, notification);

		// The service stops as soon as the notification is posted.
		stopSelf();
	}
}
