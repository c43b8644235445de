package android.lionebra.carrr_matey;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Registered by TimerService for the once-a-minute TIME_TICK broadcast. Each tick rebuilds the
 * countdown notification from the stored end time.
 */
public class StatusBarNotification extends BroadcastReceiver {
	private Context savedContext;
	
	// Passing in context from service (to set and update notification)
	public StatusBarNotification(Context ctx){
		// Kept because onReceive ignores its own context argument, and every later call uses this
		// one.
		savedContext = ctx;
        updateNotification();
	}

	public void updateNotification(){							// updated every minute
		SharedPreferences notPrefs = savedContext.getSharedPreferences("CarrrMateyTimerPrefs", Context.MODE_PRIVATE);
		long endTime = notPrefs.getLong("totalTimerKeeper", 0);
		// totalTimerKeeper holds an absolute end time in milliseconds, or 0 after a cancel, which
		// makes this difference negative.
		long timeDiff = endTime - System.currentTimeMillis();
		// Integer division truncates, so 59 seconds left becomes 0 minutes and tears everything
		// down below.
		timeDiff = timeDiff/60000;								// getting difference between time now and time alarm is suppose to go off -- in minutes
		// Example: 125 minutes left gives 5 minutes and 2 hours. A negative difference gives
		// negative parts, which the check below turns into 0:00.
		int myMinDiff = (int) (timeDiff % 60);
		int myHourDiff = (int) ((timeDiff - myMinDiff) / 60);
		
		int myMin = 0;
		int myHour = 0;
		
		if((myHourDiff >= 0) && (myMinDiff >= 0)){				// making sure the difference is always positive (can't be negative because tells how much time remaining
			myMin = myMinDiff;
			myHour = myHourDiff;
		}
		
		// 0:00 means expired or cleared, so the running flag, receiver, service and notification
		// are all cleared together.
		if((myMin == 0) && (myHour == 0)){
			setTimerRunningBool(false);							// aka, not running, don't start service and/or worry about notifications
			unregisterNotificationBR();
		}else{
			int icon = R.drawable.status_clock;					// Icon for status bar
			String minuteString;
			String hourString;
			
			if(myMin < 10){										// zero-padding to two digits (01 for 1 minute)
				minuteString = "0" + String.valueOf(myMin);
			}else{
				minuteString = String.valueOf(myMin);
			}
			if(myHour < 10){
				hourString = "0" + String.valueOf(myHour);
			}else{
				hourString = String.valueOf(myHour);
			}
	
			long when = System.currentTimeMillis();
	        NotificationManager myNotMan = (NotificationManager) savedContext.getSystemService(Context.NOTIFICATION_SERVICE);
	        Notification myNot = new Notification(icon, null, when);
	        
	        CharSequence contentTitle = "Carrr Matey Timer";
	        CharSequence contentText = "Time remaining: " + hourString + ":" + minuteString;
	        Intent notificationIntent = new Intent(savedContext, TimerRemaining.class);
	        PendingIntent contentIntent = PendingIntent.getActivity(savedContext, 0, notificationIntent, 0);
	        
	        myNot.setLatestEventInfo(savedContext, contentTitle, contentText, contentIntent);
	        myNot.flags |= Notification.FLAG_ONGOING_EVENT;		// ongoing -- so user can't delete notification without deleting timer
	        
	        // Id 1 every time, so each tick replaces the previous notification instead of adding
	        // another.
	        myNotMan.notify(1, myNot);							// using "1" for updating purposes in this case (only one notification)
		}
	}
	
	public void unregisterNotificationBR(){						//  Unregistering broadcaster receiver that updated the notification
		try{
			// Throws when the receiver is not registered yet (built at 0:00); the service is
			// stopped and the notifications cancelled all the same.
			try{
				savedContext.unregisterReceiver(this);
			}catch(Exception e){}
		
			Intent cmService = new Intent(savedContext, TimerService.class);
			savedContext.stopService(cmService);
			
			NotificationManager myNM = (NotificationManager) savedContext.getSystemService(Context.NOTIFICATION_SERVICE);
			myNM.cancelAll();
			
		}catch(Exception e){}
	}
	
	/**
	 * TimerService and TimerServiceStarter read this flag to decide whether to keep running.
	 */
	private void setTimerRunningBool(boolean running){
		SharedPreferences cmPrefs = savedContext.getSharedPreferences("CarrrMateyTimerPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = cmPrefs.edit();
		ed.putBoolean("TimerRunning", running);
		ed.commit();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		updateNotification();
	}

}
