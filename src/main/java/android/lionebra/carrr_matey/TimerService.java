/*
 * Background service that keeps the status-bar countdown current: on create it builds a
 * StatusBarNotification, posts the notification and registers it for TIME_TICK so it refreshes
 * each minute. If it is destroyed while TimerRunning is still true, it asks TimerServiceStarter to
 * start it again.
 */
package android.lionebra.carrr_matey;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

public class TimerService extends Service{

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {						// starts service by use of timerServiceStarter
        super.onCreate();

        // The StatusBarNotification constructor already posts the notification once, so the next
        // call posts it a second time.
        StatusBarNotification notificationBR = new StatusBarNotification(TimerService.this);
        notificationBR.updateNotification();
        registerReceiver(notificationBR, new IntentFilter("android.intent.action.TIME_TICK"));
    }
	
	@Override
	public void onDestroy() {											
		super.onDestroy();

        // TimerAlarm.cancel and StatusBarNotification at 0:00 both set TimerRunning to false
        // before the service goes away, so those stops do not trigger a restart.
        if (serviceNotStoppedByUser(this)) {
            Intent starterIntent = new Intent(this, TimerServiceStarter.class); 
            starterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(starterIntent);
        }
    }
	
	public boolean serviceNotStoppedByUser(Context context) {
        SharedPreferences prefSettings = context.getSharedPreferences("CarrrMateyTimerPrefs", Context.MODE_PRIVATE);
        return prefSettings.getBoolean("TimerRunning", false);				// this value will stay true as long as the timer hasn't been cleared or run out
    }

}
