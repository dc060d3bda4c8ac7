/*
 * A started service that keeps rule inputs arriving: it registers one RuleIntentReceiver for
 * battery, headset, Wi-Fi supplicant, Bluetooth ACL, screen on/off and the app's SENSOR_MATCHED
 * action, watches calendar instances, and can listen to the orientation sensor. It rate-limits
 * calendar changes and orientation readings and turns them into the app broadcasts CALENDAR_CHECK
 * and SENSOR_MATCHED. onStartCommand sets rulePreference before the orientation code reads it, and
 * onDestroy undoes the registrations. Clients in the same process can bind and reach the instance
 * through LocalBinder.
 */
package com.zennolin.ProfileScheduler;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;

public class PSService extends Service {
	private RuleIntentReceiver receiver;
	private IntentFilter batteryFilter;
	private IntentFilter headsetFilter;
	private IntentFilter wifiFilter;
	private IntentFilter btConnectFilter;
	private IntentFilter btDisconnectFilter;
	private IntentFilter screenOnFilter;
	private IntentFilter screenOffFilter;
	private IntentFilter sensorMatchFilter;
	private CalendarObserver calendarObserver;

	/**
	 * Last saved orientation; a new reading is compared with it to detect a change.
	 */
	private String orientation = "non_flat";
	private long lastOrientationTime = 0;
	// wait 10 secs before processing new calendar change broadcast
	private long lastCalendarNotifyTime = 0;
	/**
	 * Minimum gap in ms between two calendar-check broadcasts.
	 */
	private long waitPeriod = 10000L;

	private SharedPreferences rulePreference;

