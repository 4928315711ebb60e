/*
 * Drives a heart-rate screen end to end under Robolectric. A simulated sensor is powered on and
 * the activity is built. Robolectric only records started services without running them, so pump
 * hands each recorded start request to a DataService instance the test built itself. Beats are
 * then sent and the looper advanced until the text view shows the derived figures. A pause and
 * resume checks that only one scan was broadcast, and destroying the activity checks that the
 * service stopped itself and that the activity's receiver is no longer registered.
 */
package com.cyratia.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.cyratia.service.DataService;
import com.cyratia.stracks.R;
import com.dsi.ant.plugins.antplus.pcc.HeartRateSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HRV_Activity0Test {
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * One instance per test receives every pumped command, so whatever it keeps between commands
	 * carries over from the first connect to the later ones.
	 */
	DataService service = Robolectric.buildService(DataService.class).create().get();

	// the host runs the service: hand it each command the app started it with
	void pump() {
		ShadowLooper.idleMainLooper();
		// Drains the queue of recorded start requests; idling after each command lets anything it
		// posted run before the next one is taken.
		for ( Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			assertEquals(DataService.class.getName(), i.getComponent().getClassName());
			service.onStartCommand(i, 0, 1);
			ShadowLooper.idleMainLooper();
		}
	}

	void beat(int hrt, int rr) {
		sensor.sendHeartRate(hrt, hrt);
		sensor.sendRrInterval(rr);
		// Each beat moves the main looper's clock on by one second, so the three beats cover three
		// seconds.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	HeartRateSensor sensor;

	@Test
	public void showsSensorFiguresThroughTheRecorder() {
		sensor = HeartRateSensor.powerOn(4711);
		ActivityController<HRV_Activity0> ac = Robolectric.buildActivity(HRV_Activity0.class).setup();
		TextView tv = ac.get().findViewById(R.id.text_view1);
		pump();
		assertEquals("ANT+ HR-Sensor connected: 4711", tv.getText().toString());
		assertEquals("false", app.getSharedPreferences("sTracksPrefsFile", 0).getString("acoustic_signals_enabled", null));

		beat(60, 1000);
		beat(70, 1040);
		beat(65, 1010);
		System.out.println(tv.getText());
		// rmssd of 1000, 1040, 1010: sqrt((40*40 + 30*30) / 2) = 35.36, score 15.38 * ln(35.36) = 54.9
		assertEquals("hrt: 65\nmax: 70\nmin: 60\n\nhrv_rr: 1010\nmin_rr: 1000\nmax_rr: 1040\n\nscore: 55\ntime:  3\n",
				tv.getText().toString());

		// a second connect (the next resume) starts no second scan
		ac.pause().resume();
		pump();
		// Counts every scanning broadcast sent since setup; exactly one means the connect after
		// resume did not start another scan.
		int scans = 0;
		for ( Intent i : shadowOf(app).getBroadcastIntents() )
			if ( "scanning".equals(i.getStringExtra("msg")) ) scans++;
		assertEquals(1, scans);

		// closing the screen stops the running service
		ActivityManager.RunningServiceInfo rsi = new ActivityManager.RunningServiceInfo();
		rsi.service = new ComponentName(app, DataService.class);
		// Lists the service as running with the shadow activity manager before the activity is
		// closed, for any running-service lookup made while it shuts down.
		shadowOf((ActivityManager)app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(rsi));
		ac.pause().stop().destroy();
		pump();
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Looks through every receiver still registered, so the activity's dataReceiver must have
		// been unregistered during destroy.
		for ( ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers() )
			assertNotSame(ac.get().dataReceiver, w.broadcastReceiver);
		sensor.powerOff();
	}
}
