// Stand-in of the ANT+ plugin: access to a heart-rate sensor, relaying its data to the subscribed receivers.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.math.BigDecimal;

public class AntPlusHeartRatePcc {

	public interface IPluginAccessResultReceiver<T> {
		void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
	}
	public interface IDeviceStateChangeReceiver {
		void onDeviceStateChange(DeviceState newDeviceState);
	}
	public interface IHeartRateDataReceiver {
		void onNewHeartRateData(long estTimestamp, int computedHeartRate, long heartBeatCount);
	}
	public interface ICalculatedRrIntervalReceiver {
		void onNewCalculatedRrInterval(long estTimestamp, BigDecimal calculatedRrInterval);
	}
	public interface IBatteryStatusReceiver {
		void onNewBatteryStatus(long estTimestamp, BatteryStatus batteryStatus);
	}

	final HeartRateSensor sensor;
	final IDeviceStateChangeReceiver state_receiver;
	IHeartRateDataReceiver hr_receiver;
	ICalculatedRrIntervalReceiver rr_receiver;
	IBatteryStatusReceiver battery_receiver;

	AntPlusHeartRatePcc(HeartRateSensor sensor, IDeviceStateChangeReceiver state_receiver) {
		this.sensor = sensor;
		this.state_receiver = state_receiver;
	}

	/**
	 * Unlike the ANT+ plugin, which binds to its plugin service and reports the result later, this
	 * stub answers inside the call itself and finds sensors only in HeartRateSensor's powered-on
	 * map.
	 */
	public static void requestAccess(Context context, int antDeviceNumber,
			IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
		HeartRateSensor sensor = HeartRateSensor.on.get(antDeviceNumber);
		// a sensor that is not in range is never found
		RequestAccessResult result = (sensor == null) ? RequestAccessResult.SEARCH_TIMEOUT : sensor.access();
		if ( result != RequestAccessResult.SUCCESS ) {
			resultReceiver.onResultReceived(null, result, DeviceState.DEAD);
			return;
		}
		AntPlusHeartRatePcc pcc = new AntPlusHeartRatePcc(sensor, stateReceiver);
		sensor.pccs.add(pcc);
		resultReceiver.onResultReceived(pcc, result, sensor.state);
	}

	public int getAntDeviceNumber() { return sensor.number; }

	public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) { hr_receiver = receiver; }
	public void subscribeCalculatedRrIntervalEvent(ICalculatedRrIntervalReceiver receiver) { rr_receiver = receiver; }
	public void subscribeBatteryStatusEvent(IBatteryStatusReceiver receiver) { battery_receiver = receiver; }

	public void releaseAccess() {
		sensor.pccs.remove(this);
	}
}
