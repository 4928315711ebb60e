/*
 * Shows heart-rate and HRV figures taken from the DataService broadcasts instead of a sensor link
 * of its own. onCreate registers a receiver for two actions. Device messages update the connection
 * fields and ask the service to connect to heart-rate devices it reports. Trackpoint updates carry
 * the heart rate, RR interval, SDNN, RMSSD and pNN50; these update the running minimum and maximum
 * values and the score, then redraw the text view. Commands go to the service as cmd, param1 and
 * param2 intent extras through startService. onResume sends "connect", and onDestroy sends "exit"
 * only when the service is running, then unregisters the receiver.
 */
package com.cyratia.activity;

import androidx.fragment.app.FragmentActivity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.cyratia.service.DataService;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.stracks.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/******************************************************************************
** HRV Activity 													         **
** 															 **
** This activity interacts with the track-recorder service                **
** It uses the ANT+ HR-Sensor connection of the Track-Recorder	          **
** It has it's own UI components                                          **
**********************************************************************************/

public class HRV_Activity0 extends FragmentActivity {

	/* general settings */
	float client_version 			= (float)0.0;

	// activity
	Context context;
	/**
	 * Created in onCreate; show_toast and acknowledge post their UI work through it.
	 */
	Handler handler;

	// view
	TextView tv;

	// broadcast receiver
	BroadcastReceiver dataReceiver;
	/**
	 * Default for altitude and distance extras that a trackpoint intent does not carry.
	 */
	static double DISTANCE_UNDEFINED = -9999.0;

	// ant
	static final int ANT_UNDEFINED 	= -1;
	static final int ANT_STOPPED 	=  0;
	static final int ANT_SCANNING 	=  1;
	static final int ANT_CONNECTED 	=  2;

	// basic
	int ant_available 				= 1;
	int ant_device_count 			= 0;

	// ant devices
	ArrayList<String> ant_hr_device_list = new ArrayList<String>();

	// connection properties
	int    ant_hr_state        		= ANT_UNDEFINED;
	/**
	 * hrate_device_name is cleared to null on stop or disconnect, while hrate_connect_name must
	 * stay non-null because equals is called on it.
	 */
	String hrate_device_name 		= "";
	String hrate_connect_name 		= "";
	String hrate_connect_status 	= "";
	String hrate_battery_status 	= "";

	// hr data
	int    current_hrate 			= 0;
	int    min_hrate 				= 0;
	int    max_hrate 				= 0;
	double sum_hrate;
	double avg_hrate;

	// hrv data
	int    hrv_recording_interval 	= 120;
	int    current_hrv_time  		= 0;
	int    current_hrv_artefacts 	= 0;
	float  current_hrv_rr 			= 0;
	float  min_hrv_rr 				= 0;
	float  max_hrv_rr 				= 0;
	float  current_hrv_score 	 	= 0;
	float  current_hrv_sdnn  		= 0;
	float  current_hrv_rmssd 		= 0;
	float  current_hrv_lnrmssd 		= 0;
	float  min_hrv_rmssd 			= 0;
	float  max_hrv_rmssd 			= 0;
	float  current_hrv_pnn50  		= 0;

	// user interface
	int dialog_style = MyDialog.STYLE_HOLO_LIGHT;