	/**
	 * Static, assigned in onCreate before onStartCommand uses it.
	 */
	private static DebugLogger logger;
	private SensorManager mSensorManager;
	/**
	 * The same listener instance is registered and unregistered, so the unregisterListener call in
	 * onDestroy matches the registration.
	 */
	private SensorEventListener mSensorListener = new SensorChangeListener(this);

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("PSService", "onCreate");
		logger = DebugLogger.getInstance(this);
	}

	@Override
	public void onDestroy() {
		Log.d("PSService", "onDestroy");
		unregisterReceivers();
		unregisterCalendarObserver();

		if (mSensorManager != null) {
			mSensorManager.unregisterListener(mSensorListener);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Loaded on each start command; the orientation check and saveOrientation both need it.
		rulePreference = getSharedPreferences("RULE_PREF", 0);

		logger.writeLog("PSService - OnStartCommand", true);
		// Start commands can repeat; the filters and receiver are created only once, and the
		// calendar observer is replaced.
		registerReceivers();
		registerCalendarObserver();

		if (rulePreference.getBoolean("orientation_sensor",
				false)) {
			registerOrientationSensor();
		}

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	public void registerCalendarObserver() {
		try {

			// The old observer is removed first so repeated starts do not stack observers.
			if (calendarObserver != null) {
				getContentResolver().unregisterContentObserver(calendarObserver);
			}
			calendarObserver = new CalendarObserver();

			String path = "content://com.android.calendar/instances/when";
			Uri uri = Uri.parse(path);
			// Register the observer
			getContentResolver().registerContentObserver(uri, false,
					calendarObserver);
			Log.i("LOG", "register observer");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void registerReceivers() {
		// register BroadCastReceiver
		if (batteryFilter == null) {
			batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		}
		if (headsetFilter == null) {
			headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		}
		if (wifiFilter == null) {
			wifiFilter = new IntentFilter(
					WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		}
		if (btConnectFilter == null) {
			btConnectFilter = new IntentFilter(
					android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED);
		}
		if (btDisconnectFilter == null) {
			btDisconnectFilter = new IntentFilter(
					android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED);
		}
		if (sensorMatchFilter == null) {
			sensorMatchFilter = new IntentFilter("com.zennolin.action.SENSOR_MATCHED");
		}

		if (screenOnFilter == null) {
			screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		}

		if (screenOffFilter == null) {
			screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		}

		if (receiver == null) {
			receiver = new RuleIntentReceiver();
		}

		// One receiver serves all eight filters, so the single unregisterReceiver call removes
		// every registration.
		registerReceiver(receiver, headsetFilter);
		registerReceiver(receiver, batteryFilter);
		registerReceiver(receiver, wifiFilter);
		registerReceiver(receiver, btConnectFilter);
		registerReceiver(receiver, btDisconnectFilter);
		registerReceiver(receiver, sensorMatchFilter);
		registerReceiver(receiver, screenOnFilter);
		registerReceiver(receiver, screenOffFilter);

	}

	public void unregisterReceivers() {
		if (receiver == null) {
			receiver = new RuleIntentReceiver();
		}
		unregisterReceiver(receiver);
	}

	public void unregisterCalendarObserver() {
		getContentResolver().unregisterContentObserver(calendarObserver);
	}

	// broadcasts a calendar check when calendar instances change
	private class CalendarObserver extends ContentObserver {
		public CalendarObserver() {
			// No Handler is given, so onChange is not posted to any particular looper.
			super(null);

		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Only the first change in each 10 s window broadcasts, e.g. with the last send at
			// t=0, a change at t=4 s is dropped and one at t=12 s fires.
			if (System.currentTimeMillis() - lastCalendarNotifyTime > waitPeriod) {
				lastCalendarNotifyTime = System.currentTimeMillis();
				Log.i("LOG", "detected change in calendar: " + selfChange);
				Intent intent = new Intent("com.zennolin.action.CALENDAR_CHECK");
				sendBroadcast(intent, null);
			}
		}
	}

	private final IBinder binder = new LocalBinder();

	/**
	 * Returns the local binder of this service.
	 */
	@Override
	public IBinder onBind(Intent i) {
		return binder;
	}

	/**
	 * Extends Binder class to allow local calls to this service.
	 */
	public class LocalBinder extends Binder {
		PSService getService() {
			return PSService.this;
		}
	}
	
	/**
	 * ax, ay and az start at 0 on each call, so each component reduces to 0.8 of the raw value,
	 * e.g. values (1, 0, 0) give speed 0.8.
	 */
	private void logSpeed(SensorEvent event) {
		// low-pass filter with alpha 0.8, starting from zero

		float alpha = 0.8F;
		float ax = 0;
		float ay = 0;
		float az = 0;
		float x;
		float y;
		float z;

		ax = alpha * ax + (1 - alpha) * event.values[0];
		ay = alpha * ay + (1 - alpha) * event.values[1];
		az = alpha * az + (1 - alpha) * event.values[2];

		x = event.values[0] - ax;
		y = event.values[1] - ay;
		z = event.values[2] - az;

		double speed = Math.sqrt(x * x + y * y + z * z);
		logger.writeLog("speed (m2/s):" + speed, true);

	}
	
	public void registerOrientationSensor() {
		logger.writeLog("PSService - register sensor.", true);
		mSensorManager = (SensorManager) getSystemService(Service.SENSOR_SERVICE);
		// The last argument is a sampling period in microseconds, 10,000,000 µs = 10 s.
		mSensorManager
				.registerListener(mSensorListener, mSensorManager
						.getDefaultSensor(Sensor.TYPE_ORIENTATION),
						10000000);
	}

	// classifies pitch and roll as flat up, flat down or not flat
	final void onOrientationSensor(SensorEvent event) {

		String newOrientation = "non_flat";
		// A local with the same 10 s value hides the field of that name.
		long waitPeriod = 10000L;
		Calendar c = Calendar.getInstance();
		long elapsedTime = c.getTimeInMillis() - lastOrientationTime;

		float x = event.values[SensorManager.DATA_Y];
		float y = event.values[SensorManager.DATA_Z];

		// Flat up means pitch within ±5° and roll within ±4°. Flat down means pitch within 5° of
		// ±180° with the same roll range.
		if ((x > -5.0F && x < 5.0F)
				&& (y > -4.0F && y < 4.0F)) {
			newOrientation = "flat_up";
		} else if (((x > 175.0F && x <= 180.0F) || (x >= -180.0F && x < -175.0F))
				&& (y > -4.0F && y < 4.0F)) {
			newOrientation = "flat_down";
		}

		// && binds tighter than ||: the orientation is saved when it changed and more than 10 s
		// passed, or after more than 3 minutes even when unchanged.
		if (!orientation.equals(newOrientation) && elapsedTime > waitPeriod
				|| elapsedTime > 180000L) {

			logger.writeLog("PSService - getOrientation x:" + x + " y:" + y, true);
			orientation = newOrientation;
			lastOrientationTime = c.getTimeInMillis();
			saveOrientation(newOrientation);
		}
	}

	private void saveOrientation(String newOrientation) {

		SharedPreferences.Editor rulePrefEditor = rulePreference.edit();
		rulePrefEditor.putString("orientation", newOrientation);
		// commit writes synchronously, so the stored orientation is in place before the
		// SENSOR_MATCHED broadcast goes out.
		rulePrefEditor.commit();
		// fire a sensor match intent
		Intent intent = new Intent();
		intent.setAction("com.zennolin.action.SENSOR_MATCHED");
		sendBroadcast(intent);
		logger.writeLog("PSService- Orientation change:" + newOrientation, true);
	}

}
