/*
 * Hosts a finger-drawing screen (MyView) with a banner ad and a color button, so the user can
 * sketch a garage spot and tag it with a color. A color picked in ColorChoose arrives through
 * colorChanged and is held in garageColor. It is written to the private CarrrMateyPrefs
 * preferences only when Done is picked or the activity pauses, at the same points where
 * MyView.save is called. Clear resets both the color and the drawing. When the activity is
 * destroyed, the app cache directory is deleted recursively.
 */
package android.lionebra.carrr_matey;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

import java.io.File;

import junit.framework.AssertionFailedError;

public class GarageSpaceFinger extends Activity implements ColorChoose.OnColorChangedListener, MobclixAdViewListener  {
	private static final int CLEAR_MENU_ID = Menu.FIRST;
	private static final int DONE_MENU_ID = Menu.FIRST + 1;
	
	private MyView myView;
	private Paint       mPaint;
    private MaskFilter  mEmboss;
    private MaskFilter  mBlur;
    
    private int garageColor;
    private ImageButton button;
    
    private SharedPreferences fingerPrefs;
    
    private MobclixMMABannerXLAdView adview_banner;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.garage);
		
		adview_banner = (MobclixMMABannerXLAdView)findViewById(R.id.banner_adview);
		adview_banner.addMobclixAdViewListener(this);
		
		// getAd can throw AssertionFailedError from the ad SDK; catching it shows a short toast
		// instead of crashing the screen. onResume repeats the same request.
		try{
			adview_banner.getAd();
		} catch (AssertionFailedError e){
			Toast.makeText(  getBaseContext(), "Error: Application hasn't been started.", Toast.LENGTH_SHORT).show();
		}
		adview_banner.setRefreshTime(30000);
		
		fingerPrefs = getSharedPreferences("CarrrMateyPrefs", MODE_PRIVATE);
		
        myView = (MyView)findViewById(R.id.finger_draw_view);
        

        mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 },
                                       0.4f, 6, 3.5f);

        mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0x99000000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(8);
        // Called once at creation; it pairs with the myView.save calls in onPause and on Done.
        myView.restorePoints();
        
        button = (ImageButton)findViewById(R.id.color_button);
        button.setOnClickListener(colorListener); 
		
		button.setPadding(0, 0, 0, 0);
		
		// Falls back to Color.TRANSPARENT when no color has been stored yet, so the button shows
		// no fill on first use.
		garageColor = fingerPrefs.getInt("garageColor", Color.TRANSPARENT);
		button.setBackgroundColor(garageColor);
        
   }

    View.OnClickListener colorListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Passes this activity both as the context and as the listener, so the chosen color
			// comes back through colorChanged.
			new ColorChoose(GarageSpaceFinger.this, GarageSpaceFinger.this).show();
		}
	};
	
	@Override
	public void colorChanged(int color) {
		// Only updates the button and the field; the value reaches preferences later, on Done or
		// in onPause.
		button.setBackgroundColor(color);
		garageColor = color;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
     super.onCreateOptionsMenu(menu);
     
     menu.add(0, CLEAR_MENU_ID, 0, "Clear").setIcon(R.drawable.exit);
     menu.add(0, DONE_MENU_ID, 0, "Done").setIcon(R.drawable.skull);
     
     return true;
    }
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
     super.onPrepareOptionsMenu(menu);
     
     return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    mPaint.setXfermode(null);
	    mPaint.setAlpha(0xFF);

		boolean result = true;
		switch (item.getItemId()) {
		case CLEAR_MENU_ID:
			button.setBackgroundColor(Color.TRANSPARENT);
			garageColor = Color.TRANSPARENT;
			// clear empties the view and invalidate forces a redraw, so the sketch disappears at
			// once.
			myView.clear();
			myView.invalidate();
			break;
		case DONE_MENU_ID:
			// Stores the drawing and the color, then closes. finish also leads through onPause,
			// which writes the same values again.
			myView.save();
			//Save Color
			SharedPreferences.Editor editor = fingerPrefs.edit();
			editor.putInt("garageColor", garageColor);
			editor.commit();
			
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	} 
	
	@Override
	public void onPause() {
		super.onPause();
		// Saving here covers leaving the screen by Back or Home, not only through the Done menu
		// item; commit writes synchronously.
		myView.save();
		SharedPreferences.Editor editor = fingerPrefs.edit();
		editor.putInt("garageColor", garageColor);
		editor.commit();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		try{
			adview_banner.getAd();
		} catch (AssertionFailedError e){
			Toast.makeText(  getBaseContext(), "Error: Application hasn't been started.", Toast.LENGTH_SHORT).show();
		}
		adview_banner.setRefreshTime(30000);
	}
	
    @Override
    public void onStart() {
      super.onStart();
      FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    public void onStop() {
      super.onStop();
      FlurryAgent.onEndSession(this);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		trimCache(this);
	}

	/**
	 * Removes the whole cache directory, including the directory itself, since deleteDir ends with
	 * dir.delete(). Any exception is swallowed.
	 */
	public static void trimCache(Context context) {
	    try {
	        File dir = context.getCacheDir();
	        if (dir != null && dir.isDirectory()) {        	
	            deleteDir(dir);
	        }
	    } catch (Exception e) {
	    }
	}

	/**
	 * Works depth-first, removing children before their parent because File.delete fails on a
	 * non-empty directory. It returns false at the first child it cannot delete and leaves the
	 * rest in place. For a plain file the loop is skipped and only delete runs.
	 */
	public static boolean deleteDir(File dir) {
	    if (dir != null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    return dir.delete();
	}

	@Override
	public void onSuccessfulLoad(MobclixAdView view) {
		
	}

	@Override
	public void onFailedLoad(MobclixAdView view, int errorCode) {
		
	}

	public boolean shouldTouchThrough(MobclixAdView adView) {
		return true;
	}

	@Override
	public void onCustomAdTouchThrough(MobclixAdView adView, String string) {
		
	}

	@Override
	public String keywords() {
		// A fixed comma-separated keyword string handed to the ad view; query below works the same
		// way.
		return "carrr matey, parking, meter timer, pirate, compass";
	}

	@Override
	public String query() {
		return "Android, car, garage, parking, rental, airport";
	}

	@Override
	public void onAdClick(MobclixAdView adView) {
		
	}

	@Override
	public boolean onOpenAllocationLoad(MobclixAdView adView, int allocation) {
		return false;
	}

}
