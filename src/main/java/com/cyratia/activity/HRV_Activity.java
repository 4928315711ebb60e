/*
 * Scans for an ANT+ heart-rate sensor over its own link, collects heart-rate and RR-interval
 * figures into fields, and redraws one text view every second. onCreate sets up the view and
 * handler, calls startAnt, then starts a countdown timer whose ticks call update_display. The
 * callbacks of the anonymous Ant subclass write the shared fields, and the display only reads
 * them. Some scan failures lead to ant_restart_scanning, which stops all scanning, waits two
 * seconds on a separate thread and then posts startAnt back through the handler. onDestroy cancels
 * the timer and stops scanning.
 */
package com.cyratia.activity;

import androidx.fragment.app.FragmentActivity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.cyratia.service.Ant;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.system.MyThread;
import com.cyratia.stracks.R;

import java.util.ArrayList;
import java.util.Locale;

/******************************************************************************
** HRV Activity 					  							         **
** 															 **
** This activity uses it's own ANT+ HR-Sensor connection			     **
** It does not interact with the track-recorder service.                  **
** It has it's own UI components.                                         **
**********************************************************************************/

public class HRV_Activity extends FragmentActivity {

	/* general settings */
	float client_version 			= (float)0.0;

	// activity
	Context context;
	/**
	 * Created in onCreate before startAnt; showToast, acknowledge and the restart thread all post
	 * their UI work through it.
	 */
	Handler handler;
	/**
	 * Drives the once-per-second display refresh; it is cancelled in onDestroy.
	 */
	CountDownTimer cdt;

	// view
	TextView tv;

	// ant service
	Ant ant;
	int ant_available 				= 1;
	int ant_device_count 			= 0;
	/**
	 * Counts restarts so that each restart shows its number in the log.
	 */
	int ant_restart_count 			= 0;

	// ant hr sensor
	static final int ANT_UNDEFINED 	= -1;
	static final int ANT_STOPPED 	=  0;
	static final int ANT_SCANNING 	=  1;
	static final int ANT_CONNECTED 	=  2;
	ArrayList<String> ant_hr_device_list = new ArrayList<String>();
	int    ant_hr_state        		= ANT_UNDEFINED;
	String hrate_device_name 		= null;
	/**
	 * Stays null until a "connected" message arrives; while it is null, update_display shows only
	 * the scanning text.
	 */
	String hrate_connect_name 		= null;
	String hrate_connect_status 	= "";
	String hrate_battery_status 	= "";
	int    hrate_connect_count 		= 0;

	// hr data
	int    current_hrate 			=  0;
	/**
	 * A value of 0 means no sample yet, so the first heart rate always becomes the minimum.
	 */
	int    min_hrate 				=  0;
	int    max_hrate 				=  0;
	/**
	 * Running sum and count behind avg_hrate.
	 */
	float  sum_hrate 				= 0;
	float  avg_hrate 				= 0;
	int    num_hrate				= 0;

	// hrv data
	int    hrv_recording_interval 	= 120;
	int    current_hrv_time  		= 0;
	int    current_hrv_artefacts 	= 0;
	float  current_hrv_rr 			= 0;
	/**
	 * A value of 0 marks that no RR interval has been seen yet.
	 */
	float  min_hrv_rr 				= 0;
	float  max_hrv_rr 				= 0;
	float  current_hrv_score 	 	= 0;
	float  current_hrv_sdnn  		= 0;
	float  current_hrv_rmssd 		= 0;
	float  current_hrv_lnrmssd 		= 0;
	float  current_hrv_pnn50  		= 0;
	float  min_hrv_rmssd 			= 0;
	float  max_hrv_rmssd 			= 0;

	// user interface
	int dialog_style = MyDialog.STYLE_HOLO_LIGHT;

