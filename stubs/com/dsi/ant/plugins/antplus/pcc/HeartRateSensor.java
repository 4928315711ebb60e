// Stand-in of an ANT+ heart-rate sensor device: a test or a run powers it on and feeds what it sends.
package com.dsi.ant.plugins.antplus.pcc;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HeartRateSensor {

	// the sensors powered on, by device number
	static final Map<Integer, HeartRateSensor> on = new ConcurrentHashMap<Integer, HeartRateSensor>();

	final int number;
	final List<AntPlusHeartRatePcc> pccs = new CopyOnWriteArrayList<AntPlusHeartRatePcc>();
	DeviceState state = DeviceState.TRACKING;
	RequestAccessResult refusal = null;

	HeartRateSensor(int number) { this.number = number; }

	public static HeartRateSensor powerOn(int number) {
		HeartRateSensor sensor = new HeartRateSensor(number);
		on.put(number, sensor);
		MultiDeviceSearch.deviceInRange(number, true);
		return sensor;
	}

	public void powerOff() {
		on.remove(number);
		MultiDeviceSearch.deviceInRange(number, false);
		sendState(DeviceState.DEAD);
	}

	public void sendHeartRate(int hrate, long beatCount) {
		for ( AntPlusHeartRatePcc pcc : pccs )
			if ( pcc.hr_receiver != null )
				pcc.hr_receiver.onNewHeartRateData(System.currentTimeMillis(), hrate, beatCount);
	}

	public void sendRrInterval(double ms) {
		for ( AntPlusHeartRatePcc pcc : pccs )
			if ( pcc.rr_receiver != null )
				pcc.rr_receiver.onNewCalculatedRrInterval(System.currentTimeMillis(), BigDecimal.valueOf(ms));
	}

	public void sendBattery(BatteryStatus status) {
		for ( AntPlusHeartRatePcc pcc : pccs )
			if ( pcc.battery_receiver != null )
				pcc.battery_receiver.onNewBatteryStatus(System.currentTimeMillis(), status);
	}

	public void sendState(DeviceState state) {
		this.state = state;
		for ( AntPlusHeartRatePcc pcc : pccs )
			pcc.state_receiver.onDeviceStateChange(state);
	}

	// the next request for access gets this result
	public void failAccess(RequestAccessResult result) { refusal = result; }

	// every running search stops with this result
	public static void failSearch(RequestAccessResult result) { MultiDeviceSearch.stopAll(result); }

	RequestAccessResult access() {
		RequestAccessResult result = (refusal == null) ? RequestAccessResult.SUCCESS : refusal;
		refusal = null;
		return result;
	}
}
