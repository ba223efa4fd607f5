package uk.ac.sytero.fxlibraryapp.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Calendar;

/**
 * Holds one binding from a context to ScheduleService and forwards alarm requests to it.
 */
public class ScheduleClient {

	private Context mContext;
    // Used to call the service
    private ScheduleService mBoundService;
    
	// Used to check if we are bound to the service
    private boolean mIsBound;

    public ScheduleClient(Context c){
    	mContext = c;
    }

	// Bind this client's context to ScheduleService
    public void doBindService() {
        mContext.bindService(new Intent(mContext, ScheduleService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Marked bound as soon as binding is requested, before the connection callback arrives.
        mIsBound = true;
    }

    /**
     * Works only after onServiceConnected has run. Binding is asynchronous, so mBoundService is
     * null until then and again after a disconnect.
     */
    public void setAlarmForNotification(Calendar c, String title, String id){
    	mBoundService.setAlarm(c, title, id);
    }

	public void doUnbindService() {
        // Guards against a second unbind, or an unbind with no earlier bind.
        if (mIsBound) {
	        // Detach our existing connection.
	        mContext.unbindService(mConnection);
	        mIsBound = false;
        }
    }
    
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			mBoundService = ((ScheduleService.ServiceBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
        	// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			mBoundService = null;
        }
    };
    
}