	/******************************************************************************
	** log text, string format and show toast									 **
	******************************************************************************/
	private void log(String msg) {
		Log.v("sTracksLog", msg);
	}
	/**
	 * Locale.US keeps a decimal point; on a formatting exception it returns "" and shows the error
	 * as a toast.
	 */
	private String format(String patt, Object... objs) {
		String res = "";
		try { res = String.format(Locale.US, patt, objs); }
		catch ( Exception e ) { show_toast(e.toString()); }
		return res;
	}
	/**
	 * Posts the toast through the handler, so any thread may call it.
	 */
	private void show_toast(final String txt) {
		handler.post( new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(context, txt, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	/**
	 * The dialog is built on the calling thread and shown later through the handler.
	 */
	private void acknowledge(String title, String txt) {
		final MyDialog diag = new MyDialog(this);
		diag.setTitle(title);
		diag.setMessage(txt);
		diag.setPositiveButton("continue", null);
		handler.post( new Runnable() { @Override public void run() { diag.show(); }});
	}

	/******************************************************************************
	** DataService	     				 **
	******************************************************************************/

	// start Data Service
	void startDataService( String cmd, String p1, String p2 ) {
		// Null parameters are left out of the intent; for example ("ant_connect", "hrate",
		// "12345") sends all three extras.
		Intent intent = new Intent(context, DataService.class);
		if ( cmd != null ) intent.putExtra("cmd", cmd);
		if ( p1  != null ) intent.putExtra("param1", p1);
		if ( p2  != null ) intent.putExtra("param2", p2);
		startService(intent);
	}

	// check Data Service
	boolean checkDataService() {
		boolean ds_running = false;
		// Scans every running service and matches by class name against DataService.
		ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		List <ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		for ( ActivityManager.RunningServiceInfo rsi : services ) {
			String class_name = DataService.class.getName();
			if ( class_name.equals( rsi.service.getClassName() ) ) {
				ds_running = true;
				break;
		}	}
		return ds_running;
	}

	// stop Data Service
	void stopDataService() {
		// Checked first because startService would launch a stopped service just to pass it
		// "exit".
		if ( checkDataService() )
			startDataService("exit", null, null);
	}

	/******************************************************************************
	** update hr sensor dialog					 							 **
	******************************************************************************/

	void update_hr_sensor_dialog() {

	}

	/******************************************************************************
	** update display	     				 					 **
	******************************************************************************/

	void update_display() {
		// Integer casts cut off fractions, while the score is rounded by adding 0.5: 60.18 shows
		// as 60 and 60.6 as 61.
		String txt = "";
		txt += "hrt: " + current_hrate + "\n";
		txt += "max: " + max_hrate + "\n";
		txt += "min: " + min_hrate + "\n";
		txt += "\n";
		txt += "hrv_rr: " + (int)current_hrv_rr + "\n";
		txt += "min_rr: " + (int)min_hrv_rr + "\n";
		txt += "max_rr: " + (int)max_hrv_rr + "\n";
		txt += "\n";
		txt += "score: " + (int)(0.5f + current_hrv_score) + "\n";
		txt += "time:  " + current_hrv_time/1000 + "\n";
		// Text size is reset to 32 on every redraw.
		tv.setTextSize(32.0f);
		tv.setText(txt);
	}

	/******************************************************************************
	** onCreate
	**
	**
	******************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Applied before setContentView so the layout takes this theme.
		setTheme(android.R.style.Theme_Holo_Light);

		setContentView(R.layout.hrv_activity);
		context = this;
		handler = new Handler();

		tv = (TextView)findViewById(R.id.text_view1);
		tv.setText("HRV Activity");

		/* get client version code */
		try {
			PackageManager pm = getPackageManager();
			String package_name = getPackageName();
			// Version code times 0.001, for example 1234 gives 1.234; it stays 0.0 if the lookup
			// fails.
			client_version = (float)0.001 * pm.getPackageInfo(package_name, 0).versionCode;
		} catch ( Exception e ) { }

		/******************************************************************************
		** prepare datareceiver													 **
		******************************************************************************/

		dataReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The filter admits only this action and the trackpoint action, so the else branch
				// below handles the rest.
				if (action.equals("STRACKS_UPDATE_DEVICE_MESSAGE")) {
					String device = intent.getStringExtra("device");
					String msg = intent.getStringExtra("msg");
					String value = intent.getStringExtra("val");
					// A missing id defaults to 0, which gives the device name "0".
					int id = intent.getIntExtra("id", 0);

					log("");
					log("UPDATE_DEVICE_MESSAGE");
					log("device: " + device);
					log("id:     " + id);
					log("msg:    " + msg);
					log("value:  " + value);
					log("");

					String dev_name = format("%d", id);

					// handle ANT HeartRate-Device
					if ( device.equals("hrate") ) {

						// stopped
						if ( msg.equals("stopped") ) {
							// A stop clears the device list and state; only these two reasons mark
							// ANT as unavailable.
							hrate_device_name = null;
							ant_hr_device_list.clear();
							ant_hr_state = ANT_STOPPED;
							if ( value.equals("DEPENDENCY_NOT_INSTALLED") || value.equals("ADAPTER_NOT_DETECTED") ) {
								ant_available = 0;
								log("hr: ant_available = 0");
							}
							update_hr_sensor_dialog();
						}
						// scanning
						if ( msg.equals("scanning") ) {
							// A new scan clears the list so that only the devices found in this
							// scan collect in it.
							hrate_device_name = null;
							ant_hr_device_list.clear();
							ant_hr_state = ANT_SCANNING;
							update_hr_sensor_dialog();
						}
						// device
						if ( msg.equals("device") )  {
							// Each reported device is listed; a connect is requested unless it
							// already is the connected device.
							show_toast("ANT+ HR-Sensor: " + dev_name);
							ant_hr_device_list.add(dev_name);
							if ( hrate_connect_name.equals(dev_name) == false)
								startDataService("ant_connect", "hrate", dev_name);
							update_hr_sensor_dialog();
						}
						// connected
						if ( msg.equals("connected") )  {
							// Records the device and its status; the list gets the device if it is
							// still empty, so it holds at least the connected sensor.
							tv.setText("ANT+ HR-Sensor connected: " + dev_name);
							ant_hr_state = ANT_CONNECTED;
							hrate_device_name = dev_name;
							if ( hrate_connect_name.equals(dev_name) == false )
								hrate_connect_name = dev_name;
							hrate_connect_status = value;
							if ( ant_hr_device_list.isEmpty() )
								ant_hr_device_list.add(dev_name);
							update_hr_sensor_dialog();
						}
						// disconnected
						if ( msg.equals("disconnected") || msg.equals("stopped")) {
							// A "stopped" message also reaches this block after the one above,
							// leaving the state at ANT_STOPPED either way.
							hrate_device_name = null;
							ant_hr_state = ANT_STOPPED;
							update_hr_sensor_dialog();
						}
						// state
						if ( msg.equals("state") ) {
							// The state value replaces the connection status that was stored when
							// the device connected.
							hrate_connect_status = value;
							update_hr_sensor_dialog();
						}
						// battery
						if ( msg.equals("battery") ) {
							// The battery text is kept as the service sends it.
							hrate_battery_status = value;
							update_hr_sensor_dialog();
						}
					}
				}
				/******************************************************************************
				** handle trackpoint update
				******************************************************************************/

				else
				if (action.equals("STRACKS_UPDATE_TRACKPOINT")) {
					long t = intent.getLongExtra("time", 0);
					double lon = intent.getDoubleExtra("lon", 0);
					double lat = intent.getDoubleExtra("lat", 0);
					double alt = intent.getDoubleExtra("alt", 0);
					float spd = intent.getFloatExtra("spd", 0);
					float acc = intent.getFloatExtra("acc", -1);
					float prs = intent.getFloatExtra("prs", 0);
					float prsnn = intent.getFloatExtra("prsnn", 0);
					int cali = intent.getIntExtra("cali", 0);
					double gps_alt = intent.getDoubleExtra("gps_alt", DISTANCE_UNDEFINED);
					double srtm3_alt = intent.getDoubleExtra("srtm3_alt", DISTANCE_UNDEFINED);
					double srtm3_dist = intent.getDoubleExtra("srtm3_dist", DISTANCE_UNDEFINED);
					double home_dist = intent.getDoubleExtra("home_dist", DISTANCE_UNDEFINED);
					double baro_alt = intent.getDoubleExtra("baro_alt", DISTANCE_UNDEFINED);
					float speed = intent.getFloatExtra("speed", 0);
					float heading = intent.getFloatExtra("heading", 0);
					int hr = intent.getIntExtra("hrt", 0);
					// A missing extra gives 0, which passes this guard; it then becomes the
					// minimum, and because 0 is also the "no sample" marker, the next positive
					// reading replaces it.
					if ( hr >= 0 ) {
						current_hrate = hr;
						if ( hr > max_hrate ) max_hrate = hr;
						if ( hr < min_hrate || min_hrate == 0 ) min_hrate = hr;
					}
					// The hrv time and artefact count are overwritten on every trackpoint, with 0
					// when an extra is absent.
					current_hrv_time = intent.getIntExtra("hrvt", 0);
					current_hrv_artefacts = intent.getIntExtra("artefacts", 0);
					float hrr = intent.getFloatExtra("hrr", 0);
					// Same sentinel rule as the heart rate, with 0.0 standing for no RR interval
					// yet.
					if ( hrr >= 0 ) {
						current_hrv_rr = hrr;
						if ( hrr > max_hrv_rr ) max_hrv_rr = hrr;
						if ( hrr < min_hrv_rr || min_hrv_rr == 0.0f ) min_hrv_rr = hrr;
					}
					current_hrv_sdnn = intent.getFloatExtra("sdnn", 0);
					float rmssd = intent.getFloatExtra("rmssd", 0);
					// Guarded like the rest; rmssd 0 gives ln 0, and rmssd 50 gives ln about 3.912
					// and a score of about 60.2.
					if ( rmssd >= 0 ) {
						current_hrv_rmssd = rmssd;
						current_hrv_lnrmssd = (rmssd <= 0) ? 0 : (float)Math.log(rmssd);
						current_hrv_score = 15.384615f * current_hrv_lnrmssd;
						if ( rmssd > max_hrv_rmssd ) max_hrv_rmssd  = rmssd;
						if ( rmssd < min_hrv_rmssd || min_hrv_rmssd  == 0.0f) min_hrv_rmssd = rmssd;
					}
					current_hrv_pnn50 = intent.getFloatExtra("pnn50", 0);
					// Redraws only on trackpoint updates; device messages never call it.
					update_display();

				}
			}
		};
		// Both actions share one receiver, which branches on the action string.
		IntentFilter filter = new IntentFilter();
		filter.addAction("STRACKS_UPDATE_DEVICE_MESSAGE");
		filter.addAction("STRACKS_UPDATE_TRACKPOINT");
		// On Android 13 and later the receiver is registered as not exported, so broadcasts from
		// other apps do not reach it.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
			registerReceiver(dataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(dataReceiver, filter);

		// startService also launches the service if it is not running, so the service exists
		// before onResume sends "connect".
		startDataService("update_config", "acoustic_signals_enabled=false", null);
	}

	/******************************************************************************
	** onResume
	**
	**
	******************************************************************************/

	@Override
	protected void onResume() {
		// Sent on every resume, so the service is asked to connect again each time the activity
		// returns to the foreground.
		startDataService("connect", null, null);
		super.onResume();
	}

	/******************************************************************************
	** onDestroy
	**
	**
	******************************************************************************/

	@Override
	protected void onDestroy() {
		// "exit" is sent before the receiver is removed; broadcasts sent after unregistering no
		// longer reach this activity.
		stopDataService();
		unregisterReceiver(dataReceiver);
		super.onDestroy();
	}

	/******************************************************************************
	** onBackPressed
	**
	**
	******************************************************************************/

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/******************************************************************************
	**onActivityResult
	**
	**
	******************************************************************************/

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data ) {
		// Only logs a successful result that has no data; nothing else is done with the result.
		if ( resultCode == RESULT_OK && data == null )
			log("data = null");
	}  // OnActivityResult

}  // HRV_Activity0
