/*
 * Records where the user parked: a confirm dialog can come first, then the location is turned into
 * an address where possible, stored through GpsDbAdapter, and followed by a dialog that either
 * opens TimerPicker or shows the address in a toast. The constructor also refreshes a shared
 * static flag for network availability.
 */
package android.lionebra.carrr_matey;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class ParkMaster{
	/**
	 * Static, so each new ParkMaster overwrites the value seen by every other class that reads it.
	 */
	public static boolean haveInternetConnection = true;
	private Context passedContext;
	
	public ParkMaster(Context ctx){
		
		passedContext = ctx;
		ConnectivityManager myCM = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Internet connection checking code
        NetworkInfo myNI = myCM.getActiveNetworkInfo();
        // No active network gives null here, and that counts as no connection.
        haveInternetConnection = myNI != null ? myNI.isAvailable() : false;
		
	}
	
	/**
	 * Asks before replacing an existing park location; only the Yes button goes on to parkCar.
	 */
	public void alreadyParked(final Location parkLoc){

		new AlertDialog.Builder(passedContext)
		.setIcon(R.drawable.anchor35)
		.setTitle(R.string.park_loc_already_set)
		.setMessage(R.string.replace_park_loc)
		.setPositiveButton(R.string.pop_up_yes, new OnClickListener() {

		    public void onClick(DialogInterface dialog, int whichButton) {
		        
		    	parkCar(parkLoc);
		    }})
		 .setNegativeButton(R.string.pop_up_cancel, new OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		        // nothing
		    }})
		 .show();
	}
	
	/**
	 * Geocoding is tried first; when it gives nothing, the address text is the coordinates, e.g.
	 * 12.5 and 3.25 give "12.5, 3.25".
	 */
	public void parkCar(final Location parkLoc){
		String addressString = null;
		try{
			Geocoder myGeo = new Geocoder(passedContext);
			// An empty result list or no network makes this throw. The address then stays null,
			// and the coordinates below stand in for it.
			addressString = myGeo.getFromLocation(parkLoc.getLatitude(), parkLoc.getLongitude(), 1).get(0).getAddressLine(0);
		}catch(Exception e){
			Toast.makeText(passedContext, "Address couldn't be determined: \n" + e.toString(), Toast.LENGTH_SHORT).show();
		}
										
		if(addressString == null){
			addressString = Double.toString(parkLoc.getLatitude()) + ", " + Double.toString(parkLoc.getLongitude());
		}
		// The adapter is opened, written and closed within this call, so no database handle stays
		// open after it.
		GpsDbAdapter myAdapter = new GpsDbAdapter(passedContext);
		myAdapter.open();
		myAdapter.storeLocation(Double.toString(parkLoc.getLatitude()), 
				Double.toString(parkLoc.getLongitude()),
				addressString);
		myAdapter.close();
		setTimerPopUp(addressString);
	}
	
	/**
	 * Yes opens the TimerPicker activity; No shows the address instead.
	 */
	public void setTimerPopUp(final String address){
		new AlertDialog.Builder(passedContext)
		.setIcon(R.drawable.clock4small3)
		.setTitle(R.string.pop_up_park)
		.setPositiveButton(R.string.pop_up_yes, new OnClickListener() {

		    public void onClick(DialogInterface dialog, int whichButton) {
		        Intent i = new Intent(passedContext, TimerPicker.class);
		        passedContext.startActivity(i);
		    }})
		 .setNegativeButton(R.string.pop_up_no, new OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		        makeToast(address);
		        
		    }})
		 .show();
		
	}
	
	private void makeToast(String address){
		// Any failure to show the toast is ignored, so pressing No never crashes.
		try{
			Toast.makeText(passedContext, "You've docked at:\n" + address, Toast.LENGTH_LONG).show();
		}catch(Exception e){
		}
	}


}
