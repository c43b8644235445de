/*
 * Receives the alarm broadcast that TimerAlarm schedules with AlarmManager and opens the
 * TimerNotifier alarm screen.
 */
package android.lionebra.carrr_matey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Timer extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        // Alarm went off: show the alarm screen
        Intent i = new Intent(context, TimerNotifier.class);
        // Starting an activity from a receiver's context requires the new-task flag.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