	/******************************************************************************
	** log text, string format and show toast									 **
	******************************************************************************/
	private void log(String msg) {
		Log.v("sTracksLog", msg);
	}
	/**
	 * Uses Locale.US so decimals always print with a point; a bad pattern or bad arguments yields
	 * "" and shows the exception as a toast.
	 */
	private String format(String patt, Object... objs) {
		String res = "";
		try { res = String.format(Locale.US, patt, objs); }
		catch ( Exception e ) { showToast(e.toString()); }
		return res;
	}
	/**
	 * Posting to the handler runs the toast on the thread that built the handler in onCreate,
	 * whichever thread calls this.
	 */
	private void showToast(final String txt) {
		handler.post( new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(context, txt, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	/**
	 * The dialog is built on the calling thread, but only shown once the handler runs the posted
	 * task.
	 */
	private void acknowledge(String title, String txt) {
		final MyDialog diag = new MyDialog(this);
		diag.setTitle(title);
		diag.setMessage(txt);
		diag.setPositiveButton("continue", null);
		handler.post( new Runnable() { @Override public void run() { diag.show(); }});
	}

	/******************************************************************************
	** start and restart ant service     				 **
	******************************************************************************/

	void ant_restart_scanning(String reason) {
		// Stops every scan first, so the fresh Ant made by startAnt starts from no open channel.
		ant_restart_count++;
		log("ANT: Restart " + ant_restart_count);
		log("reason: " + reason);
		showToast("ANT Restart: " + reason);
		ant.stopScanning("all");
		MyThread thr = new MyThread() {
			public void run() {
				sleep(2000);
				handler.post( new Runnable() {
					public void run() {
						// Checked because the delay can outlast the activity, and a new scan must
						// not start after onDestroy.
						if ( !isDestroyed() ) startAnt();
				}});
		}};
		thr.start();
	}

	void startAnt() {
		// Each call replaces the ant field, so onDestroy and later restarts act on the newest
		// instance.
		ant = new Ant(this) {
			@Override
			public void writeLog(String txt) {
				log("ANT: " + txt);
			}
			@Override
			public void handleDeviceMessage(String dev, int id, String msg, String value) {
				if ( dev.equals("hrate") ) {
					// The numeric id becomes the device name, so id 12345 gives "12345".
					String dev_name = format("%d", id);

					if ( msg.equals("state") && value.equals("DEAD") )
						showToast( dev +"  " + id + " " + msg + " " + value);

					// Only these two stop reasons restart the scan; other "stopped" values match
					// none of the else-branch cases and are dropped.
					if ( msg.equals("stopped") && (value.equals("OTHER_FAILURE") || value.equals("CHANNEL_NOT_AVAILABLE")) ) {
						log( format("ANT: %-7s %s", dev, value) );
						ant_restart_scanning(value);
					}
					else {
						if ( msg.equals("connect_failed") ) {
							log( format("ANT: %-7s %s", dev, msg) );
							// A search timeout restarts and returns; other connect failures are
							// only logged.
							if ( value.equals("SEARCH_TIMEOUT") ) {
								ant_restart_scanning(value);
								return;
							}
						}
						// Each device that is found is asked to connect at once.
						if ( msg.equals("device") )
							ant.connectToHeartRateDevice(dev_name);
						if ( msg.equals("connected"))  {
							showToast( "ANT+ HR-Sensor: " + dev_name );
							hrate_connect_name = dev_name;
							hrate_connect_count++;
						}
						if ( msg.equals("state") )
							showToast( format("ANT+ HR %s : %s", dev_name, value) );
						if ( msg.equals("battery") )
							hrate_battery_status = value;
					}
				}
			}
			@Override
			public void handleHeartRateEvent(int id, long ms, int hrate, long evt_num) {
				// Worked example: samples 60 then 70 give num 2, sum 130, avg 65, min 60 and max
				// 70.
				num_hrate++;
				current_hrate = hrate;
				if ( hrate < min_hrate || min_hrate == 0 ) min_hrate = hrate;
				if ( hrate > max_hrate ) max_hrate = hrate;
				sum_hrate += hrate;
				avg_hrate = sum_hrate/num_hrate;
			}
			@Override
			public void handleRRIntervalEvent(int id, long ms, float t, int atfs, float rr, float avg_rr,
										 float sdnn, float rmssd, float pNN50) {
				log( format("rr: %4.0f  avg: %4.0f  atfs: %d ", rr, avg_rr, atfs));
				current_hrv_time = (int)t;
				current_hrv_artefacts = atfs;
				current_hrv_rr = rr;
				if ( rr > max_hrv_rr ) max_hrv_rr = rr;
				if ( rr < min_hrv_rr || min_hrv_rr == 0.0f) min_hrv_rr = rr;
				current_hrv_sdnn = sdnn;
				// Stored before the guard below, so the ln value, the score and the rmssd range
				// only ever take non-negative input.
				current_hrv_rmssd = rmssd;
				current_hrv_pnn50 = pNN50;
				if ( rmssd >= 0 ) {
					current_hrv_rmssd = rmssd;
					// An rmssd of 0 gives 0 instead of negative infinity; for rmssd 50, ln is
					// about 3.912 and the score about 60.2.
					current_hrv_lnrmssd = (rmssd <= 0) ? 0 : (float)Math.log(rmssd);
					current_hrv_score = 15.384615f * current_hrv_lnrmssd;
					if ( rmssd > max_hrv_rmssd ) max_hrv_rmssd  = rmssd;
					if ( rmssd < min_hrv_rmssd || min_hrv_rmssd  == 0.0f) min_hrv_rmssd = rmssd;
		}	}	};
		// Starts the first scan; all later work arrives through the callbacks above.
		ant.startScanning("hrate");
	}

	/******************************************************************************
	** update display	     				 					 **
	******************************************************************************/

	void update_display() {
		// Shows only the scanning text until a sensor has connected.
		if ( hrate_connect_name == null )
			tv.setText("Scanning for HR-Sensor");
		else {
			String txt = "";
			txt += format("ANT+ HR-Device  (%s)\n", hrate_connect_name);
			txt += "\n";
			txt += format("hrt: %3d\n", current_hrate);
			txt += format("avg: %3.0f\n", avg_hrate);
			txt += format("max: %3d\n", max_hrate);
			txt += format("min: %3d\n", min_hrate);
			txt += "\n";
			txt += format("rr:     %4.0f\n", current_hrv_rr);
			txt += format("min_rr: %4.0f\n", min_hrv_rr);
			txt += format("max_rr: %4.0f\n", max_hrv_rr);
			txt += "\n";
			txt += format("sdnn:  %6.1f\n", current_hrv_sdnn);
			txt += format("rmssd: %6.1f\n", current_hrv_rmssd);
			txt += format("lnrmssd:%5.1f\n", current_hrv_lnrmssd);
			txt += format("pnn50:  %5.1f\n", current_hrv_pnn50);
			txt += "\n";
			txt += format("score: %3.0f\n", current_hrv_score);
			// Integer division by 1000, so 125400 prints as 125.
			txt += format("time:  %3d\n", current_hrv_time/1000);
			txt += "\n";
			txt += format("Battery: %s\n", hrate_battery_status);
			tv.setText(txt);
		}
	}

	/******************************************************************************
	** onCreate
	**
	**
	******************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before setContentView so the layout is inflated with this theme.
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
			// Version code times 0.001, for example 1234 becomes 1.234; on any failure it stays
			// 0.0.
			client_version = (float)0.001 * pm.getPackageInfo(package_name, 0).versionCode;
		} catch ( Exception e ) { }

		// Runs after handler and tv exist, because the callbacks use both.
		startAnt();

		// A 1,000,000,000 ms total with 1000 ms ticks, about 11.6 days of refresh; onFinish does
		// nothing.
		cdt = new CountDownTimer(1000000000L, 1000L) {
			public void onTick(long ms) { update_display(); }
			public void onFinish() { }
		};
		cdt.start();
	}

	/******************************************************************************
	** onResume
	**
	**
	******************************************************************************/

	@Override
	protected void onResume() {
		super.onResume();
	}

	/******************************************************************************
	** onDestroy
	**
	**
	******************************************************************************/

	@Override
	protected void onDestroy() {
		// The timer stops first, so no tick redraws after the scan is stopped.
		cdt.cancel();
		ant.stopScanning("all");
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

}  // HRV_Activity
