/*
 * Reports whether the device has a connected active network, through one shared instance that
 * getInstance returns whatever context it is given.
 */
package uk.ac.sytero.fxlibraryapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the screens whether the device has a network connection.
 */
public class AppStatus {

	private static final AppStatus instance = new AppStatus();

	public static AppStatus getInstance(Context context) {
		return instance;
	}

	public boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A device with no active network gives null, which reads here as offline.
		return info != null && info.isConnected();
	}
}
