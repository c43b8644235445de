package android.lionebra.carrr_matey;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Sets or cancels the single timer alarm and writes the preferences that the service, notification
 * and screens read.
 */
public class TimerAlarm {
	private Context passedContext;
	
	public TimerAlarm(Context ctx){
		passedContext = ctx;
	}
	
	public TimerAlarm(Context ctx, int timerHours, int timerMinutes){									// Setting timer
		this(ctx, timerHours, timerMinutes, null);
	}
	
	/**
	 * The address may be null, and then the toast leaves out the docking line.
	 */
	public TimerAlarm(Context ctx, int timerHours, int timerMinutes, String address){									// Setting timer
		passedContext = ctx;
		int timerTotal = 0;
		boolean advancedWarningOff = false;
		
		// Timers of 0 hours and under 6 minutes ring at the end time. Longer ones ring 90 seconds
		// early as a warning.
		if((timerHours == 0) && (timerMinutes < 6)){   				// getting around advanced warning for short timers
			timerTotal = timerMinutes * 60 + timerHours * 60 * 60;
			advancedWarningOff = true;
		}else{
			// Example: 0 h 10 min gives 600 - 90 = 510 seconds until the alarm fires.
			timerTotal = timerMinutes * 60 + timerHours * 60 * 60 - 90;
		}
		
		Intent intent = new Intent(ctx, Timer.class);
		// Request code 0 and the same Intent as cancel(), so cancel() matches this alarm and a new
		// set replaces the old one.
		PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, intent, 0);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, timerTotal);
		long timerPlusCurrentMillisec;
		
		if(advancedWarningOff){
			timerPlusCurrentMillisec = calendar.getTimeInMillis();
		}else{
			// Adds the 90 seconds back, so the stored time is the real expiry, not the alarm time.
			timerPlusCurrentMillisec = calendar.getTimeInMillis() + 90000L;  // real end time, after the 90 sec advanced warning
		}
		
		// The preferences are written before the service starts, because the service reads
		// TimerRunning and the end time when it is created.
		saveTimerForStatus(timerPlusCurrentMillisec);
		savePrefs(advancedWarningOff, timerPlusCurrentMillisec);
		setTimerRunningBool(true);			// saving that the timer is set so the services know they should be running
		
		// Get the AlarmManager service
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// Wall-clock time, waking the device if it is asleep.
		am.set(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(), sender);
		
		if(address == null){
			Toast.makeText(ctx, "Timer has been set for:\n" + timerHours + " hours " + timerMinutes +" minutes." , Toast.LENGTH_LONG).show();
		}else{
			try{
				Toast.makeText(ctx, "You've docked at:\n" + address + '\n' + '\n' + '\n' +"Timer has been set for:\n" + timerHours + " hours " + timerMinutes +" minutes." , Toast.LENGTH_LONG).show();
			}catch (Exception e){
			
			}
		}
		
		Intent j = new Intent(ctx, TimerServiceStarter.class);
		ctx.startService(j);
	}
	
	public void cancel(Context ctx){
		try{
			Intent intent = new Intent(ctx, Timer.class);
			PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, intent, 0);
	
			// Get the AlarmManager service
			AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			am.cancel(sender);
		}catch(Exception e){}
		
		// An end time of 0 makes every countdown negative, which the readers show as 0:00.
		saveTimerForStatus(0);
		savePrefs(false, 0);
		setTimerRunningBool(false);
		
		try{
			NotificationManager myNM = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			myNM.cancelAll();
		}catch(Exception e){}
	}
	
	private void saveTimerForStatus(long totTime){
		SharedPreferences timerPrefs = passedContext.getSharedPreferences("CarrrMateyTimerPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = timerPrefs.edit();
		ed.putLong("totalTimerKeeper", totTime);
		ed.commit();
	}
	
	private void savePrefs(boolean advancedWarning, long totTime){
		// This is a different file from CarrrMateyTimerPrefs. TimerNotifier reads
		// advancedWarningOff from here, and gps writes its own copy back when it stops.
		gps.advancedWarningOff = advancedWarning;
		SharedPreferences timerPrefs = passedContext.getSharedPreferences("CarrrMateyPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = timerPrefs.edit();
		ed.putBoolean("advancedWarningOff", advancedWarning);
		
		ed.putLong("totalTimerKeeper", totTime);
		ed.commit();
	}
	
	private void setTimerRunningBool(boolean running){
		SharedPreferences timerPrefs = passedContext.getSharedPreferences("CarrrMateyTimerPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = timerPrefs.edit();
		ed.putBoolean("TimerRunning", running);
		ed.commit();
	}
}
