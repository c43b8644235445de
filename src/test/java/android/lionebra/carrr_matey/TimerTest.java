/*
 * Drives the meter timer's screens, alarm, services and ringing activity in Robolectric and checks
 * what each one leaves behind. The pieces share state through the CarrrMateyTimerPrefs
 * preferences, where totalTimerKeeper holds the end time in wall-clock milliseconds and
 * TimerRunning says whether a timer is live, and also through the alarm manager, the
 * started-service queue and notification 1. Time moves only through minuteTick, which advances the
 * shadow clock and then broadcasts a minute tick so the countdowns recompute. Most tests set a
 * timer by constructing a TimerAlarm, and ring fires the alarm that it scheduled to reach
 * TimerNotifier.
 */
package android.lionebra.carrr_matey;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.widget.GridView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The meter timer: picking, setting, counting down and ringing. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
	private Context app;
	/**
	 * Shadow of the real alarm manager, so tests can read back the alarms TimerAlarm scheduled and
	 * fire them in ring.
	 */
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// gps keeps these in static fields, which can outlive a single test, so they are reset
		// here before each test whatever an earlier one left.
		gps.advancedWarningOff = false;
		gps.addressString = null;
		// The alarm's sound, as the device's media player knows it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alarm),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * The same preferences file the timer classes read and write; mode 0 is MODE_PRIVATE.
	 */
	private SharedPreferences timerPrefs() {
		return app.getSharedPreferences("CarrrMateyTimerPrefs", 0);
	}

	/** The switcher's last text: Robolectric's ViewAnimator keeps its own displayed index, so setText always fills child 1. */
	private static String shown(android.app.Activity screen, int switcher) {
		return ((TextView) ((TextSwitcher) screen.findViewById(switcher)).getChildAt(1)).getText().toString();
	}

	/**
	 * Idling the main looper after the click lets anything the click posts to the main thread run
	 * before the test asserts.
	 */
	private static void click(android.app.Activity screen, int id) {
		screen.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The clock moves first and the tick follows, because the countdowns recompute from the clock
	 * only when a tick arrives: a tick alone would show the same time, and a clock move alone
	 * would show nothing new.
	 */
	private void minuteTick(long minutes) {
		ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes));
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Pops the oldest intent from the application's started-service queue, or gives null when it
	 * is empty, so a call whose result is ignored discards the start that a TimerAlarm queued.
	 */
	private Intent nextService() {
		return shadowOf((android.app.Application) app).getNextStartedService();
	}

	/**
	 * Text of notification id 1, the countdown's; null before it is posted or once it is
	 * cancelled.
	 */
	private String notificationText() {
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void timerGridSetsPresetsOpensCustomAndCancels() {
		// Item 7 of the nine presets sets a one-hour timer, so the stored end is now plus 3600000
		// ms and the picker closes.
		TimerPicker picker = Robolectric.buildActivity(TimerPicker.class).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.myGrid);
		assertEquals(9, grid.getAdapter().getCount());
		long now = ShadowSystem.currentTimeMillis();
		shadowOf(grid).performItemClick(7);
		assertEquals(now + 3600000, timerPrefs().getLong("totalTimerKeeper", 0));
		assertTrue(picker.isFinishing());

		// Custom hands over to CustomTimer and closes; cancel closes without starting anything.
		picker = Robolectric.buildActivity(TimerPicker.class).setup().get();
		click(picker, R.id.custom_button);
		assertEquals(CustomTimer.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
		assertTrue(picker.isFinishing());

		picker = Robolectric.buildActivity(TimerPicker.class).setup().get();
		click(picker, R.id.cancel_button);
		assertTrue(picker.isFinishing());
		assertNull(shadowOf(picker).getNextStartedActivity());
	}

	@Test
	public void timeRemainingCountsDownEachMinuteAndStopsAtZero() {
		// The end is 2 h 5 min 30 s ahead and the spare 30 s never shows, so the screen reads 2
		// and 5; after 66 minutes, 59 min 30 s remain and it reads 0 and 59.
		timerPrefs().edit().putLong("totalTimerKeeper", ShadowSystem.currentTimeMillis() + 125 * 60000 + 30000).commit();
		ActivityController<TimerRemaining> controller = Robolectric.buildActivity(TimerRemaining.class).setup();
		TimerRemaining screen = controller.get();
		assertEquals("2", shown(screen, R.id.switcher_hours));
		assertEquals("5", shown(screen, R.id.switcher_minutes));
		minuteTick(66);
		assertEquals("0", shown(screen, R.id.switcher_hours));
		assertEquals("59", shown(screen, R.id.switcher_minutes));
		// Hidden for ten minutes, then back: it catches up and counts on.
		controller.pause().stop();
		minuteTick(10);
		// Resuming recomputes from the clock before any new tick, so 59 minus the 10 hidden
		// minutes gives 49.
		controller.restart().resume();
		assertEquals("49", shown(screen, R.id.switcher_minutes));
		minuteTick(1);
		assertEquals("48", shown(screen, R.id.switcher_minutes));
		// Sixty more minutes from 48 run past the end, and the counter clamps at 0 rather than
		// going negative.
		minuteTick(60);
		assertEquals("0", shown(screen, R.id.switcher_minutes));
		// Past the end the counter stays at 0:00 and no longer listens.
		timerPrefs().edit().putLong("totalTimerKeeper", ShadowSystem.currentTimeMillis() + 10 * 60000).commit();
		// With the end pushed ten minutes out, a listening screen would show the nine minutes left
		// after this tick, so a 0 proves the new end time is never read.
		minuteTick(1);
		assertEquals("0", shown(screen, R.id.switcher_minutes));
	}

	@Test
	public void timeRemainingSetClearAndCancel() {
		// Builds a running 30-minute timer, because the constructor alone schedules the alarm,
		// stores the prefs and starts the countdown, as the scheduling test below checks.
		new TimerAlarm(app, 0, 30, null);
		TimerRemaining screen = Robolectric.buildActivity(TimerRemaining.class).setup().get();
		click(screen, R.id.set_button);
		assertEquals(TimerPicker.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		screen = Robolectric.buildActivity(TimerRemaining.class).setup().get();
		// Clear stops the timer outright: the running flag goes false, the end time becomes 0 and
		// the scheduled alarm is removed.
		click(screen, R.id.clear_button);
		assertTrue(screen.isFinishing());
		assertFalse(timerPrefs().getBoolean("TimerRunning", true));
		assertEquals(0, timerPrefs().getLong("totalTimerKeeper", -1));
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		screen = Robolectric.buildActivity(TimerRemaining.class).setup().get();
		click(screen, R.id.cancel_button);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void customTimerBoundsItsCountersAndSets() {
		CustomTimer custom = Robolectric.buildActivity(CustomTimer.class).setup().get();
		// Counters start at 0:00. Hours stop at 0 going down, while minutes wrap from 0 to 59 and
		// back, so the timer is at 0:00 again before set.
		click(custom, R.id.button_minus);
		assertEquals("0", shown(custom, R.id.switcher_hours));
		click(custom, R.id.button_minus2);
		assertEquals("59", shown(custom, R.id.switcher_minutes));
		click(custom, R.id.button_plus2);
		assertEquals("0", shown(custom, R.id.switcher_minutes));
		click(custom, R.id.set_button);
		assertTrue(custom.isFinishing());
		// Setting 0:00 closes the screen but schedules no alarm.
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		custom = Robolectric.buildActivity(CustomTimer.class).setup().get();
		// One hour and two minutes, so set stores now plus 62 × 60000 ms.
		click(custom, R.id.button_plus);
		click(custom, R.id.button_plus2);
		click(custom, R.id.button_plus2);
		assertEquals("1", shown(custom, R.id.switcher_hours));
		assertEquals("2", shown(custom, R.id.switcher_minutes));
		long now = ShadowSystem.currentTimeMillis();
		click(custom, R.id.set_button);
		assertEquals(now + 62 * 60000, timerPrefs().getLong("totalTimerKeeper", 0));

		custom = Robolectric.buildActivity(CustomTimer.class).setup().get();
		click(custom, R.id.cancel_button);
		assertTrue(custom.isFinishing());
	}

	@Test
	public void settingATimerSchedulesStoresToastsAndStartsTheCountdown() {
		long now = ShadowSystem.currentTimeMillis();
		// A 10-minute timer warns early: the wake-up alarm fires 90000 ms before the stored end,
		// and advancedWarningOff stays false, which makes the ring a warning.
		new TimerAlarm(app, 0, 10, "1 Dock St");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(now + 600000 - 90000, alarm.getTriggerAtMs());
		assertEquals(now + 600000, timerPrefs().getLong("totalTimerKeeper", 0));
		assertTrue(timerPrefs().getBoolean("TimerRunning", false));
		assertFalse(app.getSharedPreferences("CarrrMateyPrefs", 0).getBoolean("advancedWarningOff", true));
		// When an address is passed, the toast leads with where the car docked; with null, as in
		// the next test, it gives the set time instead.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You've docked at:\n1 Dock St"));
		assertEquals(TimerServiceStarter.class.getName(), nextService().getComponent().getClassName());
	}

	@Test
	public void timersUnderSixMinutesRingAtTheEnd() {
		long now = ShadowSystem.currentTimeMillis();
		// Five minutes rings exactly at the end, and advancedWarningOff is stored true because
		// there is no early warning.
		new TimerAlarm(app, 0, 5, null);
		assertEquals(now + 300000, alarms.getNextScheduledAlarm().getTriggerAtMs());
		assertEquals(now + 300000, timerPrefs().getLong("totalTimerKeeper", 0));
		assertTrue(app.getSharedPreferences("CarrrMateyPrefs", 0).getBoolean("advancedWarningOff", false));
		assertEquals("Timer has been set for:\n0 hours 5 minutes.", ShadowToast.getTextOfLatestToast());
		// One hour with no minutes is long, and warns early.
		new TimerAlarm(app, 1, 0, null);
		// 3600000 − 90000: the hours count toward the length too, so 1:00 gets the early alarm
		// although its minutes are 0.
		assertEquals(now + 3600000 - 90000, alarms.getNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void serviceStarterStartsTheCountdownOnlyWhenNeeded() {
		// Three cases follow. Without the running flag the starter starts nothing; with the flag
		// set and TimerService listed as running it starts nothing either; with the flag set and
		// the service absent it starts TimerService and then stops itself.
		Robolectric.buildService(TimerServiceStarter.class).create();
		assertNull(nextService());

		timerPrefs().edit().putBoolean("TimerRunning", true).commit();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, TimerService.class);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// The shadow activity manager reports only the services set here, which is how the
		// starter's check for an already running TimerService is steered.
		shadowOf(am).setServices(Arrays.asList(running));
		Robolectric.buildService(TimerServiceStarter.class).create();
		assertNull(nextService());

		shadowOf(am).setServices(Arrays.<ActivityManager.RunningServiceInfo>asList());
		TimerServiceStarter starter = Robolectric.buildService(TimerServiceStarter.class).create().get();
		assertEquals(TimerService.class.getName(), nextService().getComponent().getClassName());
		assertTrue(shadowOf(starter).isStoppedBySelf());
	}

	@Test
	public void countdownNotificationRefreshesEachMinuteAndGoesAtZero() {
		new TimerAlarm(app, 2, 5, null);
		// Discards the TimerServiceStarter start that TimerAlarm queued, so the later null check
		// sees only starts made after this point.
		nextService();
		ServiceController<TimerService> service = Robolectric.buildService(TimerService.class).create();
		// Remaining time is shown as two-digit hours and minutes, so 2:05 reads 02:05, and the
		// notification is marked ongoing.
		assertEquals("Time remaining: 02:05", notificationText());
		assertTrue((shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1).flags
				& Notification.FLAG_ONGOING_EVENT) != 0);
		// 120 of the 125 minutes pass, leaving 00:05; five more reach zero, where the service
		// cancels notification 1, clears the running flag and stops itself.
		minuteTick(120);
		assertEquals("Time remaining: 00:05", notificationText());
		minuteTick(5);
		assertNull(notificationText());
		assertFalse(timerPrefs().getBoolean("TimerRunning", true));
		assertEquals(TimerService.class.getName(), shadowOf((android.app.Application) app).getNextStoppedService().getComponent().getClassName());
		// Stopped after the end, it stays down.
		service.destroy();
		assertNull(nextService());
	}

	@Test
	public void countdownServiceComesBackWhileATimerRuns() {
		new TimerAlarm(app, 0, 30, null);
		nextService();
		// Destroyed while TimerRunning is still true, the service queues TimerServiceStarter again
		// to bring itself back.
		Robolectric.buildService(TimerService.class).create().destroy();
		assertEquals(TimerServiceStarter.class.getName(), nextService().getComponent().getClassName());
	}

	/**
	 * Fires the next scheduled alarm's PendingIntent and idles so its broadcast is handled. That
	 * must start TimerNotifier, which is then built from that same intent so it sees the same
	 * extras.
	 */
	private TimerNotifier ring() throws Exception {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf((android.app.Application) app).getNextStartedActivity();
		assertEquals(TimerNotifier.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(TimerNotifier.class, started).setup().get();
	}

	@Test
	public void alarmRingsVibratesAndOkStopsBothAndClearsTheTimer() throws Exception {
		new TimerAlarm(app, 0, 5, null);
		TimerNotifier notifier = ring();
		// The player is read from the notifier's private field mMediaPlayer through
		// GpsTest.getField.
		MediaPlayer player = (MediaPlayer) GpsTest.getField(notifier, "mMediaPlayer");
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.meter_expired), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// END is the state a released player reaches, so OK both stopped and released the sound.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertTrue(shadowOf(vibrator).isCancelled());
		assertFalse(timerPrefs().getBoolean("TimerRunning", true));
		assertTrue(notifier.isFinishing());
	}

	@Test
	public void longTimersWarnBeforeTheyExpireAndBackStopsTheAlarm() throws Exception {
		// Twenty minutes is long enough to get the early alarm, so the dialog says the meter will
		// expire and shows the no_follow_up message.
		new TimerAlarm(app, 0, 20, null);
		TimerNotifier notifier = ring();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.meter_will_expire), shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(R.string.no_follow_up), shadowOf(dialog).getMessage().toString());
		// Backing out of the dialog stops the alarm as OK does.
		dialog.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) GpsTest.getField(notifier, "mMediaPlayer")).getState());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isCancelled());
		assertFalse(timerPrefs().getBoolean("TimerRunning", true));
		assertTrue(notifier.isFinishing());
	}

	@Test
	public void shortTimerStillSaysExpiredAfterTheMapStops() throws Exception {
		// The map activity runs with GPS on while the timer is set, then is paused and stopped
		// before the alarm fires; the ring must still read as expired, not as an early warning.
		GpsTest.gpsSetting(true);
		org.robolectric.android.controller.ActivityController<gps> map = Robolectric.buildActivity(gps.class).setup();
		new TimerAlarm(app, 0, 5, null);
		map.pause().stop();
		ring();
		assertEquals(app.getString(R.string.meter_expired), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
