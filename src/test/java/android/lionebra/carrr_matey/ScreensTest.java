/*
 * Checks the compass screen and the garage-note drawing screen under Robolectric. The compass test
 * registers a fake orientation sensor, sends GPS fixes and headings, and compares the distance
 * text and pointer rotation with Location's own distance and bearing; pausing must drop both
 * listeners. The garage tests draw strokes with synthetic touch events, render the view into a
 * bitmap to see which pixels carry ink, pick colours through ColorChoose, and reopen the screen to
 * check that the strokes and the colour were saved.
 */
package android.lionebra.carrr_matey;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The compass and the garage note, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void compassShowsTheDistanceAndPointsAtTheCar() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The activity registers for the default orientation sensor in onResume, so the sensor is
		// added before the activity is built.
		Sensor heading = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(heading);
		Intent toCar = new Intent(app, RadarActivity.class).putExtra("latitude", 37.8).putExtra("longitude", -122.4);
		ActivityController<RadarActivity> controller = Robolectric.buildActivity(RadarActivity.class, toCar).setup();
		RadarActivity radar = controller.get();
		TextView distance = (TextView) radar.findViewById(R.id.distance);
		ImageView pointer = (ImageView) radar.findViewById(R.id.radar);
		// No fix yet, so updateRadar returns early and the text stays empty.
		assertEquals("", distance.getText().toString());

		// A kilometre-odd south of the car, facing north: straight ahead.
		GpsTest.fix(37.79, -122.4, 10);
		// The expected distance comes from Location itself, so the check matches whatever
		// distanceTo and rounding give.
		Location here = new Location("");
		here.setLatitude(37.79);
		here.setLongitude(-122.4);
		Location car = new Location("");
		car.setLatitude(37.8);
		car.setLongitude(-122.4);
		assertEquals(Math.round(here.distanceTo(car)) + " m", distance.getText().toString());
		assertEquals(0, pointer.getRotation(), 0.5);
		// Facing east, the car is to the left.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(heading, new float[] {90, 0, 0}).build());
		// A bearing of 0 minus a heading of 90 gives -90.
		assertEquals(-90, pointer.getRotation(), 0.5);
		// West of the car, still facing east: straight ahead again.
		GpsTest.fix(37.8, -122.41, 10);
		// A bearing of about 90 minus a heading of 90 gives about 0.
		assertEquals(0, pointer.getRotation(), 0.5);
		// 0.01 degree of longitude at this latitude is under a kilometre.
		assertTrue(Integer.parseInt(distance.getText().toString().replace(" m", "")) < 1000);

		controller.pause();
		// onPause unregisters the sensor listener and removes the GPS updates.
		assertFalse(shadowOf(sensors).hasListener(radar));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	private static void stroke(MyView view, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Down, one move and up give a single straight stroke from the first point to the second.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** Whether the pixel differs from the note's grey background. */
	private static boolean inked(MyView view, int x, int y) {
		// Draws the view into an ARGB bitmap, which holds real pixels only under native graphics
		// mode.
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot.getPixel(x, y) != 0xFFAAAAAA;
	}

	private static int buttonColor(GarageSpaceFinger garage) {
		// The colour button's background is a ColorDrawable that holds the current ink colour.
		return ((ColorDrawable) garage.findViewById(R.id.color_button).getBackground()).getColor();
	}

	private static GarageSpaceFinger openGarage() {
		return Robolectric.buildActivity(GarageSpaceFinger.class).setup().get();
	}

	private static void pickColour(GarageSpaceFinger garage, int position) {
		garage.findViewById(R.id.color_button).performClick();
		ColorChoose chooser = (ColorChoose) ShadowDialog.getLatestDialog();
		assertTrue(chooser.isShowing());
		// A negative position cancels, which dismisses with no colour; otherwise the grid click
		// reports COLORS[position].
		if (position < 0) {
			chooser.findViewById(R.id.cancel_button).performClick();
		} else {
			shadowOf((GridView) chooser.findViewById(R.id.myGrid)).performItemClick(position);
		}
		ShadowLooper.idleMainLooper();
		assertFalse(chooser.isShowing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void garageNoteDrawsTakesAColourAndComesBackAfterDone() {
		GpsTest.gpsSetting(true);
		gps map = Robolectric.buildActivity(gps.class).setup().get();
		map.findViewById(R.id.harbor_button).performClick();
		assertEquals(GarageSpaceFinger.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

		// Opened directly with the same screen class the harbor button started.
		GarageSpaceFinger garage = openGarage();
		MyView note = (MyView) garage.findViewById(R.id.finger_draw_view);
		stroke(note, 20, 50, 150, 50);
		assertTrue(inked(note, 60, 50));
		// Position 4 gives 0xFF0000FF; the cancel that follows leaves that colour in place.
		pickColour(garage, 4);
		assertEquals(0xFF0000FF, buttonColor(garage));
		pickColour(garage, -1);
		assertEquals(0xFF0000FF, buttonColor(garage));
		// Menu.FIRST + 1 is Done, which saves and finishes; Menu.FIRST clears, which resets the
		// colour to transparent and erases the ink.
		shadowOf(garage).clickMenuItem(Menu.FIRST + 1);
		assertTrue(garage.isFinishing());

		// A new instance must read back both the colour and the stroke.
		garage = openGarage();
		assertEquals(0xFF0000FF, buttonColor(garage));
		assertTrue(inked((MyView) garage.findViewById(R.id.finger_draw_view), 60, 50));
		shadowOf(garage).clickMenuItem(Menu.FIRST);
		assertEquals(Color.TRANSPARENT, buttonColor(garage));
		assertFalse(inked((MyView) garage.findViewById(R.id.finger_draw_view), 60, 50));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void garageNoteDrawnAfterClearComesBackWhole() {
		ActivityController<GarageSpaceFinger> controller = Robolectric.buildActivity(GarageSpaceFinger.class).setup();
		GarageSpaceFinger garage = controller.get();
		MyView note = (MyView) garage.findViewById(R.id.finger_draw_view);
		stroke(note, 20, 50, 150, 50);
		shadowOf(garage).clickMenuItem(Menu.FIRST);
		// A touch the system takes back: its cancel must not cost the strokes after it.
		long t = SystemClock.uptimeMillis();
		note.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 100, 0));
		note.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_CANCEL, 20, 100, 0));
		stroke(note, 20, 150, 150, 150);
		// Leaving the screen saves it, as Done does, and the erased stroke is not saved.
		controller.pause();
		// Pausing alone triggers the save; ten preference entries remain for the one stroke drawn
		// after the clear.
		assertEquals(10, app.getSharedPreferences("savedPoints", 0).getAll().size());

		note = (MyView) openGarage().findViewById(R.id.finger_draw_view);
		// Both ends of the second stroke carry ink, and the cleared first stroke's midpoint does
		// not.
		assertTrue(inked(note, 30, 150));
		assertTrue(inked(note, 100, 150));
		assertFalse(inked(note, 60, 50));
	}

	@Test
	public void garageNoteOpensAndSavesWhereOtherAppsMayNotReadPreferences() {
		// From Android 7 on, asking for preferences other apps may read throws.
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		// With the target SDK raised, the screen opens and Done finishes without throwing, so
		// neither step asks for preferences other apps may read.
		GarageSpaceFinger garage = openGarage();
		stroke((MyView) garage.findViewById(R.id.finger_draw_view), 20, 50, 150, 50);
		shadowOf(garage).clickMenuItem(Menu.FIRST + 1);
		assertTrue(garage.isFinishing());
	}
}
