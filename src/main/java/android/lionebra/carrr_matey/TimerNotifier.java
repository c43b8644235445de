/*
 * Alarm screen opened by Timer when the scheduled broadcast fires. It starts a looping sound and a
 * repeating vibration, then picks one of two dialogs from the advancedWarningOff flag that
 * TimerAlarm stored in CarrrMateyPrefs. Both dialog exits lead to cancel, which tears down the
 * sound and vibration, clears the stored timer through TimerAlarm and closes the screen.
 */
package android.lionebra.carrr_matey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;

import com.flurry.android.FlurryAgent;

/**
 * Alarm screen started by Timer. Sound and vibration loop until OK is pressed or the dialog is
 * backed out of.
 */
public class TimerNotifier extends Activity {
	private MediaPlayer mMediaPlayer;
	private Vibrator vibe;
	private long[] vibratePattern = new long[2];
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// TimerAlarm stores true only for timers of 0 hours and under 6 minutes, which fire at the
		// real end time; otherwise the alarm fired 90 seconds early, hence the will-expire dialog.
		SharedPreferences timerPrefs = getSharedPreferences("CarrrMateyPrefs", MODE_PRIVATE);						// checking shared prefs to see if advanced warning is off, to pick which dialog to show
		boolean advancedWarningOff = timerPrefs.getBoolean("advancedWarningOff", false);
		
		// A Vibrator pattern begins with an off duration: wait 1500 ms, vibrate 500 ms; repeat
		// index 0 below loops it from the start until vibe.cancel.
		vibratePattern[0] = 1500;
		vibratePattern[1] = 500;
		
		mMediaPlayer = MediaPlayer.create(this, R.raw.alarm);
		mMediaPlayer.setLooping(true);
		mMediaPlayer.setScreenOnWhilePlaying(true); 
		mMediaPlayer.start();
		
		vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	    vibe.vibrate(vibratePattern, 0);
		
		if(advancedWarningOff){
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.clock4small3)
			.setTitle(R.string.meter_expired)
	        .setPositiveButton(R.string.pop_up_ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	cancel();
	            }
	         })
	        .setOnCancelListener(new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog) {
	            	cancel();
	            }
	         })
	        .show();
		}else{
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.clock4small3)
			.setTitle(R.string.meter_will_expire)
			.setMessage(R.string.no_follow_up)
	        .setPositiveButton(R.string.pop_up_ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	cancel();
	            }
	         })
	        .setOnCancelListener(new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog) {
	            	cancel();
	            }
	         })
	        .show();
		}

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mMediaPlayer.release();
			}
	    });
    }
	
	public void cancel(){
		// All teardown steps share one try, so an exception at any step skips the steps after it,
		// finish included.
		try{
			mMediaPlayer.stop();
			mMediaPlayer.release();
			vibe.cancel();
			
			// The one-argument constructor only stores the context, so this clears the alarm, both
			// stored end times, the TimerRunning flag and every notification without scheduling
			// anything.
			new TimerAlarm(this).cancel(TimerNotifier.this);
			
			finish();
		}catch(Exception e){}
	}
	
	@Override
	public void onStart() 
	{
	  super.onStart();
	  // Each onStart opens an analytics session that the matching onStop closes.
	  FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
    @Override
    public void onStop() {
      super.onStop();
      FlurryAgent.onEndSession(this);
    }
}
