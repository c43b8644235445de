/*
 * Runs the main map screen of a parking finder. It tracks the device position from the GPS and
 * network providers, lets the user park either at that position or at a long-pressed map point,
 * and later helps find the parked spot again. Fixes flow from MyLocationListener into myLocation.
 * parkCar copies that into myDestination, stores a GpsDbAdapter row with a geocoded or "lat, lon"
 * address, and marks the spot with a ParkedOverlay at overlay index 1, above the location overlay
 * at index 0. The static flags alreadyParked and haveCurrentLocation gate the park, find and share
 * actions. Sub-activities report back through onActivityResult by request code, and the parked
 * state is saved to shared preferences on exit or stop and restored in onCreate.
 */
package android.lionebra.carrr_matey;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements AdListener so the banner loaded in onCreate and onResume reports to the empty
 * callbacks at the end of the class.
 */
public class gps extends MapActivity implements AdListener {
	
	public static final int ABOUT = 5;
	public static final int CLEAR = 4;
	public static final int CLEAR_TIMER = 3;
	public static final int EXIT = 6;
	public static final int MANAGE_TIMER = 2;
	public static final int SHOW_LOCS = 1;
	
	/**
	 * Last accepted fix, with accuracy under 40 m. onCreate seeds it from the last known GPS fix
	 * or from fixed fallback coordinates, so it is set before the listener compares times against
	 * it.
	 */
	private Location myLocation = null;
	private LocationListener locationListener;
	private MapView mapView;
	private MapController mc;
	
	private GeoPoint myGeoPoint;
	
	private LocationManager lm;
	
	private GestureDetector myDetector;
	
	/**
	 * Parked position. parkCar replaces it with a copy of the park location, and setDestination
	 * updates it in place or creates it when it is null.
	 */
	private Location myDestination;
	
	/**
	 * Static, so both flags outlive this activity instance within the process; alreadyParked is
	 * also persisted under the alreadyParkedFlag key.
	 */
	private static boolean alreadyParked = false;
	private static boolean haveCurrentLocation = false;
	
	private Drawable myDrawable;
	
	private GpsDbAdapter myAdapter;
	
	/**
	 * setTimer passes timerHours and timerMinutes to TimerAlarm.
	 */
	public static int timerMinutes = 0;
	public static int timerHours = 0;
	private int timerTotal = 0;
	public static boolean advancedWarningOff = false;
	/**
	 * Restored from the totalTimerKeeper preference in getSavedPrefs.
	 */
	public static long timerPlusCurrentMillisec = 0; // time the timer will expire
	
	// Alert Box Stuff
	private boolean answer = true; // answer to alert box
	boolean parkCancelFlag = false;
	
	/**
	 * -5 marks that no database row was chosen. onStart reloads the destination only when this is
	 * above -1, and parkCar resets it to -5.
	 */
	private long positionId = -5;
	
	// setting up long-term memory
	public static SharedPreferences gpsPrefs;
	
	/**
	 * Set to false once onStart or onResume finds GPS off; on exit that triggers the prompt
	 * offering the location settings.
	 */
	private boolean gpsWasEnabled = true;
	
	// Address parked at
	private List<Address> parkedAddresses = null; 
	/**
	 * Shown for the parked spot: either the geocoder's first address line or "lat, lon" text. It
	 * is saved as parkedAddress.
	 */
	public static String addressString = null;
	
	// Geocoder looks up the addresses
	private Geocoder myGeocoder;
	
	// setting up some of the buttons
	private ImageButton button;
	
	private CustomLocOverlay myLocOverlay;
	
	private ConnectivityManager myCM;
	private NetworkInfo myNetworkInfo;
	
	/**
	 * Set by the zoom buttons so incoming fixes stop recentring the map and resetting the zoom to
	 * 19; cleared in onPause and onResume.
	 */
	private boolean manualZoom = false;
	/**
	 * Non-null only during a long-press park; parkCar(Location) uses it to choose which marker
	 * constructor to call.
	 */
	private GeoPoint manualParkGeo = null;
	
	/**
	 * Set by EXIT after saving, so the onStop that myFinish runs does not save a second time.
	 */
	private boolean alreadySavedPrefs = false;
	
	private AlertDialog.Builder noGpsBuilder;
	private AlertDialog noGpsAlert;
	private AlertDialog.Builder noDestBuilder;
	private AlertDialog noDestAlert;
	public static View myDialogView;
	public static CharSequence bob;
	public static SimpleCursorAdapter myListAdapter;
	
