/*
 * Screen showing the hours and minutes left, read from totalTimerKeeper in CarrrMateyTimerPrefs
 * and refreshed on each system TIME_TICK broadcast, which comes once a minute. The tick receiver
 * is registered in onCreate, dropped in onStop or when the count reaches 0:00, and registered
 * again in onStart, with recRegistered recording which state holds so each register and unregister
 * happens once. The buttons open TimerPicker, clear the timer through TimerAlarm.cancel, or just
 * close the screen.
 */
package android.lionebra.carrr_matey;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.flurry.android.FlurryAgent;

public class TimerRemaining extends Activity implements ViewSwitcher.ViewFactory, View.OnClickListener { 
	private TextSwitcher hourSwitcher;
	private TextSwitcher minSwitcher;
	private BroadcastReceiver myBR;
	private int min = 0;
	private int hour = 0;
	private long timeDiff = 0;
	private int hourDiff = 0;
	private int minDiff = 0;
	/**
	 * Unregistering a receiver that is not registered throws, so every register and unregister
	 * goes through this flag.
	 */
	private boolean recRegistered = false;
	private ImageButton button;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.timer_remaining); 
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.clock4small3);
        setTitle(R.string.time_remaining);
        setTitleColor(0xFFF6E7D0);
		
		hourSwitcher = (TextSwitcher) findViewById(R.id.switcher_hours); 
        hourSwitcher.setFactory(this); 
        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in); 
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out); 
        hourSwitcher.setInAnimation(in); 
        hourSwitcher.setOutAnimation(out); 

		minSwitcher = (TextSwitcher) findViewById(R.id.switcher_minutes); 
		minSwitcher.setFactory(this); 
		minSwitcher.setInAnimation(in); 
		minSwitcher.setOutAnimation(out);
		
		// Kept in a field so the very same instance can be unregistered later and registered again
		// in onStart.
		myBR = new BroadcastReceiver(){							// Using broadcast receiver so activity timer updates per minute instead of second
            @Override
            public void onReceive(Context context, Intent intent) {
                updateCounter();
            }
        };
		// TIME_TICK is only delivered to receivers registered in code, not to ones declared in the
		// manifest.
		IntentFilter filter = new IntentFilter(); 				// gotta create it explicitly -- way to avoid static reg
		filter.addAction("android.intent.action.TIME_TICK");
		registerReceiver(myBR, filter, null, null);
		
		recRegistered = true;
		
		// Fills the display at once rather than waiting up to a minute for the first tick.
		updateCounter();

        // The one button field is reused for all three buttons; after onCreate it only refers to
        // the cancel button.
        button = (ImageButton) findViewById(R.id.set_button);
        button.setOnClickListener(setListener);
        
        button = (ImageButton) findViewById(R.id.clear_button);
        button.setOnClickListener(clearListener);
        
        button = (ImageButton) findViewById(R.id.cancel_button);
        button.setOnClickListener(cancelListener);
    } 
	
	View.OnClickListener setListener = new View.OnClickListener(){
		public void onClick(View v){
			Intent i = new Intent(TimerRemaining.this, TimerPicker.class);
			startActivity(i); 
			finish();
		}
	};//end setListener

	View.OnClickListener clearListener = new View.OnClickListener(){
		public void onClick(View v){
	      new TimerAlarm(TimerRemaining.this).cancel(TimerRemaining.this);
		  finish();
		}
	};//end clearListener
	
	View.OnClickListener cancelListener = new View.OnClickListener(){
		public void onClick(View v){
	      finish();
		}
	};//end cancelListener
	
	public void onClick(View v){
		updateCounter();
	}
	
	/**
	 * Example: 95 min 30 s left gives 5,730,000 ms, divided by 60000 truncated to 95, so minDiff
	 * 35 and hourDiff 1. With under a minute left or the end passed, truncation or a negative
	 * minDiff gives 0:0; a missing key reads as 0, which is far in the past, so it also shows 0:0.
	 */
	private void updateCounter(){
		SharedPreferences timerPrefs = getSharedPreferences("CarrrMateyTimerPrefs", MODE_PRIVATE);
		long endTime = timerPrefs.getLong("totalTimerKeeper", 0);
		
		timeDiff = endTime - System.currentTimeMillis();
		timeDiff = timeDiff/60000;
		minDiff = (int) (timeDiff % 60);
		hourDiff = (int) ((timeDiff - minDiff) / 60);
		
		if((hourDiff >= 0) && (minDiff >= 0)){
			min = minDiff;
			hour = hourDiff;
		}else{
			min = 0;
			hour = 0;
		}
		
		hourSwitcher.setText(String.valueOf(hour));
		minSwitcher.setText(String.valueOf(min));
		
		// At 0:00 the ticks stop even though up to 59 seconds may remain; a later onStart
		// registers again, and its updateCounter call drops the receiver once more if still at
		// 0:00.
		if((hour == 0) && (min == 0)){
			unregisterTimerUpdate();
		}
	}
		
	/**
	 * Factory for both switchers; each switcher calls it for the two text views it alternates
	 * between while fading.
	 */
	public View makeView() { 
        TextView t = new TextView(this); 
        t.setGravity(Gravity.CENTER_HORIZONTAL); 
        t.setTextSize(36); 
        return t; 
 	}
	
	@Override
	public void onStart() 
	{
	  super.onStart();
	  FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	  // Back from hidden: listen again, and catch up on the minutes missed.
	  if(!recRegistered){
		  registerReceiver(myBR, new IntentFilter("android.intent.action.TIME_TICK"), null, null);
		  recRegistered = true;
		  updateCounter();
	  }
	}
    @Override
    public void onStop() {
      super.onStop();
      FlurryAgent.onEndSession(this);
      
      // While the screen is hidden the minute updates are off; onStart turns them back on.
      try{
    	  unregisterTimerUpdate();
      }catch(Exception e){
    	  
      }
    }
    
    public void unregisterTimerUpdate(){						//  Unregistering broadcast receiver that updated the counter
		// The flag is cleared only after a successful unregister, so a failed call leaves it
		// marked registered.
		if(recRegistered){
			try{
				unregisterReceiver(myBR);
				recRegistered = false;
			}catch(Exception e){}
		}
	}
}
