/*
 * Records a track as a started service driven by intents whose "cmd" extra names the step. connect
 * scans for ANT+ heart-rate sensors through an Ant subclass whose callbacks store heart-rate and
 * HRV figures in fields; begin opens a .trk file; start asks for GPS fixes; exit closes the file,
 * releases the sensors and stops GPS. Each fix updates distance, ascent and break time, is written
 * to the file once begin has run, and is broadcast with the stored figures. A one-second ticker
 * also broadcasts while a sensor is connected. Ant callbacks, GPS fixes and the ticker all run on
 * the main looper, so the fields are shared without locking.
 */
package com.cyratia.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.cyratia.gpx.TrkReader;
import com.cyratia.gpx.TrkWriter;

import java.io.File;

/******************************************************************************
** DataService 													         **
** 															 **
** The track recorder: GPS fixes into a .trk file, the ANT+ HR-Sensor,    **
** figures broadcast to the activities and the provider service           **
**********************************************************************************/

public class DataService extends Service {

	// service
	Handler handler;

	// ant
	Ant ant = null;
	/**
	 * Holds only "scanning", "connected", "disconnected" or "stopped" once a message has come, and
	 * "" before; connect() reads it to avoid a second scan.
	 */
	String hrate_state = "";

	// hr data
	int   current_hrate = -1;
	/**
	 * -1 until the first reading; begin_track resets it to the current reading, so the maximum
	 * covers one track.
	 */
	int   max_hrate     = -1;

	// hrv data
	int   hrv_time      = 0;
	/**
	 * Copies of the figures of the last RR-interval event; hrv_time is in ms, truncated from Ant's
	 * float sum.
	 */
	int   hrv_artefacts = 0;
	/**
	 * -1 means no interval yet, which the main screen shows as "--"; hrv_rmssd uses -1 the same
	 * way.
	 */
	float hrv_rr        = -1;
	float hrv_sdnn      = 0;
	float hrv_rmssd     = -1;
	float hrv_pnn50     = 0;

	// gps
	LocationManager location_manager;
	/**
	 * Null until start_track registers it and again after exit, so start_track registers at most
	 * one listener at a time.
	 */
	LocationListener location_listener = null;

	// track
	String   trk_name   = "";
	File     trk_file   = null;
	/**
	 * Null before begin and after exit; add_fix writes points only while it is set.
	 */
	TrkWriter trk_writer = null;
	/**
	 * "stopped", "moving" or "break", sent to the activities with every change.
	 */
	String   state      = "stopped";
	Location first_loc  = null;
	Location last_loc   = null;
	/**
	 * Metres from Location.distanceTo; ascent is in metres and break_time in ms of fix time.
	 */
	double   distance   = 0;
	double   ascent     = 0;
	long     break_time = 0;

	/******************************************************************************
	** log text																 **
	******************************************************************************/
	private void log(String msg) {
		Log.v("sTracksLog", msg);
	}

	/******************************************************************************
	** service																	 **
	******************************************************************************/

	@Override
	public IBinder onBind(Intent intent) {
		// No binding: clients send commands through startService and get the results as
		// broadcasts.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The ticker and every handler post of this service run on this main-thread handler.
		handler = new Handler(Looper.getMainLooper());
		location_manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents without a "cmd" extra are ignored.
		if ( intent == null || intent.getStringExtra("cmd") == null )
			return START_NOT_STICKY;

		String cmd = intent.getStringExtra("cmd");
		String p1 = intent.getStringExtra("param1");
		String p2 = intent.getStringExtra("param2");
		log("DataService: " + cmd + " " + p1 + " " + p2);

		if ( cmd.equals("connect") )
			connect();
		else if ( cmd.equals("ant_connect") ) {
			// Ignored until a connect has created ant; p2 must be the sensor number in decimal, as
			// Ant parses it with Integer.parseInt.
			if ( "hrate".equals(p1) && ant != null )
				ant.connectToHeartRateDevice(p2);
		}
		else if ( cmd.equals("update_config") )
			update_config(p1);
		else if ( cmd.equals("begin") )
			begin_track(p1);
		else if ( cmd.equals("start") )
			start_track();
		else if ( cmd.equals("exit") ) {
			// exit runs first so the track file is finished and the provider gets "stopped" before
			// the service ends.
			exit();
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Removes the ticker so no trackpoint broadcasts follow the end of the service.
		handler.removeCallbacks(ticker);
		super.onDestroy();
	}

	/******************************************************************************
	** config: key=value into the preferences									 **
	******************************************************************************/

	void update_config(String param) {
		if ( param == null ) return;
		// The split is at the first '=', so "a=b=c" stores "b=c" under key "a"; without '='
		// nothing is stored.
		int pos = param.indexOf('=');
		if ( pos < 0 ) return;
		SharedPreferences prefs = getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE);
		// The value is stored as a string whatever it looks like; commit writes it before
		// returning.
		prefs.edit().putString(param.substring(0, pos), param.substring(pos + 1)).commit();
	}

