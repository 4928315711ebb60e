package com.cyratia.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;

import java.math.BigDecimal;
import java.util.ArrayList;

/******************************************************************************
** Ant                                                                       **
**                                                                           **
** ANT+ heart-rate sensors through the ANT+ plugin: scan, connect, relay     **
** their messages and readings, and compute the HRV figures of the RR        **
** intervals. Every callback comes on the main thread.                       **
******************************************************************************/

public class Ant {

	Context context;
	Handler handler;

	// search and connected sensors, only touched on the main thread
	MultiDeviceSearch search = null;
	ArrayList<AntPlusHeartRatePcc> hr_pccs = new ArrayList<AntPlusHeartRatePcc>();

	/******************************************************************************
	** HRV figures of one measurement, which begins when a sensor is connected.
	**
	** Artefact: an interval outside 300..2000 ms (30..200 beats per minute), or
	** differing more than 20% from the last accepted interval. It is counted and
	** left out of the figures. avg_rr and sdnn (population standard deviation) are
	** taken over the accepted intervals; rmssd and pNN50 (differences of more
	** than 50 ms, in %) over the differences between one accepted interval and the
	** next. rmssd is -1 until there is such a difference.
	******************************************************************************/
	static class Hrv {
		double t = 0;			// ms, all intervals since the measurement began
		int    atfs = 0;
		int    num_rr = 0;
		double sum_rr = 0;
		double sum_rr2 = 0;
		float  last_rr = 0;		// last accepted interval, 0 before the first
		int    num_diff = 0;
		double sum_diff2 = 0;
		int    nn50 = 0;

		void add(float rr) {
			t += rr;
			if ( rr < 300 || rr > 2000 || (last_rr > 0 && Math.abs(rr - last_rr) > 0.2f * last_rr) ) {
				atfs++;
				return;
			}
			if ( last_rr > 0 ) {
				double diff = rr - last_rr;
				num_diff++;
				sum_diff2 += diff * diff;
				if ( Math.abs(diff) > 50 ) nn50++;
			}
			num_rr++;
			sum_rr += rr;
			sum_rr2 += (double)rr * rr;
			last_rr = rr;
		}
		float avg_rr() { return (num_rr == 0) ? 0 : (float)(sum_rr / num_rr); }
		float sdnn()   { return (num_rr == 0) ? 0 : (float)Math.sqrt(Math.max(0, sum_rr2 / num_rr - avg_rr() * (double)avg_rr())); }
		float rmssd()  { return (num_diff == 0) ? -1 : (float)Math.sqrt(sum_diff2 / num_diff); }
		float pNN50()  { return (num_diff == 0) ? 0 : 100.0f * nn50 / num_diff; }
	}

	public Ant(Context context) {
		this.context = context;
		handler = new Handler(Looper.getMainLooper());
	}

	/******************************************************************************
	** callbacks, overridden by the users									 **
	******************************************************************************/

	public void writeLog(String txt) {
		Log.v("Ant", txt);
	}
	public void handleDeviceMessage(String dev, int id, String msg, String value) { }
	public void handleHeartRateEvent(int id, long ms, int hrate, long evt_num) { }
	public void handleRRIntervalEvent(int id, long ms, float t, int atfs, float rr, float avg_rr,
									  float sdnn, float rmssd, float pNN50) { }

	// a device message of the heart-rate sensor, on the main thread
	void deviceMessage(int id, String msg, String value) {
		writeLog("hrate " + id + " " + msg + " " + value);
		handleDeviceMessage("hrate", id, msg, value);
	}
	void postDeviceMessage(final int id, final String msg, final String value) {
		handler.post( new Runnable() {
			public void run() { deviceMessage(id, msg, value); }
		});
	}

	/******************************************************************************
	** scan															 **
	******************************************************************************/

	// "hrate" is the only device Ant scans for.
	public void startScanning(String dev) {
		if ( search != null ) search.close();
		search = new MultiDeviceSearch(context, new MultiDeviceSearch.SearchCallbacks() {
			public void onSearchStarted() {
				postDeviceMessage(0, "scanning", "");
			}
			public void onDeviceFound(MultiDeviceSearch.MultiDeviceSearchResult result) {
				int id = result.getAntDeviceNumber();
				postDeviceMessage(id, "device", "" + id);
			}
			public void onSearchStopped(RequestAccessResult reason) {
				postDeviceMessage(0, "stopped", reason.toString());
			}
		});
	}

	// "hrate" and "all" both close the search and release the connected sensors.
	public void stopScanning(String dev) {
		if ( search != null ) search.close();
		search = null;
		for ( AntPlusHeartRatePcc pcc : hr_pccs )
			pcc.releaseAccess();
		hr_pccs.clear();
	}

	/******************************************************************************
	** connect														 **
	******************************************************************************/

	public void connectToHeartRateDevice(String devName) {
		final int id = Integer.parseInt(devName);
		writeLog("hrate " + id + " connect");
		AntPlusHeartRatePcc.requestAccess(context, id,
			new AntPlusHeartRatePcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {
				public void onResultReceived(final AntPlusHeartRatePcc pcc, final RequestAccessResult code, final DeviceState state) {
					handler.post( new Runnable() {
						public void run() {
							if ( code != RequestAccessResult.SUCCESS ) {
								deviceMessage(id, "connect_failed", code.toString());
								return;
							}
							hr_pccs.add(pcc);
							subscribe(pcc, id);
							deviceMessage(id, "connected", state.toString());
					}});
				}
			},
			new AntPlusHeartRatePcc.IDeviceStateChangeReceiver() {
				public void onDeviceStateChange(final DeviceState state) {
					handler.post( new Runnable() {
						public void run() {
							deviceMessage(id, "state", state.toString());
							if ( state != DeviceState.DEAD ) return;
							for ( AntPlusHeartRatePcc pcc : new ArrayList<AntPlusHeartRatePcc>(hr_pccs) )
								if ( pcc.getAntDeviceNumber() == id ) {
									pcc.releaseAccess();
									hr_pccs.remove(pcc);
								}
							deviceMessage(id, "disconnected", state.toString());
					}});
				}
			});
	}

	void subscribe(AntPlusHeartRatePcc pcc, final int id) {
		final Hrv hrv = new Hrv();
		pcc.subscribeHeartRateDataEvent(new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
			public void onNewHeartRateData(final long ms, final int hrate, final long beats) {
				handler.post( new Runnable() {
					public void run() { handleHeartRateEvent(id, ms, hrate, beats); }
				});
			}
		});
		pcc.subscribeCalculatedRrIntervalEvent(new AntPlusHeartRatePcc.ICalculatedRrIntervalReceiver() {
			public void onNewCalculatedRrInterval(final long ms, final BigDecimal interval) {
				handler.post( new Runnable() {
					public void run() {
						float rr = interval.floatValue();
						hrv.add(rr);
						handleRRIntervalEvent(id, ms, (float)hrv.t, hrv.atfs, rr, hrv.avg_rr(),
											  hrv.sdnn(), hrv.rmssd(), hrv.pNN50());
					}
				});
			}
		});
		pcc.subscribeBatteryStatusEvent(new AntPlusHeartRatePcc.IBatteryStatusReceiver() {
			public void onNewBatteryStatus(long ms, BatteryStatus status) {
				postDeviceMessage(id, "battery", status.toString());
			}
		});
	}
}
