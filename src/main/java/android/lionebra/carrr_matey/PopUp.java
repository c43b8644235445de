/*
 * A small chooser activity with two image buttons; each closes it and returns a different result
 * code to the activity that started it, -2 for the map button and 2 for the compass button.
 * Leaving it for any reason finishes it, and a FlurryAgent analytics session is opened in onStart
 * and closed in onStop.
 */
package android.lionebra.carrr_matey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;

public class PopUp extends Activity{
	private ImageButton button;
	
	
	/**
	 * The caller tells the choices apart only by the result code; the Intent carries no extras.
	 */
	View.OnClickListener mMapListener = new View.OnClickListener() {

		
		public void onClick(View v) {
			Intent mIntent = new Intent();
			setResult(-2, mIntent);
			finish();
		}
	};
	
	View.OnClickListener mCompassListener = new View.OnClickListener() {

		
		public void onClick(View v) {
			Intent mIntent = new Intent();
			setResult(2, mIntent);
			finish();
		}
	};

	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {	
        // Asked for before super.onCreate: the platform installs the window's decor as onCreate returns.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);
        
    } //onCreate
    
    
    @Override
    public void onResume(){
    	super.onResume();
    	
    	requestWindowFeature(Window.FEATURE_LEFT_ICON);
    	// The layout, title icon and title colour are set on every resume instead of in onCreate.
    	setContentView(R.layout.popup_list);
    	getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.binoculars35);
    	setTitle(R.string.find_vessel);
    	setTitleColor(0xFFF6E7D0);
    	
    	// The same field is reused; each button keeps its own listener after the field moves to
    	// the next one.
    	button = (ImageButton) findViewById(R.id.map_button);
		button.setOnClickListener(mMapListener);
		
		button = (ImageButton) findViewById(R.id.compass_button);
		button.setOnClickListener(mCompassListener);
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause means the chooser never stays in the back stack once the user leaves
		// it.
		finish();
	}
    
    @Override
    public void onStart()
    {
      super.onStart();
      FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    } //end start
   
    @Override
    public void onStop()
    {
      super.onStop();
      FlurryAgent.onEndSession(this);
    } // end stop
    
    
   
}
