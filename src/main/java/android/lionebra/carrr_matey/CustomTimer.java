/*
 * Lets the user pick a duration in hours and minutes with four plus/minus buttons, shown in two
 * fading TextSwitchers. On Set, the values go to a new TimerAlarm and the screen closes. Every
 * button listener changes one of the two counter fields and then calls updateCounter, so the
 * display always matches the current pair. Hours only have a lower bound of zero, while minutes
 * wrap within 0 to 59. Cancel, or Set with both counters at zero, closes the screen without
 * creating an alarm.
 */
package android.lionebra.carrr_matey;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.flurry.android.FlurryAgent;

public class CustomTimer extends Activity implements ViewSwitcher.ViewFactory, View.OnClickListener {

	private int minCounter = 0;
    private int hourCounter = 0;
    private TextSwitcher hourSwitcher;
    private TextSwitcher minSwitcher;
    private ImageButton button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // Feature Left Icon
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.main_table);   
		
		// Title icon and text
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.clock4small3);
		setTitle(R.string.set_timer_to);
		setTitleColor(0xFFF6E7D0);

        
        
        hourSwitcher = (TextSwitcher) findViewById(R.id.switcher_hours);
        // setFactory makes the switcher build its child TextViews through makeView, and it must
        // run before updateCounter calls setText.
        hourSwitcher.setFactory(this);

        // Both switchers share this one pair of fade animations, so every text change fades the
        // old value out and the new one in.
        Animation in = AnimationUtils.loadAnimation(this,android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(this,android.R.anim.fade_out);

        hourSwitcher.setInAnimation(in);
        hourSwitcher.setOutAnimation(out);
        
        minSwitcher = (TextSwitcher) findViewById(R.id.switcher_minutes);
        minSwitcher.setFactory(this);

        minSwitcher.setInAnimation(in);
        minSwitcher.setOutAnimation(out);
       
        ImageButton hoursPlusButton = (ImageButton) findViewById(R.id.button_plus);
        hoursPlusButton.setOnClickListener(hoursPlusListener); 
        
        ImageButton hoursMinusButton = (ImageButton) findViewById(R.id.button_minus);
        hoursMinusButton.setOnClickListener(hoursMinusListener); 
        
       
        ImageButton minPlusButton = (ImageButton) findViewById(R.id.button_plus2);
        minPlusButton.setOnClickListener(minPlusListener); 
        
        ImageButton minMinusButton = (ImageButton) findViewById(R.id.button_minus2);
        minMinusButton.setOnClickListener(minMinusListener); 
        
        // Runs only after both switchers have their factories, so the starting values 0 and 0 can
        // be shown.
        updateCounter();
        
        button = (ImageButton)findViewById(R.id.set_button);
        button.setOnClickListener(setListener); 
        
        button = (ImageButton)findViewById(R.id.cancel_button);
        button.setOnClickListener(cancelListener); 
        
    }

    @Override
    public void onClick(View v) {
        hourCounter++;
        updateCounter();

    }

    private void updateCounter() {
        hourSwitcher.setText(String.valueOf(hourCounter));
        minSwitcher.setText(String.valueOf(minCounter));
    }

    @Override
    public View makeView() {
        TextView t = new TextView(this);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        t.setTextSize(36);
        return t;
    }
    
    View.OnClickListener setListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// With no time chosen there is nothing to schedule, so the screen simply closes.
			if (hourCounter == 0 && minCounter == 0 ){
				finish();
			} else {
				// TimerAlarm gets this activity as its context plus the chosen hours, minutes and
				// gps.addressString; the new object is not kept here.
				new TimerAlarm(CustomTimer.this, hourCounter, minCounter, gps.addressString);
				finish();
			}
		}
	};
	
	View.OnClickListener cancelListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	View.OnClickListener hoursPlusListener = new Button.OnClickListener() {

        @Override
        public void onClick(View v) {
            hourCounter = hourCounter + 1;
            updateCounter();
        }
    };

    View.OnClickListener hoursMinusListener = new Button.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clamps at zero: pressing minus at 0 hours keeps 0 instead of going negative.
            hourCounter = hourCounter <= 0 ? 0 : hourCounter-1;
            updateCounter();
        }
    };

    View.OnClickListener minPlusListener = new Button.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Wraps forward: 59 becomes (59+1)%60 = 0, and 12 becomes 13.
            minCounter = (minCounter + 1) % 60;
            updateCounter();
        }
    };

    View.OnClickListener minMinusListener = new Button.OnClickListener() {

        @Override
        public void onClick(View v) {
        	// Wraps backward: 0 becomes 59 and 30 becomes 29. For values from 1 to 59, the %60
        	// leaves the result unchanged.
        	minCounter= minCounter <= 0 ? 59 : (minCounter-1) % 60;
            updateCounter();
        }
    };

    @Override
    public void onStart() {
      super.onStart();
      // Starts an analytics session when the screen becomes visible; onStop ends it, so the two
      // calls stay paired.
      FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    public void onStop() {
      super.onStop();
      FlurryAgent.onEndSession(this);
    }

}
