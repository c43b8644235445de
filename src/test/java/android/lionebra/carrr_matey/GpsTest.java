/*
 * Drives the app's main map screen and the screens it opens under Robolectric. Each test starts
 * the activity, feeds it simulated GPS fixes, geocoder answers, clicks, map touches and menu
 * picks, and then checks the map, dialogs, toasts, started intents, stored rows and saved
 * preferences. Static fields on the gps class outlive one test in the same JVM, so setUp resets
 * them through a setter, direct assignment and reflection before any activity is built. The
 * helpers idle the main looper after each action, so posted callbacks have run before the
 * assertions read the results.
 */
package android.lionebra.carrr_matey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupMenu;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, each part started the way a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {
	private Context app;
	/**
	 * Kept so that tests can pause, resume and stop the same activity instance.
	 */
	private ActivityController<gps> controller;
	private gps activity;
	/**
	 * Looked up once in start(); every centre, zoom and overlay check reads this view.
	 */
	private MapView map;

	/** A fresh process: the app's statics as a new start finds them, GPS on, the network up. */
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Written before start(), so the activity finds GPS allowed when it is created; the
		// GPS-off tests overwrite it after this.
		gpsSetting(true);
		gps.setParkedFlag(false);
		// This field is cleared by reflection; the null target works because setField finds a
		// static field.
		setField(null, "haveCurrentLocation", false);
		gps.addressString = null;
		gps.advancedWarningOff = false;
	}

	/**
	 * Writes the allowed-providers system setting: the GPS provider name for on, an empty string
	 * for off.
	 */
	static void gpsSetting(boolean on) {
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.LOCATION_PROVIDERS_ALLOWED, on ? LocationManager.GPS_PROVIDER : "");
	}

	/**
	 * Always looks the field up on gps itself, so the target is null for a static field or a gps
	 * instance otherwise.
	 */
	static void setField(Object target, String name, Object value) throws Exception {
		Field f = gps.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	/**
	 * Unlike setField, uses the target's runtime class, so it reads private fields of any object,
	 * such as the activity's geocoder or an overlay's item list; the field must be declared on
	 * that exact class, not inherited.
	 */
	static Object getField(Object target, String name) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	/** A fix from the device's GPS. */
	static void fix(double lat, double lon, float accuracy) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		// Accuracy decides what the screen does with the fix, as fixesRecentreByAccuracy traces.
		loc.setAccuracy(accuracy);
		loc.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The shadow location manager hands the fix to the registered listeners; idling the looper
		// then runs anything posted to the main thread before the caller asserts.
		shadowOf(lm).simulateLocation(loc);
		ShadowLooper.idleMainLooper();
	}

	private void start() {
		// setup() takes the activity through create, start and resume, so its location listener is
		// registered before any fix is simulated.
		controller = Robolectric.buildActivity(gps.class).setup();
		activity = controller.get();
		map = (MapView) activity.findViewById(R.id.mapview1);
	}

	/** The geocoder's answer: one address, or none for a null line. */
	private void geocoderAnswers(String line) throws Exception {
		// getField reads the activity's own geocoder, so this helper only works after start().
		Address address = new Address(Locale.US);
		address.setAddressLine(0, line);
		// An empty list, not null, models a lookup that found nothing.
		shadowOf((Geocoder) getField(activity, "myGeocoder")).setFromLocation(line == null ? Arrays.<Address>asList() : Arrays.asList(address));
	}

	private static AlertDialog dialog() {
		// Returns only the most recently shown dialog, so callers read it right after the action
		// that shows it.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String title(AlertDialog d) {
		return shadowOf(d).getTitle().toString();
	}

	private static void press(AlertDialog d, int which) {
		// which is one of AlertDialog's BUTTON_ constants; the looper is idled because the
		// button's handler may post further work.
		d.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up at one point, 50 ms apart and with no looper idling between them, so the map
		// sees a tap and not a long press.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Parks at a good fix with the geocoder's answer, declining the timer. */
	private void parkAt(double lat, double lon, String address) throws Exception {
		// Accuracy 10 is within the parking limit, so the park button acts on this fix.
		fix(lat, lon, 10);
		geocoderAnswers(address);
		click(R.id.park_button);
		// Declining the timer offer ends the flow with the docked-address toast that the next test
		// reads.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
	}

	private Cursor rows() {
		// Rows come back newest first, as recentLocationsKeepOnlyTheFiveNewest checks.
		return new GpsDbAdapter(app).open().fetchAllLocations();
	}

	private String chooserText() {
		// Consumes the next started activity, so each call checks a fresh send; it fails when the
		// screen toasted instead of sending.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void mainScreenOpensAtTheDefaultSpotWithItsButtonsAndMenu() {
		start();
		// With no last-known fix, the map opens at a fixed centre, given in micro-degrees, at zoom
		// 12, with a single overlay.
		assertEquals(37774500, map.getMapCenter().getLatitudeE6());
		assertEquals(-122509000, map.getMapCenter().getLongitudeE6());
		assertEquals(12, map.getZoomLevel());
		assertEquals(1, map.getOverlays().size());
		assertNotNull(activity.findViewById(R.id.admob_ad));
		for (int id : new int[] {R.id.park_button, R.id.find_button, R.id.zoom_in_button, R.id.zoom_out_button, R.id.harbor_button}) {
			assertTrue(activity.findViewById(id).hasOnClickListeners());
		}
		// A PopupMenu supplies a real Menu, so onCreateOptionsMenu can be called directly and
		// inflate into it.
		Menu menu = new PopupMenu(activity, map).getMenu();
		activity.onCreateOptionsMenu(menu);
		for (int id : new int[] {R.id.MANAGE_TIMER, R.id.SHOW_LOCS, R.id.CLEAR, R.id.MAP_MODE, R.id.sub_SEND_EMAIL,
				R.id.sub_SEND_CURRENT, R.id.sub_MORE_APPS, R.id.sub_ABOUT, R.id.EXIT}) {
			assertNotNull(menu.findItem(id));
		}
	}

	@Test
	public void mainScreenOpensAtTheLastKnownFix() {
		Location last = new Location(LocationManager.GPS_PROVIDER);
		last.setLatitude(51.5);
		last.setLongitude(-0.12);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
		start();
		// In E6 units, 51.5 degrees becomes 51500000 and -0.12 becomes -120000.
		assertEquals(51500000, map.getMapCenter().getLatitudeE6());
		assertEquals(-120000, map.getMapCenter().getLongitudeE6());
	}

	@Test
	public void fixesRecentreByAccuracy() throws Exception {
		start();
		// At 100 m accuracy the map still recentres on the fix and zooms to 19.
		fix(40.0, -74.0, 100);
		assertEquals(40000000, map.getMapCenter().getLatitudeE6());
		assertEquals(19, map.getZoomLevel());
		// At 500 m the fix is past the follow limit, so the centre stays at 40 degrees.
		fix(42.0, -74.0, 500);
		assertEquals(40000000, map.getMapCenter().getLatitudeE6());
		// Between 40 m and 300 m the map follows, but the fix is not yet good enough to park at.
		click(R.id.park_button);
		assertEquals(app.getString(R.string.no_gps), title(dialog()));
		// At 20 m the fix is within the parking limit and sets haveCurrentLocation.
		fix(40.0, -74.0, 20);
		assertTrue((Boolean) getField(activity, "haveCurrentLocation"));
	}

	@Test
	public void gpsOffAsksToTurnItOn() {
		gpsSetting(false);
		start();
		AlertDialog d = dialog();
		assertEquals(app.getString(R.string.gps_disabled), title(d));
		assertEquals(app.getString(R.string.turn_gps_on), shadowOf(d).getMessage().toString());
		// The neutral button is the one that opens the location settings screen.
		press(d, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void dropAnchorMarksStoresAndOffersATimer() throws Exception {
		start();
		// A 10 m fix, good enough to park at, and the spot the marker must show.
		fix(37.8, -122.4, 10);
		// A coarse fix moves the map but is not parked at: the marker stays with the stored spot.
		fix(37.9, -122.3, 100);
		geocoderAnswers("1 Dock St");
		click(R.id.park_button);
		// Overlay 0 is there from the start; parking adds the marker overlay at index 1.
		assertEquals(2, map.getOverlays().size());
		// Reads the overlay's private mItemList by reflection to get the marker's point: 37.8 from
		// the good fix, not 37.9 from the coarse one.
		GeoPoint marker = ((List<OverlayItem>) getField(map.getOverlays().get(1), "mItemList")).get(0).getPoint();
		assertEquals(37.8, marker.getLatitudeE6() / 1E6, 1E-5);
		Cursor c = rows();
		assertTrue(c.moveToFirst());
		assertEquals("1 Dock St", c.getString(c.getColumnIndexOrThrow(GpsDbAdapter.KEY_ADDRESS)));
		// Latitude is stored as text, so it is compared as the string "37.8".
		assertEquals("37.8", c.getString(c.getColumnIndexOrThrow(GpsDbAdapter.KEY_LATITUDE)));
		AlertDialog timer = dialog();
		assertEquals(app.getString(R.string.pop_up_park), title(timer));
		press(timer, AlertDialog.BUTTON_POSITIVE);
		// Yes on the timer offer starts TimerPicker for a result.
		assertEquals(TimerPicker.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void dropAnchorAgainAsksFirstAndNoTimerToastsTheAddress() throws Exception {
		start();
		parkAt(37.8, -122.4, "1 Dock St");
		assertEquals("You've docked at:\n1 Dock St", ShadowToast.getTextOfLatestToast());
		geocoderAnswers("2 Pier Rd");
		click(R.id.park_button);
		AlertDialog replace = dialog();
		assertEquals(app.getString(R.string.park_loc_already_set), title(replace));
		// No keeps the first park: addressString still holds the old address although the geocoder
		// now answers differently.
		press(replace, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("1 Dock St", gps.addressString);
		click(R.id.park_button);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("2 Pier Rd", gps.addressString);
		// Parking again replaces the marker overlay instead of adding a third one.
		assertEquals(2, map.getOverlays().size());
	}

	private String newestAddress() {
		Cursor c = rows();
		assertTrue(c.moveToFirst());
		return c.getString(c.getColumnIndexOrThrow(GpsDbAdapter.KEY_ADDRESS));
	}

	@Test
	public void dropAnchorWithoutAnAddressStoresLatLon() throws Exception {
		start();
		parkAt(37.8, -122.4, "1 Dock St");
		// The lookup finds nothing: the coordinates, not the last park's address, stand in.
		fix(37.75, -122.5, 10);
		geocoderAnswers(null);
		click(R.id.park_button);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("37.75, -122.5", newestAddress());
		assertEquals("37.75, -122.5", gps.addressString);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the stored text is the coordinates again, as the next assertion
		// shows.
		shadowOf(cm).setActiveNetworkInfo(null);
		fix(37.5, -122.25, 10);
		click(R.id.park_button);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("37.5, -122.25", newestAddress());

		// ParkMaster, the same flow outside the map screen.
		Location spot = new Location(LocationManager.GPS_PROVIDER);
		spot.setLatitude(37.25);
		spot.setLongitude(-122.75);
		new ParkMaster(activity).parkCar(spot);
		assertEquals("37.25, -122.75", newestAddress());
	}

	@Test
	public void longPressParksAtThePressedPoint() throws Exception {
		start();
		fix(37.8, -122.4, 10);
		geocoderAnswers("3 Quay");
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
		// Only the down event is sent; idling the looper past the long-press timeout lets the
		// map's long-press handling fire.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
		AlertDialog confirm = dialog();
		assertEquals(app.getString(R.string.set_new_dest), title(confirm));
		// Taken before the confirm, from the same projection the map uses, so the expected point
		// matches the pressed pixel.
		GeoPoint pressed = map.getProjection().fromPixels(10, 20);
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, map.getOverlays().size());
		Cursor c = rows();
		assertTrue(c.moveToFirst());
		assertEquals(pressed.getLatitudeE6() / 1E6, Double.parseDouble(c.getString(c.getColumnIndexOrThrow(GpsDbAdapter.KEY_LATITUDE))), 1E-6);
		// Pixel row 20 lies near the top of a map centred on 37.8, so the parked latitude comes
		// out north of that fix.
		assertTrue(pressed.getLatitudeE6() > 37800000);
	}

	@Test
	public void tapOnTheMarkerToastsTheDockedAddress() throws Exception {
		start();
		parkAt(37.8, -122.4, "1 Dock St");
		// One pixel off the view's centre, where the marker sits after parking at the fix the map
		// is centred on.
		float x = map.getWidth() / 2f + 1, y = map.getHeight() / 2f + 1;
		tap(x, y);
		assertEquals("Docked Location: \n\n1 Dock St", ShadowToast.getTextOfLatestToast());
		// With no address, a tap on the marker shows the fallback string instead.
		gps.addressString = null;
		tap(x, y);
		assertEquals(app.getString(R.string.arrr), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void findGivesItsDialogsThenMapOrCompass() throws Exception {
		start();
		// Find without a fix reports no GPS; with a fix but no park, it reports not parked yet.
		click(R.id.find_button);
		assertEquals(app.getString(R.string.no_gps), title(dialog()));
		fix(37.8, -122.4, 10);
		click(R.id.find_button);
		assertEquals(app.getString(R.string.not_parked_yet), title(dialog()));
		parkAt(37.8, -122.4, "1 Dock St");
		fix(37.81, -122.41, 10);
		click(R.id.find_button);
		Intent popUp = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PopUp.class.getName(), popUp.getComponent().getClassName());

		// PopUp is built on its own to check the result code its map button sets; -2 then drives
		// the map branch of the main screen.
		PopUp chooser = Robolectric.buildActivity(PopUp.class).setup().get();
		chooser.findViewById(R.id.map_button).performClick();
		assertEquals(-2, shadowOf(chooser).getResultCode());
		shadowOf(activity).receiveResult(popUp, -2, new Intent());
		Intent directions = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// saddr is the current fix and daddr the parked spot; dirflg=w asks for walking
		// directions.
		assertTrue(directions.getDataString().contains("saddr=37.81,-122.41&daddr=37.8,-122.4"));
		assertTrue(directions.getDataString().contains("dirflg=w"));

		// Result code 2 picks the compass, which receives the parked spot as the double extras
		// RadarActivity reads.
		shadowOf(activity).receiveResult(popUp, 2, new Intent());
		Intent compass = shadowOf(activity).getNextStartedActivity();
		assertEquals(RadarActivity.class.getName(), compass.getComponent().getClassName());
		assertEquals(37.8, compass.getDoubleExtra("latitude", 0), 1E-9);
		assertEquals(-122.4, compass.getDoubleExtra("longitude", 0), 1E-9);
	}

	@Test
	public void zoomButtonsZoomAndStopRecentringUntilThePause() {
		start();
		fix(40.0, -74.0, 20);
		click(R.id.zoom_out_button);
		click(R.id.zoom_out_button);
		// Two zoom-outs from 19 give 17, and one zoom-in gives 18.
		assertEquals(17, map.getZoomLevel());
		click(R.id.zoom_in_button);
		assertEquals(18, map.getZoomLevel());
		// After a manual zoom, new fixes neither recentre nor re-zoom the map.
		fix(41.0, -74.0, 20);
		assertEquals(40000000, map.getMapCenter().getLatitudeE6());
		assertEquals(18, map.getZoomLevel());
		// Pausing and resuming restores following: the next fix recentres to 41 and zooms back to
		// 19.
		controller.pause().resume();
		fix(41.0, -74.0, 20);
		assertEquals(41000000, map.getMapCenter().getLatitudeE6());
		assertEquals(19, map.getZoomLevel());
	}

	@Test
	public void recentLocationsPickBecomesTheDestination() throws Exception {
		GpsDbAdapter db = new GpsDbAdapter(app).open();
		db.storeLocation("10.5", "20.5", "Old Wharf");
		// Rows are stored before start so that the list has content; the id of the newer row is
		// the one the pick must return.
		long newest = db.storeLocation("11.5", "21.5", "New Wharf");
		db.close();
		start();
		shadowOf(activity).clickMenuItem(R.id.SHOW_LOCS);
		Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(GpsListActivity.class.getName(), list.getComponent().getClassName());

		ActivityController<GpsListActivity> lc = Robolectric.buildActivity(GpsListActivity.class).setup();
		GpsListActivity locations = lc.get();
		assertEquals(2, locations.getListView().getCount());
		View first = locations.getListAdapter().getView(0, null, locations.getListView());
		assertEquals("New Wharf", ((android.widget.TextView) first.findViewById(R.id.text1)).getText().toString());
		// Row 0 is the newest; clicking it asks for confirmation, and Yes sets RESULT_OK with that
		// row's id.
		shadowOf(locations.getListView()).performItemClick(0);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(locations).getResultCode());
		Intent picked = shadowOf(locations).getResultIntent();
		assertEquals(newest, picked.getLongExtra("rowId", -1));

		// Passing the result back makes the picked row the destination: a marker appears, and the
		// email link uses its coordinates.
		shadowOf(activity).receiveResult(list, Activity.RESULT_OK, picked);
		assertEquals(2, map.getOverlays().size());
		shadowOf(activity).clickMenuItem(R.id.sub_SEND_EMAIL);
		assertTrue(chooserText().contains("q=11.5,21.5"));
	}

	@Test
	public void recentLocationsPickLeavesTheCurrentFixAlone() throws Exception {
		start();
		parkAt(37.8, -122.4, "1 Dock St");
		shadowOf(activity).clickMenuItem(R.id.SHOW_LOCS);
		// Only the destination changes; the send-current link still uses the last fix at 37.8,
		// -122.4.
		Intent picked = new Intent().putExtra("latitude", 11.5).putExtra("longitude", 21.5).putExtra("rowId", 1L);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
		shadowOf(activity).clickMenuItem(R.id.sub_SEND_CURRENT);
		assertTrue(chooserText().contains("q=37.8,-122.4+(Me)"));
	}

	@Test
	public void recentLocationsClearTableEmptiesTheList() {
		GpsDbAdapter db = new GpsDbAdapter(app).open();
		db.storeLocation("10.5", "20.5", "Old Wharf");
		db.close();
		GpsListActivity locations = Robolectric.buildActivity(GpsListActivity.class).setup().get();
		Menu menu = new PopupMenu(locations, locations.getListView()).getMenu();
		locations.onCreateOptionsMenu(menu);
		// Item 0 is the clear-table entry: it empties the table and finishes the list screen.
		locations.onOptionsItemSelected(menu.getItem(0));
		assertTrue(locations.isFinishing());
		assertEquals(0, rows().getCount());
	}

	@Test
	public void recentLocationsKeepOnlyTheFiveNewest() {
		GpsDbAdapter db = new GpsDbAdapter(app).open();
		// Seven rows are stored; only the five newest, Spot 7 down to Spot 3, are kept.
		for (int i = 1; i <= 7; i++) {
			db.storeLocation(Integer.toString(i), "0", "Spot " + i);
		}
		Cursor c = db.fetchAllLocations();
		assertEquals(5, c.getCount());
		c.moveToFirst();
		assertEquals("Spot 7", c.getString(c.getColumnIndexOrThrow(GpsDbAdapter.KEY_ADDRESS)));
		c.moveToLast();
		assertEquals("Spot 3", c.getString(c.getColumnIndexOrThrow(GpsDbAdapter.KEY_ADDRESS)));
		// returnLastLatitude parses the newest row's text "7" to 7.0.
		assertEquals(7.0, db.returnLastLatitude(), 0);
	}

	@Test
	public void readingStoredCoordinatesClosesItsCursors() {
		final List<Cursor> handedOut = new ArrayList<Cursor>();
		// The subclass records every cursor the adapter hands out, so the test can check that each
		// reader closed the one it used.
		GpsDbAdapter db = new GpsDbAdapter(app) {
			@Override
			public Cursor fetchAllLocations() {
				Cursor c = super.fetchAllLocations();
				handedOut.add(c);
				return c;
			}

			@Override
			public Cursor fetchLocation(long rowId) {
				Cursor c = super.fetchLocation(rowId);
				handedOut.add(c);
				return c;
			}
		}.open();
		long row = db.storeLocation("1.5", "2.5", "Spot");
		assertEquals(1.5, db.fetchLatitude(row), 0);
		assertEquals(2.5, db.fetchLongitude(row), 0);
		assertEquals(1.5, db.returnLastLatitude(), 0);
		assertEquals(2.5, db.returnLastLongitude(), 0);
		// One cursor per read, four in all; a read that bypassed these two fetch methods would
		// leave this count short.
		assertEquals(4, handedOut.size());
		for (Cursor c : handedOut) {
			assertTrue(c.isClosed());
		}
	}

	@Test
	public void clearForgetsTheSpot() throws Exception {
		start();
		parkAt(37.8, -122.4, "1 Dock St");
		// Clear removes the marker overlay and forgets the park, so find reports not parked yet.
		shadowOf(activity).clickMenuItem(R.id.CLEAR);
		assertEquals(1, map.getOverlays().size());
		click(R.id.find_button);
		assertEquals(app.getString(R.string.not_parked_yet), title(dialog()));
	}

	@Test
	public void mapModeTogglesSatellite() {
		start();
		shadowOf(activity).clickMenuItem(R.id.MAP_MODE);
		assertTrue(map.isSatellite());
		// Each pick of the item flips satellite mode, so a second pick turns it back off.
		shadowOf(activity).clickMenuItem(R.id.MAP_MODE);
		assertFalse(map.isSatellite());
	}

	@Test
	public void aboutOpensTheAboutScreen() {
		start();
		shadowOf(activity).clickMenuItem(R.id.sub_ABOUT);
		Intent about = shadowOf(activity).getNextStartedActivity();
		assertEquals(About.class.getName(), about.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(About.class, about).setup().get();
		// The About layout's version view must show the version string resource.
		assertEquals(app.getString(R.string.version), ((android.widget.TextView) screen.findViewById(R.id.version)).getText().toString());
	}

	@Test
	public void emailSendsMapsLinksOrToasts() throws Exception {
		start();
		shadowOf(activity).clickMenuItem(R.id.sub_SEND_EMAIL);
		// Before any park, sending the spot toasts; before any fix, sending the current position
		// toasts.
		assertEquals("Please Drop Anchor First", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(R.id.sub_SEND_CURRENT);
		assertEquals("No GPS Signal", ShadowToast.getTextOfLatestToast());
		parkAt(37.8, -122.4, "1 Dock St");
		fix(37.9, -122.3, 10);
		shadowOf(activity).clickMenuItem(R.id.sub_SEND_EMAIL);
		// The parked spot goes out as a maps query labelled My Carrr, and the current fix as one
		// labelled Me.
		assertTrue(chooserText().contains("http://maps.google.com/maps?q=37.8,-122.4+(My+Carrr)"));
		shadowOf(activity).clickMenuItem(R.id.sub_SEND_CURRENT);
		assertTrue(chooserText().contains("q=37.9,-122.3+(Me)"));
	}

	@Test
	public void moreAppsOpensTheMarketSearch() {
		start();
		shadowOf(activity).clickMenuItem(R.id.sub_MORE_APPS);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertTrue(market.getDataString().startsWith("market://search"));
	}

	/** Refuses System.exit; left uninstrumented so that its checks do not call back into Robolectric. */
	@DoNotInstrument
	static class NoExit extends SecurityManager {
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			// Turns System.exit into an exception that exit() catches.
			throw new SecurityException("exit " + status);
		}
	}

	/** Runs the menu's Exit, saying Yes to a dialog it shows, and says whether the app asked to exit. */
	private boolean exit() {
		SecurityManager old = System.getSecurityManager();
		// The previous manager is restored in finally, so later tests run with it whatever happens
		// here.
		System.setSecurityManager(new NoExit());
		try {
			shadowOf(activity).clickMenuItem(R.id.EXIT);
			press(dialog(), AlertDialog.BUTTON_POSITIVE);
			// Reached only when neither the click nor the Yes press called System.exit.
			return false;
		} catch (SecurityException e) {
			return true;
		} finally {
			System.setSecurityManager(old);
		}
	}

	@Test
	public void exitSavesStopsAndExits() throws Exception {
		start();
		parkAt(37.8, -122.4, "1 Dock St");
		// Clears the parking dialogs, so dialog() inside exit() finds the one Exit shows.
		ShadowAlertDialog.reset();
		assertTrue(exit());
		assertTrue(activity.isFinishing());
		// Exit saves the parked flag in CarrrMateyPrefs and removes the GPS listener.
		assertTrue(app.getSharedPreferences("CarrrMateyPrefs", 0).getBoolean("alreadyParkedFlag", false));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void exitWithGpsOffOffersTheSettingsFirst() {
		gpsSetting(false);
		start();
		assertTrue(exit());
		// With GPS off, the dialog Exit shows is the GPS-on offer, and Yes opens location settings
		// as well as exiting.
		assertEquals(app.getString(R.string.gps_on), title(dialog()));
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void parkedSpotComesBackAfterStopAndNewStart() throws Exception {
		start();
		parkAt(37.8, -122.4, "1 Dock St");
		// stop() lets the activity save; setUp() then wipes the statics as a new process would, so
		// whatever comes back must come from preferences and the database.
		controller.pause().stop();
		setUp();
		start();
		assertEquals(2, map.getOverlays().size());
		assertEquals("1 Dock St", gps.addressString);
		shadowOf(activity).clickMenuItem(R.id.sub_SEND_EMAIL);
		// Saved as floats.
		assertTrue(chooserText().contains("q=37.79999"));
	}

	@Test
	public void pickedRowIdComesBackAfterStopAndNewStart() throws Exception {
		GpsDbAdapter db = new GpsDbAdapter(app).open();
		// More digits than a float keeps, so the link tells the row's text apart from saved
		// floats.
		long row = db.storeLocation("12.3456789", "45.6789012", "Far Cove");
		db.close();
		start();
		shadowOf(activity).clickMenuItem(R.id.SHOW_LOCS);
		Intent picked = new Intent().putExtra("latitude", 12.3456789).putExtra("longitude", 45.6789012).putExtra("rowId", row);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
		controller.pause().stop();
		// The picked row id is saved in preferences; -5 is only a default that fails the check.
		assertEquals(row, app.getSharedPreferences("CarrrMateyPrefs", 0).getLong("rowId", -5));
		setUp();
		start();
		// The row's full text, not the saved floats, gives the destination.
		shadowOf(activity).clickMenuItem(R.id.sub_SEND_EMAIL);
		assertTrue(chooserText().contains("q=12.3456789,45.6789012"));
	}
}
