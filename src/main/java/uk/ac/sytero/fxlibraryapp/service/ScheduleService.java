/*
 * Bound service that lets in-process clients obtain the service instance through ServiceBinder and
 * ask it to set alarms.
 */
package uk.ac.sytero.fxlibraryapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Calendar;

import uk.ac.sytero.fxlibraryapp.service.task.AlarmTask;

public class ScheduleService extends Service {
    
	public class ServiceBinder extends Binder {
		ScheduleService getService() {
            return ScheduleService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// START_STICKY asks the system to recreate the service if its process is killed.
    	return START_STICKY;
    }

	@Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

	// This is the object that receives interactions from clients.  
	private final IBinder mBinder = new ServiceBinder();
    
	public void setAlarm(Calendar c, String title, String barcode){
    	// run is called directly, so the AlarmTask executes on the caller's thread.
    	new AlarmTask(this, c, title, barcode).run();
    }

}
