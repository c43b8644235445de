/*
 * Short-lived service that starts TimerService only when TimerRunning is true in
 * CarrrMateyTimerPrefs and no TimerService is already listed as running, then stops itself within
 * the same onCreate. TimerAlarm starts it after setting a timer, and TimerService starts it from
 * its own onDestroy.
 */
package android.lionebra.carrr_matey;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.List;

public class TimerServiceStarter extends Service{

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	 @Override
     public void onCreate() {
         super.onCreate();
         if (shouldStartService(this)) {
             if (!serviceIsAlreadyRunning()) {
                 Intent cmService = new Intent(this, TimerService.class);
                 cmService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 startService(cmService);
             }
         }
         
         // Runs whether or not anything was started, so this service never stays alive past
         // onCreate.
         stopSelf();
     }

	 public boolean shouldStartService(Context context) {
         SharedPreferences prefSettings = context.getSharedPreferences("CarrrMateyTimerPrefs", Context.MODE_PRIVATE);
         return prefSettings.getBoolean("TimerRunning", false);
     }

     public boolean serviceIsAlreadyRunning() {
         ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
         // Only the first 50 running services are checked; the class names are compared ignoring
         // case, and the loop stops at the first match.
         List<ActivityManager.RunningServiceInfo> runningServices= manager.getRunningServices(50);
         boolean found = false;
         int index = 0;
         
         while((index < runningServices.size()) && (!found)) {
             ActivityManager.RunningServiceInfo serviceInfo = runningServices.get(index);
             if (serviceInfo.service.getClassName().equalsIgnoreCase(TimerService.class.getName())) {
                 found = true;
             }
             index++;
         }   
         return found;
     }

}
