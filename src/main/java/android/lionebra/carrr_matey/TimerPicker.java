/*
 * Grid of nine preset durations for setting the timer, with buttons for a custom duration and for
 * closing. A tap maps the cell position to hours and minutes and builds a TimerAlarm, whose
 * constructor schedules the alarm, saves the end time and starts TimerServiceStarter; the picker
 * then closes. ImageAdapter supplies one coin image per cell, and its image order must match the
 * switch cases so the picture and the duration agree.
 */
package android.lionebra.carrr_matey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;

public class TimerPicker extends Activity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, and the left icon can only be
		// set after the feature is requested.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.grid);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.clock4small3);
		setTitle(R.string.set_timer_to);
		setTitleColor(0xFFF6E7D0);

		GridView g = (GridView) findViewById(R.id.myGrid);
		g.setOnItemClickListener(gridListener);
        g.setAdapter(new ImageAdapter(this));
        
        ImageButton customButton = (ImageButton) findViewById(R.id.custom_button);
        customButton.setOnClickListener(customListener);
        
        ImageButton cancelButton = (ImageButton) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(cancelListener);
    }

	AdapterView.OnItemClickListener gridListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			// Example: position 0 gives 0 h 5 min, which TimerAlarm treats as a short timer with
			// no 90-second warning; position 7 gives 1 h 0 min, whose alarm fires 90 seconds
			// early. A position outside 0 to 8 creates no timer, yet the picker still finishes.
			switch (position){
			case 0:
				// gps.addressString is passed as is; when it is null TimerAlarm leaves the docking
				// line out of its toast.
				new TimerAlarm(TimerPicker.this, 0, 5, gps.addressString);
				break;
			case 1:
				new TimerAlarm(TimerPicker.this, 0, 10, gps.addressString);
				break;
			case 2:
				new TimerAlarm(TimerPicker.this, 0, 15, gps.addressString);
				break;
			case 3:
				new TimerAlarm(TimerPicker.this, 0, 20, gps.addressString);
				break;
			case 4:
				new TimerAlarm(TimerPicker.this, 0, 30, gps.addressString);
				break;
			case 5:
				new TimerAlarm(TimerPicker.this, 0, 40, gps.addressString);
				break;
			case 6:
				new TimerAlarm(TimerPicker.this, 0, 45, gps.addressString);
				break;
			case 7:
				new TimerAlarm(TimerPicker.this, 1, 0, gps.addressString);
				break;
			case 8:
				new TimerAlarm(TimerPicker.this, 2, 0, gps.addressString);
				break;
			}//end switch
		    // By this point the TimerAlarm constructor has already scheduled everything, so
		    // closing the picker does not undo the timer.
		    finish();
		}
	};//end onItemClickListener
	
	View.OnClickListener customListener = new View.OnClickListener(){
		public void onClick(View v){
			// The picker finishes after launching CustomTimer, so going back from there does not
			// return to this grid.
			Intent i = new Intent(TimerPicker.this, CustomTimer.class);
			startActivity(i); 
			finish();
		}
	};//end customListener

	View.OnClickListener cancelListener = new View.OnClickListener(){
		public void onClick(View v){
	      finish();
		}
	};//end cancelListener
	
	@Override
	public void onStart() 
	{
	  super.onStart();
	  FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
    @Override
    public void onStop() {
      super.onStop();
      FlurryAgent.onEndSession(this);
    }
    
	/**
	 * Feeds the grid one image per preset; the count comes from mThumbIds, so adding a preset
	 * needs both a new image here and a new case in gridListener.
	 */
	public class ImageAdapter extends BaseAdapter {
	    private Context mContext;
	
	    private Integer[] mThumbIds = {
	            R.drawable.goldcoin3b5, R.drawable.goldcoin3b10,
	            R.drawable.goldcoin3b15, R.drawable.goldcoin3b20,
	            R.drawable.goldcoin3b30, R.drawable.goldcoin3b40,
	            R.drawable.goldcoin3b45, R.drawable.goldcoin3b1hr,
	            R.drawable.goldcoin3b2hrs
	    };
	
	    public ImageAdapter(Context c) {
	        mContext = c;
	    }
	
	    public int getCount() {
	        return mThumbIds.length;
	    }
	
	    /**
	     * The position itself serves as both item and id; gridListener uses the position argument
	     * directly and never looks the item up.
	     */
	    public Object getItem(int position) {
	        return position;
	    }
	
	    public long getItemId(int position) {
	        return position;
	    }
	
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView imageView;
	        // GridView hands back scrolled-off views as convertView; only fresh ones need their
	        // scale type and padding set.
	        if (convertView == null) {  // if it's not recycled, initialize some attributes
	            imageView = new ImageView(mContext);
	            imageView.setAdjustViewBounds(false);
	            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	            imageView.setPadding(4, 4, 4, 4);
	        } else {
	            imageView = (ImageView) convertView;
	        }
	
	        // The image is set on every call because a recycled view still shows the picture of
	        // its previous position.
	        imageView.setImageResource(mThumbIds[position]);
	        return imageView;
	    }
	}//end class ImageAdapter
}//end class TimerPicker
