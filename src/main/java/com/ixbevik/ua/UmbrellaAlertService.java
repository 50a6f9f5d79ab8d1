/*
 * Runs a rain reminder: at a set time each day it checks the weather for the current location and,
 * if rain is forecast, starts GPS tracking and posts a notification once a good enough fix arrives
 * after the device has moved. A bound client calls start to schedule the daily wake-up that
 * relaunches StartupActivity, and receiveAlerm to get a location and launch WeatherCheckTask,
 * whose result may call startAlerm. findTag reads the accelerometer after a tag scan and starts or
 * stops the same tracking. The location, NMEA and sensor callbacks share the flag fields below,
 * which decide what each location fix does.
 */
package com.ixbevik.ua;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

public class UmbrellaAlertService extends Service implements LocationListener,
		SensorEventListener, OnNmeaMessageListener {

	public static final String ACTION = "Umbrella Alert Service";

	private LocationManager locationManager;
	private NotificationManager notificationManager;
	private SensorManager sensorManager;
	private AlarmManager alarmManager;
	/**
	 * Used both as the GPS minimum update distance in metres and as the accuracy limit: a fix must
	 * be accurate to within half of it.
	 */
	private int _distance;
	/**
	 * True while waiting for any fix to feed weatherCheck, rather than for the reminder fix; reset
	 * by onPostExecute and startAlerm.
	 */
	private boolean _alermGps;
	/**
	 * Counts accelerometer events skipped before one is judged.
	 */
	private int _sensorCount;
	private String _tagid;
	/**
	 * Stays true after startAlerm until a GSV sentence reports a satellite with SNR above 25 while
	 * satellites are in use; blocks the reminder until then.
	 */
	private boolean _firstGPS;
	/**
	 * Satellites in use, taken from the latest GGA sentence; GSV signal checks are ignored while
	 * it is 0.
	 */
	private int _useGps = 0;

	@Override
	public void onCreate() {

		super.onCreate();
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

		// 動作検査のログ出力
		System.out.println("####### service onCreate() process:"
				+ android.os.Process.myPid() + " task:"
				+ android.os.Process.myTid());
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops location and NMEA listening, then cancels the daily alarm; the intent must match
		// start's in action, type and component and use request code 0 so that cancel finds the
		// same PendingIntent.
		stopAlerm();
		Intent intent = new Intent(this, StartupActivity.class);
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, "UmbrellaAlarm");
		PendingIntent pending = PendingIntent.getActivity(this, 0,
				intent, 0);
		alarmManager.cancel(pending);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new UmbrellaAlertBinder();
	}

	@Override
	public void onRebind(Intent intent) {
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	class UmbrellaAlertBinder extends Binder {
		UmbrellaAlertService getService() {
			return UmbrellaAlertService.this;
		}
	}

	public void findTag(String tagid) {
		_tagid = tagid;
		// Resetting the count makes each scan skip its first three readings again.
		_sensorCount = 0;
		List<Sensor> l = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (l.size() > 0) {
			Sensor s = l.get(0);
			sensorManager.registerListener(this, s,
					SensorManager.SENSOR_DELAY_GAME);
		}
	}

	/**
	 * Schedules a repeating wake-up that opens StartupActivity at hour:min every 24 hours.
	 */
	public void start(int distance, int hour, int min) {
		_distance = distance;
		Intent intent = new Intent(this, StartupActivity.class);
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, "UmbrellaAlarm");
		PendingIntent pending = PendingIntent.getActivity(this, 0,
				intent, 0);

		Calendar cal = Calendar.getInstance();
		// If that time has already passed today, the first alarm moves to tomorrow; at 08:30 with
		// 07:00, 510 >= 420, so it fires tomorrow at 07:00:00. An equal time also counts as
		// passed.
		if (cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE) >= hour
				* 60 + min)
			cal.add(Calendar.DATE, 1);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE), hour, min, 0);

		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				cal.getTimeInMillis(), 1000 * 60 * 60 * 24, pending);

	}

	/**
	 * Tries the GPS, network and passive providers' last fixes in that order; if none has one, it
	 * waits for a live network fix, which onLocationChanged sends to weatherCheck because
	 * _alermGps is set.
	 */
	public void receiveAlerm() {

		Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc == null)
			loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (loc == null)
			loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		if (loc != null) {
			weatherCheck(loc);
		} else {
			// Clears any running tracking first so that only the one-shot network request is
			// active.
			stopAlerm();
			_alermGps = true;
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, UmbrellaAlertService.this);
		}

	}

	private void startAlerm() {
		// Removing earlier listeners first avoids registering this listener twice.
		stopAlerm();
		_firstGPS = true;
		_alermGps = false;
		_useGps = 0;
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, _distance, this);
		locationManager.addNmeaListener(this);
	}

	private void stopAlerm() {
		locationManager.removeUpdates(this);
		locationManager.removeNmeaListener(this);
	}

	private void weatherCheck(Location loc) {
		// Coordinates become integer microdegrees, truncated: 35.6812 becomes 35681200.
		long lat = (long)(loc.getLatitude() * 1e6);
		long lon = (long)(loc.getLongitude() * 1e6);

		new WeatherCheckTask().execute(new String[]{"http://www.google.com/ig/api?weather=,,,"  + lat + "," + lon + "&hl=ja"});
	}

	@Override
	public void onLocationChanged(Location location) {
		// 動作検査のログ出力
		System.out.println("####### service onCreate()" + " lat:" + location.getLatitude()
				+ " lon:" + location.getLongitude() + " acc:"
				+ location.getAccuracy() + " has:" + location.hasAccuracy());
		// One-shot path from receiveAlerm: stop updates after the first fix and check the weather.
		if (_alermGps) {
			locationManager.removeUpdates(this);
			weatherCheck(location);
		} else {
			// Needs a strong satellite seen and, when _distance is positive, accuracy of at most
			// half of it; with 100, 50 passes and 50.1 does not.
			if (!_firstGPS && (_distance <= 0 || !(location.getAccuracy() > _distance / 2))) {
				// Stopping here means each startAlerm yields at most one reminder.
				stopAlerm();

				Notification notification = new Notification(
						R.drawable.ic_launcher, "傘を忘れていませんか？",
						System.currentTimeMillis());
				// ステータスパネルに通知を表示する
				notification.setLatestEventInfo(getApplicationContext(),
						"傘を忘れていませんか？" + location.getAccuracy(),
						"NFC Umbrella", null);

				notification.flags = Notification.FLAG_AUTO_CANCEL;

				notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.se_maoudamashii_chime11);
				// Alternating off and on times in milliseconds: no delay, then five 500 ms
				// vibrations with 100 ms gaps.
				long[] ls = new long[10];
				ls[0] = 0;
				ls[1] = 500;
				ls[2] = 100;
				ls[3] = 500;
				ls[4] = 100;
				ls[5] = 500;
				ls[6] = 100;
				ls[7] = 500;
				ls[8] = 100;
				ls[9] = 500;
				notification.vibrate = ls;

				notificationManager.notify(R.string.app_name, notification);
			}
		}
	}

	public class WeatherCheckTask extends AsyncTask<String, String, String> {

		/**
		 * Returns the whole body read as Shift-JIS with line breaks removed, or an empty string on
		 * a non-200 reply or any exception.
		 */
		@Override
		protected String doInBackground(String... params) {
			// 今日の天気を取得する
			String result = "";
			HttpURLConnection connection = null;
			try {
				URL u = new URL(params[0]);
				connection = (HttpURLConnection)u.openConnection();
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream(), "Shift-JIS"));
					result = "";
					String line;
					while ((line = rd.readLine()) != null)
						result += line;
					rd.close();
				}
			} catch(Exception ex) {
			} finally {
				if (connection != null) connection.disconnect();
			}
			return result;
		}

		protected void onPostExecute(String result) {
			String msg;
			try {
				// If the tag is absent, indexOf gives -1 and substring throws, so an empty or odd
				// reply falls to the failure message.
				String s = result.substring(result.indexOf("<forecast_conditions>"));

				// Only a rain character inside the first forecast block counts.
				if (s.indexOf("雨") != -1 && s.indexOf("雨") <= s.indexOf("</forecast_conditions>")) {
					msg = "今日は傘いります。";
					startAlerm();
				}
				else
					msg = "今日は傘いらない。";
			}
			catch (Exception ex) {
				msg = "データ取得失敗" + ex.getMessage();
			}


			Notification notification = new Notification(
					R.drawable.ic_launcher, msg,
					System.currentTimeMillis());
			// ステータスパネルに通知を表示する
			notification.setLatestEventInfo(getApplicationContext(),
					msg, "NFC Umbrella", null);

			// デフォルトの通知音をセットする
			notification.defaults = Notification.DEFAULT_ALL;

			notification.flags = Notification.FLAG_AUTO_CANCEL;

			notificationManager.notify(R.string.app_name, notification);
			// Cleared after every result so that later fixes follow the reminder path.
			_alermGps = false;

		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// PROVIDER_DISABLED に変化
	}

	@Override
	public void onProviderEnabled(String provider) {
		// PROVIDER_ENABLED に変化
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// PROVIDER_OUT_OF_SERVICE から PROVIDER_TEMPORARILY_UNAVAILABLE、もしくはその逆の変化
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

			// Skips the first three readings; the fourth is judged, after which the listener is
			// removed.
			if (_sensorCount < 3) {
				_sensorCount++;
				return;
			}

			sensorManager.unregisterListener(this);

			if (_tagid.length() > 0) {
				if (UmbrellaAlertModule.tagList.contains(_tagid)) {

					// The sign of the Y-axis acceleration decides between putting down and picking
					// up.
					if (event.values[1] < 0) {
						// 置いた
						startAlerm();

						LayoutInflater inflater = (LayoutInflater) getApplicationContext()
								.getSystemService(LAYOUT_INFLATER_SERVICE);
						View layout = inflater.inflate(R.layout.put, null);

						Toast toast = new Toast(getApplicationContext());
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.setView(layout);
						toast.show();

					} else if (UmbrellaAlertModule.tagList.contains(_tagid)) {
						// 取った
						stopAlerm();

						LayoutInflater inflater = (LayoutInflater) getApplicationContext()
								.getSystemService(LAYOUT_INFLATER_SERVICE);
						View layout = inflater.inflate(R.layout.take, null);

						Toast toast = new Toast(getApplicationContext());
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.setView(layout);
						toast.show();

					}
				}
				else {
					Toast toast = Toast.makeText(getApplicationContext(),
							"未登録の傘です。", Toast.LENGTH_SHORT);
					toast.show();
				}
				// Clearing the tag means a later reading judges nothing until findTag sets a new
				// one.
				_tagid = "";
			}

		}

	}

	@Override
	public void onNmeaMessage(String nmea, long timestamp) {

		// 受信したNMEAを分割
		String [] data = nmea.split(",");

		// Short or malformed sentences throw on indexing or parsing and are ignored by the empty
		// catch.
		try {
			// 衛星の捕捉状況を取得
			if( data[0].equals("$GPGSV") && _useGps > 0 ) {
				// Fields 7, 11, 15 and 19 of GSV hold the SNR of the four satellites listed; the
				// last may carry the checksum after '*', which is cut off before parsing.
				if (data[7].indexOf("*")!=-1) data[7]=data[7].split("\\*")[0];
				if (data[7].length() > 0 && Integer.parseInt(data[7]) > 25) {
					_firstGPS = false;
				}
				if (data[11].indexOf("*")!=-1) data[11]=data[11].split("\\*")[0];
				if (data[11].length() > 0 && Integer.parseInt(data[11]) > 25) {
					_firstGPS = false;
				}
				if (data[15].indexOf("*")!=-1) data[15]=data[15].split("\\*")[0];
				if (data[15].length() > 0 && Integer.parseInt(data[15]) > 25) {
					_firstGPS = false;
				}
				if (data[19].indexOf("*")!=-1) data[19]=data[19].split("\\*")[0];
				if (data[19].length() > 0 && Integer.parseInt(data[19]) > 25) {
					_firstGPS = false;
				}
			}
			// 受信している衛星数を取得
			else if( data[0].equals("$GPGGA") ){
				// GGA field 7 is the number of satellites used in the fix.
				_useGps = Integer.parseInt(data[7]);
			}
		} catch( Exception e ){}

	}



}