	/******************************************************************************
	** ant																		 **
	******************************************************************************/

	void connect() {
		// One Ant lives as long as the service; later connects reuse it.
		if ( ant == null ) {
			ant = new Ant(this) {
				@Override
				public void writeLog(String txt) {
					log("ANT: " + txt);
				}
				@Override
				public void handleDeviceMessage(String dev, int id, String msg, String value) {
					if ( dev.equals("hrate") ) {
						// Messages such as "device", "state", "battery" and "connect_failed" are
						// broadcast but leave hrate_state unchanged.
						if ( msg.equals("scanning") || msg.equals("connected") || msg.equals("disconnected") || msg.equals("stopped") )
							hrate_state = msg;
						if ( msg.equals("connected") ) {
							// Removing first keeps a reconnect from running two tickers at once.
							handler.removeCallbacks(ticker);
							handler.postDelayed(ticker, 1000);
						}
						if ( msg.equals("disconnected") || msg.equals("stopped") ) {
							handler.removeCallbacks(ticker);
							// -1 makes the broadcasts show no current heart rate.
							current_hrate = -1;
						}
					}
					// Every device message, whatever its kind, reaches the activities under this
					// action.
					Intent intent = new Intent("STRACKS_UPDATE_DEVICE_MESSAGE");
					intent.putExtra("device", dev);
					intent.putExtra("id", id);
					intent.putExtra("msg", msg);
					intent.putExtra("val", value);
					send(intent);
				}
				@Override
				public void handleHeartRateEvent(int id, long ms, int hrate, long evt_num) {
					current_hrate = hrate;
					if ( hrate > max_hrate ) max_hrate = hrate;
				}
				@Override
				public void handleRRIntervalEvent(int id, long ms, float t, int atfs, float rr, float avg_rr,
											 float sdnn, float rmssd, float pNN50) {
					// Only stored here; the next ticker or fix broadcast carries these values.
					hrv_time = (int)t;
					hrv_artefacts = atfs;
					hrv_rr = rr;
					hrv_sdnn = sdnn;
					hrv_rmssd = rmssd;
					hrv_pnn50 = pNN50;
				}
			};
		}
		// A second connect while scanning or connected starts no second scan.
		if ( !hrate_state.equals("scanning") && !hrate_state.equals("connected") )
			ant.startScanning("hrate");
	}

	// every second while the HR-Sensor is connected
	Runnable ticker = new Runnable() {
		@Override
		public void run() {
			// Stamped with wall-clock time, while the position extras still come from the last
			// fix.
			send_trackpoint(System.currentTimeMillis());
			handler.postDelayed(this, 1000);
		}
	};

	/******************************************************************************
	** track																	 **
	******************************************************************************/

