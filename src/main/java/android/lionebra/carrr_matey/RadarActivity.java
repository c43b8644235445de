package android.lionebra.carrr_matey;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Compass to the car: the distance from the current fix, and the pointer turned toward the car
 * from the fix's bearing less the device's heading. The car's position comes as the double extras
 * "latitude" and "longitude".
 */
public class RadarActivity extends Activity implements LocationListener, SensorEventListener {
	private LocationManager lm;
	private SensorManager sm;
	private Location myDestination;
	private Location myLocation = null;
	private float heading = 0;
	private TextView distanceText;
	private ImageView radar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radar);
		distanceText = (TextView) findViewById(R.id.distance);
		radar = (ImageView) findViewById(R.id.radar);

		myDestination = new Location(LocationManager.GPS_PROVIDER);
		myDestination.setLatitude(getIntent().getDoubleExtra("latitude", 0));
		myDestination.setLongitude(getIntent().getDoubleExtra("longitude", 0));

		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		super.onPause();
		lm.removeUpdates(this);
		sm.unregisterListener(this);
	}

	private void updateRadar() {
		// No distance and no turn until the first fix.
		if (myLocation == null) {
			return;
		}
		distanceText.setText(Math.round(myLocation.distanceTo(myDestination)) + " m");
		radar.setRotation(myLocation.bearingTo(myDestination) - heading);
	}

	public void onLocationChanged(Location loc) {
		myLocation = loc;
		updateRadar();
	}

	public void onSensorChanged(SensorEvent event) {
		// The orientation sensor gives the heading in degrees east of north as values[0].
		heading = event.values[0];
		updateRadar();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	public void onProviderDisabled(String provider) {}
	public void onProviderEnabled(String provider) {}
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