	private AdView admobAd;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        myGeocoder = new Geocoder(this);
        myDrawable = this.getResources().getDrawable(R.drawable.pirate_ship);
        // Bounds are set to the drawable's intrinsic size so the ParkedOverlay marker has an area
        // to draw in; ParkedOverlay.draw later centres those bounds on the point.
        myDrawable.setBounds(0, 0, myDrawable.getIntrinsicWidth(), myDrawable.getIntrinsicHeight());
        
        setContentView(R.layout.main_relative);
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        locationListener = new MyLocationListener();
        
        lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // A minimum time and distance of 0 ask both providers for every update; MyLocationListener
        // does the filtering.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        mapView = (MapView) findViewById(R.id.mapview1);
        mc = mapView.getController();
        mc.setZoom(10);
        myLocOverlay = new CustomLocOverlay(this, mapView);
        // Animates to the overlay's first fix. Any exception here, such as a missing position, is
        // swallowed.
        myLocOverlay.runOnFirstFix(new Runnable() {
        	public void run() {
        		try {
        			mapView.getController().animateTo(myLocOverlay.getMyLocation());
        		}catch (Exception e) {}
        	}
        });
        
        mapView.getOverlays().add(myLocOverlay);
		try {
			// Copying a null last-known fix throws, so with no GPS fix control falls to the
			// fallback coordinates below.
			myLocation = new Location(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
		} catch (Exception e) {
			myLocation = new Location(LocationManager.GPS_PROVIDER);
			myLocation.setLatitude(37.7745);
			myLocation.setLongitude(-122.5090);
			// GeoPoint takes microdegrees: 37.7745 times 1E6 gives 37774500, which matches the
			// fallback latitude set above.
			mapView.getController().animateTo(new GeoPoint(37774500, -122509000));
			mapView.getController().setZoom(12);
			mapView.invalidate();
		}
		 admobAd = (AdView)findViewById(R.id.admob_ad);
         admobAd.setAdListener(this);
         AdRequest adRequest = new AdRequest();
         // The first ad request carries the seeded location; later requests in onResume carry
         // none.
         adRequest.setLocation(myLocation);
         adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
         admobAd.loadAd(adRequest);
		
		 // A single button field is reused for each lookup; only its listener assignment matters.
		 button = (ImageButton)findViewById(R.id.park_button);
		 button.setOnClickListener(mParkListener);
		 button = (ImageButton)findViewById(R.id.find_button);
		 button.setOnClickListener(mFindListener);
		 button = (ImageButton)findViewById(R.id.zoom_in_button);
		 button.setOnClickListener(mZoomInListener);
		 button = (ImageButton)findViewById(R.id.zoom_out_button);
		 button.setOnClickListener(mZoomOutListener);
		 button = (ImageButton)findViewById(R.id.harbor_button);
		 button.setOnClickListener(mHarborListener);
		 
		//Assign the Gesture Listener - lets us know if a user of the app has performed a gesture
	    myDetector = new GestureDetector(this, new MySimpleOnGestureListener());

	    //For the MapView Widget: set the MapView to respond to a long-click event
	    mapView.setLongClickable(true);
	    // Returning the detector's result lets the MapView handle the touch itself whenever the
	    // detector does not consume it.
	    mapView.setOnTouchListener(new View.OnTouchListener() {
	    	public boolean onTouch(View v, MotionEvent event) {
	    		return( myDetector.onTouchEvent(event));
	    	}
	    });
        
	    // Retrieve the long-term storage memory
		getSavedPrefs(this);
    }
    
    
    /**
     * Parking needs an accurate fix (haveCurrentLocation). An existing park must be confirmed
     * before parkCar replaces it.
     */
    View.OnClickListener mParkListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		if (haveCurrentLocation) {
    			// We have GPS signal
    			if (alreadyParked == true) {
    				// If we're already parked, make sure we want to change our destination.
    				new AlertDialog.Builder(gps.this)
					.setIcon(R.drawable.anchor35)
					.setTitle(R.string.park_loc_already_set)
					.setMessage(R.string.replace_park_loc)
				
					.setPositiveButton(R.string.pop_up_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								parkCar();
							}
						})
						