	void begin_track(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), "sTracks");
		dir.mkdirs();
		trk_name = name;
		// The name becomes the file name, for example "run" gives sTracks/run.trk.
		trk_file = new File(dir, name + ".trk");
		trk_writer = new TrkWriter(trk_file);
		trk_writer.begin_track(name, null);
		// Clears the figures of any earlier track so elapsed time, distance, ascent and breaks
		// start from zero.
		first_loc = null;
		last_loc = null;
		distance = 0;
		ascent = 0;
		break_time = 0;
		max_hrate = current_hrate;
	}

	void start_track() {
		if ( location_listener == null ) {
			location_listener = new LocationListener() {
				@Override
				public void onLocationChanged(Location loc) {
					add_fix(loc);
				}
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) { }
				@Override
				public void onProviderEnabled(String provider) { }
				@Override
				public void onProviderDisabled(String provider) { }
			};
			try {
				// Fixes at most once per second with no minimum distance, delivered on the main
				// looper; a missing location permission is only logged.
				location_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, location_listener, Looper.getMainLooper());
			} catch ( SecurityException e ) {
				log("DataService: " + e.toString());
			}
		}
		// Reported as moving at once, before the first fix arrives.
		set_state("moving");
	}

	void add_fix(Location loc) {
		String new_state = "moving";
		if ( last_loc != null ) {
			// The same place more than 10 s later is a break, as TrkReader reads it. A fix there
			// within 10 s is neither written nor kept as last_loc, so a longer stand adds up.
			if ( loc.getLongitude() == last_loc.getLongitude() && loc.getLatitude() == last_loc.getLatitude()
					&& loc.getAltitude() == last_loc.getAltitude() ) {
				// Example: fixes at one place at 0 s, 5 s and 12 s; the 5 s fix is dropped (dt
				// 5000), the 12 s fix gives dt 12000 against the 0 s fix, adds 12000 ms to
				// break_time and is written with state "break".
				long dt = loc.getTime() - last_loc.getTime();
				if ( dt <= 10000 ) {
					send_trackpoint(loc.getTime());
					return;
				}
				break_time += dt;
				new_state = "break";
			}
			else {
				// Distance grows only between fixes at different places; a break adds none.
				distance += last_loc.distanceTo(loc);
				// only rises count as ascent
				if ( loc.getAltitude() > last_loc.getAltitude() )
					ascent += loc.getAltitude() - last_loc.getAltitude();
			}
		}
		else
			first_loc = loc;
		// On the first fix first_loc and last_loc are the same, so elapsed time starts at 0.
		last_loc = loc;

		// current_hrate is written as -1 when no sensor reading is present.
		if ( trk_writer != null )
			trk_writer.add_point(loc.getTime(), loc, loc.getAltitude(), distance, loc.getSpeed(), ascent, current_hrate, 0);

		// The trackpoint goes out before the provider update that carries the new state.
		send_trackpoint(loc.getTime());
		set_state(new_state);
	}

	void set_state(String new_state) {
		state = new_state;
		send_provider();
	}

	void exit() {
		if ( trk_writer != null ) {
			// The writer is finished before TrkReader reads the file, so the info line covers the
			// whole track.
			trk_writer.finish_track();
			new TrkReader(trk_file).createInfoLine();
			// Cleared so a second exit does not finish the file again.
			trk_writer = null;
		}
		if ( ant != null )
			ant.stopScanning("all");
		handler.removeCallbacks(ticker);
		if ( location_listener != null )
			location_manager.removeUpdates(location_listener);
		// Cleared so a later start_track registers a new listener.
		location_listener = null;
		// The main screen reads this state to offer starting a new track.
		set_state("stopped");
	}

	/******************************************************************************
	** broadcasts																 **
	******************************************************************************/

	void send(Intent intent) {
		// Limits the broadcast to receivers of this app.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	long elapsed_time() {
		// 0 before the first fix; otherwise the span between first and last fix, breaks included.
		if ( first_loc == null ) return 0;
		return last_loc.getTime() - first_loc.getTime();
	}

	/**
	 * Each ternary takes the type of its Location getter, so lon, lat and alt go out as double and
	 * spd and acc as float; receivers must read them with the matching getter.
	 */
	void send_trackpoint(long time) {
		Intent intent = new Intent("STRACKS_UPDATE_TRACKPOINT");
		intent.putExtra("time", time);
		intent.putExtra("lon", last_loc == null ? 0 : last_loc.getLongitude());
		intent.putExtra("lat", last_loc == null ? 0 : last_loc.getLatitude());
		intent.putExtra("alt", last_loc == null ? 0 : last_loc.getAltitude());
		intent.putExtra("spd", last_loc == null ? 0 : last_loc.getSpeed());
		intent.putExtra("acc", last_loc == null ? 0 : last_loc.getAccuracy());
		// -1 when no sensor reading is present, or after a disconnect.
		intent.putExtra("hrt", current_hrate);
		intent.putExtra("hrtmax", max_hrate);
		intent.putExtra("hrvt", hrv_time);
		intent.putExtra("artefacts", hrv_artefacts);
		intent.putExtra("hrr", hrv_rr);
		intent.putExtra("sdnn", hrv_sdnn);
		intent.putExtra("rmssd", hrv_rmssd);
		intent.putExtra("pnn50", hrv_pnn50);
		intent.putExtra("dist", distance);
		intent.putExtra("asc", ascent);
		intent.putExtra("elapsed", elapsed_time());
		intent.putExtra("break", break_time);
		send(intent);
	}

	/**
	 * Sent on every state change, which add_fix makes for each fix; "pwr" is always the int 0.
	 */
	void send_provider() {
		Intent intent = new Intent("STRACKS_UPDATE_PROVIDER");
		intent.putExtra("state", state);
		intent.putExtra("name", trk_name);
		intent.putExtra("time", elapsed_time());
		intent.putExtra("break", break_time);
		intent.putExtra("dist", distance);
		intent.putExtra("alt", last_loc == null ? 0 : last_loc.getAltitude());
		intent.putExtra("asc", ascent);
		intent.putExtra("hrt", current_hrate);
		intent.putExtra("hrtmax", max_hrate);
		intent.putExtra("pwr", 0);
		intent.putExtra("spd", last_loc == null ? 0 : last_loc.getSpeed());
		send(intent);
	}

}  // DataService
