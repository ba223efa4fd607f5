package uk.ac.sytero.fxlibraryapp.service;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The app's Application: registers itself once as the app starts to count the activities on
 * screen, so that push notices are posted only while none is.
 */
public class MyLifecycleHandler extends Application implements Application.ActivityLifecycleCallbacks {

	private static int resumed;
	private static int paused;

	@Override
	public void onCreate() {
		super.onCreate();
		resumed = 0;
		paused = 0;
		registerActivityLifecycleCallbacks(this);
	}

	public static boolean isApplicationVisible() {
		return resumed > paused;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		++resumed;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		++paused;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
