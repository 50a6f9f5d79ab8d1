/*
 * Exercises the running service through StartupActivity. The morning alarm intent fetches the
 * forecast for the last known place, or the next network fix, from a local weather server and
 * posts a notification saying whether an umbrella is needed. A registered tag touch followed by
 * accelerometer readings starts or ends a GPS watch, and while watching, NMEA sentences and fixes
 * lead to the forgotten-umbrella warning. awaitNotification polls because the notification can
 * come late.
 */
package com.ixbevik.ua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.net.Uri;

import java.io.IOException;
import java.util.Collections;

import nfc.UltralightTag;
import weather.WeatherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UmbrellaAlertServiceTest {
	/**
	 * Hex 04A1 is the entry setUp puts in tagList, so this tag counts as registered.
	 */
	private static final byte[] UMBRELLA = {0x04, (byte) 0xA1};
	/** Eight satellites in use; then four in view, the first with an SNR of 30. */
	private static final String GGA = "$GPGGA,220000,3540.8,N,13946.0,E,1,08,0.9,40.0,M,39.0,M,,*70";
	private static final String GSV = "$GPGSV,2,1,08,01,40,083,30,02,17,308,20,03,07,344,10,04,13,180,12*70";
	private Phone phone;
	private UmbrellaAlertService service;
	private ShadowLocationManager locations;
	private Sensor accelerometer;
	private WeatherServer weather;

	@Before
	public void setUp() {
		UmbrellaAlertModule.tagList.clear();
		UmbrellaAlertModule.tagList.add("04A1");
		phone = new Phone();
		// ActivityManager now lists the service as running for any code that checks.
		phone.serviceRunning();
		service = phone.service.get();
		locations = shadowOf((LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// A registered accelerometer lets the readings sent in touch reach the listeners
		// registered for it.
		shadowOf((SensorManager) phone.app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
	}

	@After
	public void tearDown() {
		// Tests without a weather server leave it null.
		if (weather != null) weather.stop();
	}

	@Test
	public void morningRainNotifiesAndStartsGpsWatch() throws IOException, InterruptedException {
		// Only the GPS last fix is set; the request sends it in millionths of a degree, so
		// 35.681236 becomes 35681236.
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, place(LocationManager.GPS_PROVIDER, 35.681236, 139.767125, 10));
		weather("雨", "晴れ");
		morning();
		assertEquals("今日は傘いります。", awaitNotification().tickerText);
		assertEquals(Collections.singletonList("35681236,139767125"), weather.places);
		assertTrue(gpsWatched());
	}

	@Test
	public void morningWithoutRainTodayOrAnswerNotifiesSo() throws IOException, InterruptedException {
		locations.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, place(LocationManager.PASSIVE_PROVIDER, 35.0, 135.0, 10));
		// Today is the first day given, so rain tomorrow alone still means no umbrella.
		weather("晴れ", "雨");
		morning();
		assertEquals("今日は傘いらない。", awaitNotification().tickerText);
		assertFalse(gpsWatched());

		weather.stop();
		// With the server gone the request fails; the earlier notification is cleared so the wait
		// sees only the new one.
		notificationManager().cancelAll();
		morning();
		assertTrue(awaitNotification().tickerText.toString().startsWith("データ取得失敗"));
	}

	@Test
	public void morningWithoutKnownPlaceAsksForNextNetworkFix() throws IOException, InterruptedException {
		weather("雨");
		morning();
		// There is no last known place, so the place sent comes from this network fix: 34.5 and
		// 135.25 become 34500000 and 135250000.
		locations.simulateLocation(place(LocationManager.NETWORK_PROVIDER, 34.5, 135.25, 500));
		assertEquals("今日は傘いります。", awaitNotification().tickerText);
		assertEquals(Collections.singletonList("34500000,135250000"), weather.places);
	}

	@Test
	public void tagTouchedWhileRunningWatchesOrStopsByHowUmbrellaMoves() {
		// A last Y of -9.8 gives the put toast and starts the GPS watch; 9.8 gives the take toast
		// and stops it.
		ActivityController<StartupActivity> startup = touch(UMBRELLA, -9.8f);
		assertTrue(startup.get().isFinishing());
		assertEquals(R.id.put_layout, ShadowToast.getLatestToast().getView().getId());
		assertTrue(gpsWatched());

		touch(UMBRELLA, 9.8f);
		assertEquals(R.id.take_layout, ShadowToast.getLatestToast().getView().getId());
		assertFalse(gpsWatched());

		// An ID missing from tagList gets only the unregistered toast, and the watch stays off.
		touch(new byte[] {0x01, 0x02}, -9.8f);
		assertEquals("未登録の傘です。", ShadowToast.getTextOfLatestToast());
		assertFalse(gpsWatched());
	}

	@Test
	public void forgottenUmbrellaWarnsOnceSatelliteSeenAndFixGood() {
		service.start(100, 7, 0);
		touch(UMBRELLA, -9.8f);
		// The distance passed to start becomes the GPS request's minimum update distance.
		assertEquals(100, locations.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0);
		nmea(GGA);
		nmea(GSV);
		// GGA, then GSV, then a 40 m fix together bring the warning.
		fix(35.68, 139.76, 40);

		Notification warning = notificationManager().getActiveNotifications()[0].getNotification();
		assertEquals("傘を忘れていませんか？", warning.tickerText);
		assertEquals(Uri.parse("android.resource://com.ixbevik.ua/2130968576"), warning.sound);
		// Off for 0 ms, then five 500 ms buzzes separated by 100 ms pauses.
		assertArrayEquals(new long[] {0, 500, 100, 500, 100, 500, 100, 500, 100, 500}, warning.vibrate);
		assertFalse(gpsWatched());
	}

	@Test
	public void noWarningBeforeStrongSatelliteOrWithCoarseFix() {
		service.start(100, 7, 0);
		touch(UMBRELLA, -9.8f);
		// Each fix here misses one of the warning's conditions: the first comes before any NMEA,
		// the second after GSV came before GGA, and the third is 60 m coarse.
		fix(35.68, 139.76, 10);
		nmea(GSV);
		nmea(GGA);
		fix(35.69, 139.77, 10);
		nmea(GSV);
		fix(35.70, 139.78, 60);
		assertEquals(0, notificationManager().getActiveNotifications().length);
		assertTrue(gpsWatched());
	}

	/** The weather server's stand-in, with these days' conditions, takes the app's requests. */
	private void weather(String... days) throws IOException {
		weather = new WeatherServer(days);
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Plain HTTP made through HttpURLConnection goes to the proxy, so whatever weather host
		// the app names, the request reaches this local server.
		System.setProperty("http.proxyPort", String.valueOf(weather.port()));
	}

	/** The daily alarm's intent reaches StartupActivity while the service runs. */
	private void morning() {
		service.start(50, 7, 0);
		AlarmManager alarms = (AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE);
		// The alarm's PendingIntent holds the intent that the system would send to StartupActivity
		// in the morning.
		Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertTrue(phone.open(StartupActivity.class, alarm).get().isFinishing());
	}

	/** The tag touched while the service runs, then four accelerometer readings, the last with this Y. */
	private ActivityController<StartupActivity> touch(byte[] id, float y) {
		// setClass makes the NFC intent explicit, so it opens StartupActivity.
		Intent discovered = UltralightTag.touch(NfcAdapter.ACTION_NDEF_DISCOVERED, id).setClass(phone.app, StartupActivity.class);
		ActivityController<StartupActivity> startup = phone.open(StartupActivity.class, discovered);
		SensorManager sensors = (SensorManager) phone.app.getSystemService(Context.SENSOR_SERVICE);
		// Three readings of 1 come first, then the chosen Y, all on the Y axis only.
		for (float value : new float[] {1, 1, 1, y}) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, value, 0}).build());
		}
		return startup;
	}

	private void nmea(String sentence) {
		locations.simulateNmeaMessage(sentence, System.currentTimeMillis());
		// Runs main-looper work queued after the message.
		phone.idle();
	}

	private void fix(double latitude, double longitude, float accuracy) {
		locations.simulateLocation(place(LocationManager.GPS_PROVIDER, latitude, longitude, accuracy));
		phone.idle();
	}

	private boolean gpsWatched() {
		// The service itself is the GPS LocationListener.
		return locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(service);
	}

	private Notification awaitNotification() throws InterruptedException {
		// Up to 500 tries of 20 ms, about ten seconds, idling each time so work posted to the main
		// looper can run.
		for (int tries = 0; tries < 500; tries++) {
			phone.idle();
			if (notificationManager().getActiveNotifications().length > 0) return notificationManager().getActiveNotifications()[0].getNotification();
			Thread.sleep(20);
		}
		throw new AssertionError("no notification");
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static Location place(String provider, double latitude, double longitude, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		return location;
	}
}