					.setNegativeButton(R.string.pop_up_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
					}).show();
    			} else {
    				parkCar();
    			}
    		} else {
    			// ask for gps signal if it's down
    			noGpsBuilder = new AlertDialog.Builder(gps.this);
    			noGpsBuilder.setTitle(R.string.no_gps);
    			noGpsBuilder.setMessage(R.string.cannot_ret_loc);
    			noGpsBuilder.setIcon(R.drawable.compass2small2);
    			noGpsBuilder.setNeutralButton(R.string.pop_up_ok, null);
    			noGpsAlert = noGpsBuilder.create();
    			noGpsAlert.show();
    		}
    	}
    };
    
	View.OnClickListener mFindListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			if (haveCurrentLocation) {
				// We have a GPS Signal
				try {
					// A missing park is thrown into the catch so it shows the not-parked dialog.
					// PopUp's answer arrives as request code 4.
					if( (alreadyParked == false) || (!haveCurrentLocation) ) {
						throw new Exception();
					}
					Intent i = new Intent(gps.this, PopUp.class);
					startActivityForResult(i, 4);
				} catch (Exception e) {
					noDestBuilder = new AlertDialog.Builder(gps.this);
					noDestBuilder.setTitle(R.string.not_parked_yet);
					noDestBuilder.setMessage(R.string.no_park_loc);
					noDestBuilder.setIcon(R.drawable.noanchor35);
					noDestBuilder.setNeutralButton(R.string.pop_up_ok, null);
					noDestAlert = noDestBuilder.create();
					noDestAlert.show();
				}
			} else {
				// ask for gps signal if it's down
				noGpsBuilder = new AlertDialog.Builder(gps.this);
    			noGpsBuilder.setTitle(R.string.no_gps);
    			noGpsBuilder.setMessage(R.string.cannot_ret_loc2);
    			noGpsBuilder.setIcon(R.drawable.compass2small2);
    			noGpsBuilder.setNeutralButton(R.string.pop_up_ok, null);
    			noGpsAlert = noGpsBuilder.create();
    			noGpsAlert.show();
			}
		}
	};
	
	View.OnClickListener mZoomInListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Any button zoom disables the automatic zoom-to-19 in the location listener until the
			// next pause or resume.
			if (manualZoom == false) {
				manualZoom = true;
			}
			mapView.getController().zoomIn();
		}
	};
	
	
	View.OnClickListener mZoomOutListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (manualZoom == false) {
				manualZoom = true;
			}
			mapView.getController().zoomOut();
		}
	};
	
	View.OnClickListener mHarborListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Opens GarageSpaceFinger without waiting for a result.
			Intent k = new Intent(gps.this, GarageSpaceFinger.class);
			startActivity(k);
		}
	};

    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.icon_menu, menu);
        return true;
    }
	
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.MANAGE_TIMER:
        	 Intent i = new Intent(this, TimerRemaining.class);
         	startActivityForResult(i, 5);
            return true;
        case R.id.SHOW_LOCS:
        	// onPause disables the location overlay and clears manualZoom before the
        	// saved-locations list opens as request code 1.
        	onPause();
        	advance();
        	return true;
        case R.id.CLEAR:
        	if (alreadyParked) {
        		setParkedFlag(false);
    			try {
					// Index 1 is the parked marker, because index 0 is the location overlay added
					// in onCreate; when there is no marker the exception is ignored.
					mapView.getOverlays().remove(1);
					mapView.invalidate();
				} catch (Exception e) {}
    		}
        	return true;
        case R.id.MAP_MODE:
            switchMapMode();
            return true;
        case R.id.ABOUT:
        	return true;
        case R.id.sub_SEND_EMAIL:
        	sendParkedEmail();
        	return true;
        case R.id.sub_SEND_CURRENT:
        	sendCurrentEmail();
        	return true;
        case R.id.sub_MORE_APPS:
        	//Launch an intent filter based on a URI to display the Android Market with a search from the developer
        	Uri marketUri = Uri.parse("market://search?q=pub:\"Sample Publisher\"");
        	Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
        	startActivity(marketIntent);
        	return true;
        case R.id.sub_ABOUT:
        	Intent j = new Intent(this, About.class);
        	startActivity(j);
        	return true;
        case R.id.EXIT:
        	// Stops location work and saves first, then marks alreadySavedPrefs so the onStop
        	// inside myFinish skips saving.
        	myLocOverlay.disableMyLocation();
        	lm.removeUpdates(locationListener);
    		savePrefs(this);
    		alreadySavedPrefs = true;
    		// If GPS was off at start or resume, the user is offered the location settings before
    		// the process ends, so they can turn it back off.
    		if (!gpsWasEnabled) {
    			new AlertDialog.Builder(gps.this)
    			.setIcon(R.drawable.compass2small2)
    			.setTitle(R.string.gps_on)
    			.setMessage(R.string.disable_gps)
    			
    			.setPositiveButton(R.string.pop_up_yes,
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
    						Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    						startActivity(settingsIntent);
    						myFinish();
    					}
    				})
    				
    			.setNegativeButton(R.string.pop_up_no,
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
    						myFinish();
    					}
    			}).show();
    		} else {
    			myFinish();
    		}
        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	// uses my Gesture Detector 
	public boolean onTouchEvent(MotionEvent event) {
		return myDetector.onTouchEvent(event);
	}
	
	private void advance() {
		Intent i = new Intent(gps.this, GpsListActivity.class);
		startActivityForResult(i, 1);
    }
	
	/**
	 * Request codes: 1 is the saved list, 2 CustomTimer, 3 TimerPicker, 4 PopUp and 5
	 * TimerRemaining. For example, the park dialog's Yes opens TimerPicker as 3. A result of 2
	 * from it opens CustomTimer as 2, and a negative result from that calls setTimer.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {       
        super.onActivityResult(requestCode, resultCode, intent);
        // check that we are getting results
        if (requestCode == 1) {
        	// A list screen closed without a choice can return a null intent. The exception is
        	// swallowed, and the current destination and positionId are kept.
        	try {
	        Bundle extras = intent.getExtras();
	        setDestination(extras.getDouble("latitude"), extras.getDouble("longitude"));
	        positionId = extras.getLong("rowId");
        	} catch (Exception e) {}
        }
        // check that we are getting results
        if (requestCode == 2) {
        	if (resultCode < 0) {
        		setTimer();
        	}
        }
        if (requestCode == 3) {
        	if (resultCode < 0) {
        		setTimer();
        	}
        	if (resultCode == 2) {
        		Intent i = new Intent(this, CustomTimer.class);
             	startActivityForResult(i, 2);
            }
        }
        if (requestCode == 4) {
        	// From PopUp, -2 opens walking directions in a maps view and 2 opens the compass
        	// screen.
        	if (resultCode == -2) {
        		findCarOnMap();
        	}
        	if (resultCode == 2) {
        		findCarByCompass();
        	}
        }
        if (requestCode == 5) {
        	// From TimerRemaining, 7 cancels the alarm and any negative result opens TimerPicker
        	// as request 3.
        	if (resultCode == 7) {
        		cancelTimer();
        	} else if (resultCode < 0) {
        		Intent i = new Intent(this, TimerPicker.class);
             	startActivityForResult(i, 3);
        	}
        }
    }
	
    @Override
	protected void onPause() {
		super.onPause();
		// conserve power
    	myLocOverlay.disableMyLocation();
    	manualZoom = false;
	}
    
    @Override
	protected void onStart() {
		super.onStart();
		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
		// When a list row was chosen (positionId 0 or more), each start reloads that row's
		// coordinates from the database and redraws the marker.
		if (alreadyParked) {
			if (positionId > -1) {
				GpsDbAdapter resumeDbAdapter = new GpsDbAdapter(this);
				resumeDbAdapter.open();
				this.setDestination(
						resumeDbAdapter.fetchLatitude(positionId), 
						resumeDbAdapter.fetchLongitude(positionId));
				resumeDbAdapter.close();
			}
		}
		// gpsWasEnabled is only ever set to false in the shown code, so one start with GPS off is
		// enough to trigger the exit prompt.
		if (getGPSStatus() == false) {
    		gpsWasEnabled = false;
    	}
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		manualZoom = false;
		// With GPS off, the dialog's OK sends the user to the location settings. With GPS on, GPS
		// updates are requested again because onStop removed them.
		if (getGPSStatus() == false) {
    		// ask to turn on gps if it's turned off
    		gpsWasEnabled = false;
			new AlertDialog.Builder(gps.this)
			.setIcon(R.drawable.compass2small2)
			.setTitle(R.string.gps_disabled)
			.setMessage(R.string.turn_gps_on)
			.setNeutralButton(R.string.pop_up_ok, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    						startActivity(settingsIntent);
						}
					}).show();
    	} else {
    		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
    	}
        
        myLocOverlay.enableMyLocation();
        
        // A fresh ad request, without location, on each resume.
        admobAd.loadAd(new AdRequest());
	}
    
    @Override
    protected void onStop() {
    	
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    	
    	myLocOverlay.disableMyLocation();
		lm.removeUpdates(locationListener);
    	
    	// Skipped after EXIT has already saved.
    	if (!alreadySavedPrefs) {
    		savePrefs(this);
    	}
    	// The whole cache directory is deleted on every stop.
    	trimCache(this);
    }
	
    private void myFinish() {
    	// Runs the teardown callbacks directly, then finish, and System.exit(0) ends the process,
    	// so the static flags start from their initial values on the next launch.
    	onPause();
    	onStop();
    	onDestroy();
    	this.finish();
    	System.exit(0);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    }
    
    /**
     * Any exception from listing or deleting is ignored.
     */
    public static void trimCache(Context context) {
    	try {
    		File dir = context.getCacheDir();
    		if (dir != null && dir.isDirectory()) {
    			deleteDir(dir);
    		}
    	} catch (Exception e) {}
    }
    
    /**
     * Depth first: children are deleted before their directory, and the first failed delete stops
     * the walk with false. A plain file skips the loop. For cache/a/b.txt the order is b.txt, then
     * a, then cache.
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
    
	/**
	 * Degrees are turned into truncated microdegrees for GeoPoint, for example 37.7745 becomes
	 * 37774500. The old marker at index 1 is replaced and myDestination is updated in place. When
	 * myDestination is null, the NullPointerException goes to the catch, which creates it, and
	 * both paths end parked.
	 */
	public void setDestination(double latitude, double longitude) {
    	
    	GeoPoint geo = new GeoPoint((int)(latitude*1E6), (int)(longitude*1E6));
    	
    	try {
    		mapView.getOverlays().remove(1);
    	}catch (Exception e){}

		try {
			mapView.getOverlays().add( new ParkedOverlay(myDrawable, geo) );
			myDestination.setLatitude(latitude);
	    	myDestination.setLongitude(longitude);
			
		} catch (Exception e) {
			myDestination = new Location(LocationManager.GPS_PROVIDER);
	    	myDestination.setLatitude(latitude);
	    	myDestination.setLongitude(longitude);
		}
		setParkedFlag(true);
    }
    
    /**
     * Static so code outside the instance can set the flag without a reference to the activity.
     */
    public static void setParkedFlag(boolean flag) {
    	alreadyParked = flag;
    }
    
 	public void setTimer() {
 		// timer hours and minutes are saved in the class
 		String timerAddress = (parkedAddresses != null && !parkedAddresses.isEmpty())
 				? parkedAddresses.get(0).getAddressLine(0) : addressString;
 		// The TimerAlarm is created only for what its constructor does; the object is not kept.
 		new TimerAlarm(this, timerHours, timerMinutes, timerAddress);
 		
 	}
 	private void cancelTimer() {
 		// A new TimerAlarm is built just to call cancel with this context.
 		new TimerAlarm(this).cancel(this);
 	}
    
    public boolean makeAlert(String title, String message, int icon) {
    	// The OK button sets the answer field to true and Cancel sets it to false.
    	new AlertDialog.Builder(gps.this)
    	.setIcon(icon)
		.setTitle(title)
		.setMessage(message)
		
		.setPositiveButton(R.string.pop_up_ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					answer = true;
				}
			})
			
		.setNegativeButton(R.string.pop_up_cancel,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					answer = false;
				}
		}).show();
        return answer; // send back yes or no
    }
    
    private void savePrefs(Context ctx) {
    	// The same file name and private mode as getSavedPrefs, so both read and write one store.
    	gpsPrefs = ctx.getSharedPreferences("CarrrMateyPrefs", Context.MODE_PRIVATE);
    	
    	SharedPreferences.Editor ed = gpsPrefs.edit();
    	ed.putBoolean("alreadyParkedFlag", alreadyParked);
    	ed.putLong("rowId", positionId);
    	ed.putBoolean("advancedWarningOff", advancedWarningOff);
    	
    	// Coordinates are written only while parked and are cast to float. getSavedPrefs reads
    	// them back only when the saved flag is true.
    	if (alreadyParked) {
			ed.putFloat("destinationLat", (float) this.myDestination.getLatitude());
			ed.putFloat("destinationLon", (float) this.myDestination.getLongitude());
		}
		
		// dock info
		ed.putString("parkedAddress", addressString);
		
		ed.putBoolean("FreeVersion", true);
		
		ed.commit();
    }
    
    /**
     * Each key defaults to the current field value, so a first run keeps not-parked and positionId
     * -5. The 37.7745 and -122.509 defaults apply only if the flag was saved without coordinates.
     * Any failure leaves whatever was already read.
     */
    private void getSavedPrefs(Context ctx) {
    	try {
    		gpsPrefs = ctx.getSharedPreferences("CarrrMateyPrefs", Context.MODE_PRIVATE);
	    	// set our prefs to saved values
	    	alreadyParked = gpsPrefs.getBoolean("alreadyParkedFlag", alreadyParked);
	    	positionId = gpsPrefs.getLong("rowId", positionId);
	    	advancedWarningOff = gpsPrefs.getBoolean("advancedWarningOff", advancedWarningOff);
	    	timerPlusCurrentMillisec = gpsPrefs.getLong("totalTimerKeeper", timerPlusCurrentMillisec);
	    	if (alreadyParked) {
	    		// setDestination also draws the marker and sets alreadyParked back to true.
	    		this.setDestination(gpsPrefs.getFloat("destinationLat", 37.7745f),
	    				gpsPrefs.getFloat("destinationLon", -122.509f));
	    		
	    		addressString = gpsPrefs.getString("parkedAddress", addressString);
			}
		} catch (Exception e) {}
    }
    
    /**
     * Checks only that an active network is reported, not that it is connected.
     */
    private boolean hasInternet() {
    	myCM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	myNetworkInfo = myCM.getActiveNetworkInfo();
    	if (myNetworkInfo != null) {
    		// we have network access
    		return true;
    	} else {
    		return false;
    	}
    }
    
    // calls the following method and sets manualParkGeo to null first
    private void parkCar() {
    	manualParkGeo = null;
    	parkCar(myLocation);
    }
    
    /**
     * Replaces the marker, resolves and stores the address, asks about a timer, then records the
     * destination. An exception outside the inner try shows the no-GPS dialog, and in that case
     * alreadyParked and myDestination are left unchanged.
     */
    private void parkCar(Location parkLocation) {
		try {
			mapView.getOverlays().remove(1);
		} catch (Exception e) {}
		
		try {
			// A null manualParkGeo marks a normal park, and the marker uses myLocation, the last
			// fix under 40 m, as the stored spot does. A long-press park sets it first and passes
			// its own position.
			if (manualParkGeo == null) {
				// regular dock location at the current position
				mapView.getOverlays().add(new ParkedOverlay(myDrawable));
			} else {
				// manual dock location, needed for when user long clicks spot on map
				mapView.getOverlays().add(new ParkedOverlay(myDrawable, manualParkGeo));
			}
			
			try {
				// Cleared first, so a failed lookup leaves no earlier park's address behind.
				parkedAddresses = null;
				addressString = null;
				if (hasInternet()) {
					// The geocoder needs the network. Without a network, or when the lookup fails or
					// finds nothing, the address falls back to "lat, lon" text built from the raw doubles.
					try {
						parkedAddresses = myGeocoder.getFromLocation(parkLocation.getLatitude(), parkLocation.getLongitude(), 1);
						addressString = parkedAddresses.get(0).getAddressLine(0);
					} catch (Exception e) {
						Log.i("GEOCODER", e.toString());
					}
				}
				if (addressString == null) {
					addressString = Double.toString(parkLocation.getLatitude())+", "+Double.toString(parkLocation.getLongitude());
				}
				myAdapter = new GpsDbAdapter(this);
				myAdapter.open();
				// storeLocation receives latitude and longitude as decimal strings, not as
				// doubles.
				myAdapter.storeLocation(Double.toString(parkLocation.getLatitude()), Double.toString(parkLocation.getLongitude()), addressString);
				myAdapter.close();
			} catch (Exception e) {
				Log.i("GEOCODER", e.toString());
				// Closes the adapter when a later step, such as storeLocation, fails after it was
				// created.
				if (myAdapter != null) {
					myAdapter.close();
				}
			}
			// show() does not block, so myDestination and the parked flag below are set before the
			// user answers. Yes opens TimerPicker as request 3, and No shows the docked toast.
			new AlertDialog.Builder(gps.this)
			.setIcon(R.drawable.clock4small3)
			.setTitle(R.string.pop_up_park)
			.setPositiveButton(R.string.pop_up_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Put a normal timer in place
						 Intent i = new Intent(gps.this, TimerPicker.class);
						 startActivityForResult(i, 3);
					}
				})
				
			.setNegativeButton(R.string.pop_up_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						makeToast();
					}
			}).show();
			// A copy: setDestination later changes myDestination in place, and parkLocation may be
			// myLocation itself.
			myDestination = new Location(parkLocation);
			setParkedFlag(true);
			// Reset so onStart does not reload an older list row over this new park.
			positionId = -5;
			mapView.invalidate();
			
		} catch (Exception e) { 
			noGpsBuilder = new AlertDialog.Builder(this);
			noGpsBuilder.setTitle(R.string.no_gps);
			noGpsBuilder.setMessage(R.string.cannot_ret_loc);
			noGpsBuilder.setIcon(R.drawable.compass2small2);
			noGpsBuilder.setNeutralButton(R.string.pop_up_ok, null);
			noGpsAlert = noGpsBuilder.create();
			noGpsAlert.show();
		}
    }
    
    private void makeToast() {
    	try {
    		// The base context is used for the toast; any failure to show it is ignored.
    		Toast.makeText(getBaseContext(), "You've docked at:\n" + addressString, 
				Toast.LENGTH_LONG).show();
    	} catch (Exception e) {
    		
    	}
    }
    
    private void findCarOnMap() {
		try {
	    	// saddr is the current fix and daddr is the parked spot. A null myDestination throws
	    	// inside the try, and so does a missing handler app; both show the not-parked dialog.
	    	Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, 
	    		Uri.parse("http://maps.google.com/maps?"
	    		+ "f=d&saddr=" //start address
	    		+ Double.toString(myLocation.getLatitude())+"," 
	    		+ Double.toString(myLocation.getLongitude())
	    		+ "&daddr="
	    		+ Double.toString(myDestination.getLatitude())+"," 
	    		+ Double.toString(myDestination.getLongitude())
	    		// walking directions
	    		+ "&hl=en&dirflg=w"
	    		));
	    	startActivity(mapIntent);
	    	
		} catch (Exception e) {
			noDestBuilder = new AlertDialog.Builder(this);
			noDestBuilder.setTitle(R.string.not_parked_yet);
			noDestBuilder.setMessage(R.string.no_park_loc);
			noDestBuilder.setIcon(R.drawable.noanchor);
			noDestBuilder.setNeutralButton(R.string.pop_up_ok, null);
			noDestAlert = noDestBuilder.create();
			noDestAlert.show();
		}
    }
    
    private void findCarByCompass() {
    	// launch the compass
		Intent i = new Intent(gps.this, RadarActivity.class);
		i.putExtra("latitude", this.myDestination.getLatitude());
		i.putExtra("longitude", this.myDestination.getLongitude());
		
		try {
			startActivity(i);
		} catch (ActivityNotFoundException ex) {
		}
    }
    
    private void switchMapMode() {
    	// Toggles between satellite and street views.
    	if (mapView.isSatellite() == true) {
	    	mapView.setSatellite(false);
	    	
	    } else {
	    	mapView.setSatellite(true);
	    }
    }
    
    private void sendParkedEmail() {
    	// Shares a maps query link for the parked spot; without a park, only a toast is shown.
    	if (alreadyParked) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    sendIntent.putExtra(Intent.EXTRA_TEXT, 
		    		"Here's where I parrrked:\n\n"
		    		+ "http://maps.google.com/maps?"
		    		+ "q="
		    		+ Double.toString(this.myDestination.getLatitude())+"," 
    	    		+ Double.toString(this.myDestination.getLongitude())
    	    		+ "+(My+Carrr)&iwloc=A"
    	    		+ "\n\n"
    	    		+ "Sent from Carrr Matey!");
		    sendIntent.putExtra(Intent.EXTRA_SUBJECT, 
		    		"My Parrrking Location");
		    // The message/rfc822 type makes the chooser offer apps that handle email.
		    sendIntent.setType("message/rfc822");
		    startActivity(Intent.createChooser(sendIntent, "Carrr Mail:"));
		} else {
			Toast.makeText(this, 
					"Please Drop Anchor First", 
					Toast.LENGTH_LONG).show();
		}
    }
    
    private void sendCurrentEmail() {
    	// Needs an accurate fix, because the link is built from myLocation.
    	if (haveCurrentLocation) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    sendIntent.putExtra(Intent.EXTRA_TEXT, 
		    		"I am here:\n\n"
		    		+ "http://maps.google.com/maps?"
		    		+ "q="
		    		+ Double.toString(this.myLocation.getLatitude())+"," 
    	    		+ Double.toString(this.myLocation.getLongitude())
    	    		+ "+(Me)&iwloc=A"
    	    		+ "\n\n"
    	    		+ "Sent from Carrr Matey!");
		    sendIntent.putExtra(Intent.EXTRA_SUBJECT, 
		    		"My Current Location");
		    sendIntent.setType("message/rfc822");
		    startActivity(Intent.createChooser(sendIntent, "Carrr Mail:"));
		} else {
			Toast.makeText(this, 
					"No GPS Signal", 
					Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * An overlay with exactly one item, the parked marker. populate() must run after the list is
     * filled so ItemizedOverlay can read size() and createItem().
     */
    private class ParkedOverlay extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> mItemList = new ArrayList<OverlayItem>();
		
		// marker at the last accurate GPS position
		public ParkedOverlay(Drawable pMarker) {
			super(pMarker);
			// Built from myLocation at construction time: 37.7745 times 1E6, truncated to int,
			// gives 37774500.
			mItemList.add(new OverlayItem(new GeoPoint((int)(myLocation.getLatitude()*1E6),
					(int)(myLocation.getLongitude()*1E6)), "Title", "Snippet"));
			populate();
		}
		
		// marker at the given position
		public ParkedOverlay(Drawable pMarker, GeoPoint geo) {
			super(pMarker);
			mItemList.add(new OverlayItem(geo, "Title", "Snippet"));
			populate();
		}

		@Override
		protected OverlayItem createItem(int pIndex) {
			// pIndex is always 0 here, since each constructor adds one item.
			return mItemList.get(pIndex);
		}
		
		@Override
		protected boolean onTap(int pIndex) {
			// addressString is null until a park or a saved preference sets it.
			if (addressString != null) {
				// A short toast showing the saved address, or the R.string.arrr text when no
				// address is known.
				Toast.makeText(gps.this, "Docked Location: \n\n"+addressString, 
						   Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(gps.this, 
						R.string.arrr, 
						Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		
		public int size() {
			return mItemList.size();
		}
		
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// The shadow argument is replaced with false, so no shadow pass is drawn. boundCenter
			// then centres the marker's bounds on the point for the next draw.
			super.draw(canvas, mapView, false);
			boundCenter(myDrawable);
		}
	}
    
    private class MyLocationListener implements LocationListener {
    	
    	public void onLocationChanged(Location loc) {
    		
    		// A fix passes when it reports accuracy under 300 m and is less than 3 s older than
    		// myLocation. With myLocation at 10000 ms, a fix at 7500 passes (2500 < 3000) but one
    		// at 7000 fails. Passing fixes move the map, and only those under 40 m are stored.
    		if (loc != null && loc.hasAccuracy() && loc.getAccuracy() < 300 && myLocation.getTime() - loc.getTime() < 3000) {
    			
    			myGeoPoint = new GeoPoint(
    					(int)(loc.getLatitude()*1E6), 
    					(int)(loc.getLongitude()*1E6));
    			
    			if (!manualZoom) {
	    			mc.animateTo( myGeoPoint );
	    			// Zoom 19 is applied on every passing fix until a zoom button sets manualZoom.
	    			mc.setZoom( 19 );
	    			mapView.invalidate();
    			}
    			
    			// only save accurate locations
    			if (loc.getAccuracy() < 40) {
    				haveCurrentLocation = true;
        			myLocation = loc;
    			}
    		}
    		
    	}
    	
    	/**
    	 * Provider events are ignored; GPS state is read from the system settings in getGPSStatus
    	 * instead.
    	 */
    	public void onProviderDisabled(String provider) {}
    	public void onProviderEnabled(String provider) {}
    	public void onStatusChanged(String provider, int status, Bundle extras) {}
    }
    
    private class CustomLocOverlay extends MyLocationOverlay {
    	private Context myContext;
    	
    	public CustomLocOverlay(Context context, MapView map) {
    		super(context, map);
    		// Kept so the fallback drawing can decode resources.
    		myContext = context;
    	}

		@Override
		protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
			try {
				// On any failure of the default drawing, draws the dot3 bitmap centred on the
				// projected point, shifted left by half its width and up by half its height.
				super.drawMyLocation(canvas, mapView, lastFix, myLocation, when);
				
			} catch (Exception e) {
				// fall back to drawing a custom location dot centered on the position
				
				Point screenPts = mapView.getProjection().toPixels(myLocation, null);
				
				Bitmap customLocDot = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.dot3);
				
				canvas.drawBitmap(customLocDot, screenPts.x - customLocDot.getWidth() / 2, screenPts.y - customLocDot.getHeight() / 2, null);
				// Invalidating asks for another draw pass so the fallback dot follows new fixes.
				mapView.invalidate();
			}
		}
    	
    }
    
    private boolean getGPSStatus() {
    	// Reads the comma-separated list of allowed location providers. A null list becomes empty,
    	// which reports GPS off.
    	String allowedLocationProviders = Settings.System.getString(getContentResolver(), Settings.System.LOCATION_PROVIDERS_ALLOWED);
    		if (allowedLocationProviders == null) {
    		    allowedLocationProviders = "";
    	}
    	return allowedLocationProviders.contains(LocationManager.GPS_PROVIDER);
    }
    
    private class MySimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {
    	// Override the onLongPress() method so that our app performs some action 
		// when a user longclicks the MAp View
		public void onLongPress(MotionEvent ev) { 
			// The touch position is captured now as final values that the dialog callback can read
			// later.
			final int x = (int)ev.getX();
			final int y = (int)ev.getY();
			
			new AlertDialog.Builder(gps.this)
	    	.setIcon(R.drawable.anchor35)
			.setTitle(R.string.set_new_dest)
			.setMessage(R.string.replace_park_loc)
			
			.setPositiveButton(R.string.pop_up_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// convert screen coordinates to a map position
						manualParkGeo = mapView.getProjection().fromPixels(x, y);
						Location tempLoc = new Location(myLocation);
						double lat = manualParkGeo.getLatitudeE6()/1E6;
						double lon = manualParkGeo.getLongitudeE6()/1E6;
						tempLoc.setLatitude(lat);
						tempLoc.setLongitude(lon);
						parkCar(tempLoc);
					}
				})
				
			.setNegativeButton(R.string.pop_up_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
			}).show();
		}
    }

	/**
	 * These AdListener callbacks take no action, so ad loading and failures do not affect the map.
	 */
	public void onDismissScreen(Ad ad) {
		
	}

	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		
	}

	public void onLeaveApplication(Ad ad) {
		
	}

	public void onPresentScreen(Ad ad) {
		
	}

	public void onReceiveAd(Ad ad) {
		
	}
    
}
