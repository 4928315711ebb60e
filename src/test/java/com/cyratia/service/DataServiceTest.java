/*
 * Runs DataService under Robolectric with fine location granted, feeds it simulated GPS fixes, and
 * checks both its broadcasts and the .trk file it writes. setUp registers one receiver that sorts
 * STRACKS_UPDATE_PROVIDER intents into provider and STRACKS_UPDATE_TRACKPOINT intents into
 * trackpoints. cmd hands a command intent straight to onStartCommand and fix injects one location;
 * both then idle the main looper, so the service's work and its broadcasts are done before the
 * test reads them. A recording goes connect, begin with a track name, start and exit, after which
 * TrkReader reads the file back.
 */
package com.cyratia.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import com.cyratia.gpx.TrkReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {
	Application app;
	DataService service;
	List<Intent> provider = new ArrayList<>();
	List<Intent> trackpoints = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		IntentFilter filter = new IntentFilter("STRACKS_UPDATE_PROVIDER");
		filter.addAction("STRACKS_UPDATE_TRACKPOINT");
		// Registered as not exported, so only broadcasts from inside the app reach this receiver.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				(i.getAction().equals("STRACKS_UPDATE_PROVIDER") ? provider : trackpoints).add(i);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// Only create runs here; every command then reaches the service through cmd.
		service = Robolectric.buildService(DataService.class).create().get();
	}

	void cmd(String cmd, String p1) {
		Intent i = new Intent(app, DataService.class).putExtra("cmd", cmd);
		if ( p1 != null ) i.putExtra("param1", p1);
		// Every command uses flags 0 and start id 1.
		service.onStartCommand(i, 0, 1);
		ShadowLooper.idleMainLooper();
	}

	// fix at lat 48 + m metres north along lon 11, s seconds after the first
	void fix(double m, double alt, long s) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// 111195 m per degree of latitude, so m metres north become m / 111195 degrees.
		l.setLatitude(48.0 + m / 111195.0);
		l.setLongitude(11.0);
		l.setAltitude(alt);
		l.setAccuracy(5);
		l.setSpeed(5);
		// Wall time starts at 1797501600000 ms, which the info line shows in seconds as
		// start=1797501600; elapsed realtime counts from zero.
		l.setTime(1797501600000L + s * 1000);
		l.setElapsedRealtimeNanos(s * 1000000000L);
		shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	List<String> states() {
		List<String> s = new ArrayList<>();
		for ( Intent i : provider ) {
			String st = i.getStringExtra("state");
			// Collapses runs of the same state, so the result lists only the changes.
			if ( s.isEmpty() || !s.get(s.size() - 1).equals(st) ) s.add(st);
		}
		return s;
	}

	@Test
	public void recordsTrackWithBreak() {
		cmd("connect", null);
		cmd("begin", "2026-12-17-10-00");
		cmd("start", null);
		long t = 0;
		// 19 fixes 10 s apart spread 2000 m and a steady 30 m rise; at k = 9 a second fix at the
		// same place 60 s later adds a 60 s stop, giving 20 points and 60 s of break.
		for ( int k = 0; k < 19; k++ ) {
			fix(k * 2000.0 / 18, 500 + k * 30.0 / 18, t);
			if ( k == 9 ) fix(k * 2000.0 / 18, 500 + k * 30.0 / 18, t += 60);
			t += 10;
		}
		cmd("exit", null);

		TrkReader r = new TrkReader(new File(Environment.getExternalStorageDirectory(), "sTracks/2026-12-17-10-00.trk"));
		String info = r.readInfoLine();
		r.read();
		System.out.println("info: " + info);
		assertEquals(20, r.getNumberOfPoints());
		assertEquals(2000, r.getTotalDistance(), 20);
		assertEquals(30, r.getTotalAscent(), 0.05);
		assertEquals(60, r.getTotalBreakTime());
		assertTrue(info, info.startsWith("start=1797501600;") && info.contains("breaks=60;"));

		System.out.println("states: " + states());
		assertEquals(List.of("moving", "break", "moving", "stopped"), states());
		double d = -1;
		for ( Intent i : provider ) {
			// Distance never falls from one provider update to the next.
			assertTrue(i.getDoubleExtra("dist", 0) >= d);
			d = i.getDoubleExtra("dist", 0);
		}
		assertEquals(2000, d, 20);
		// exit makes the service stop itself.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	// a stop of 10 s or less is no break, the break counts from the last fix written there,
	// only rises count as ascent, and each extra has the type its reader reads
	@Test
	public void breakRuleAscentAndExtras() {
		// start alone, without connect or begin, is enough for the provider broadcasts checked
		// here.
		cmd("start", null);
		fix(0, 500, 0);
		// Only 10 s at the same place: the state stays moving with no break.
		fix(0, 500, 10);
		Intent p = provider.get(provider.size() - 1);
		assertEquals("moving", p.getStringExtra("state"));
		assertEquals(0, p.getLongExtra("break", -1));
		fix(0, 500, 70);
		fix(0, 500, 72);
		p = provider.get(provider.size() - 1);
		assertEquals("break", p.getStringExtra("state"));
		// The break runs from the fix at 0 s to the one at 70 s, 70000 ms, and the fix at 72 s
		// leaves it there.
		assertEquals(70000, p.getLongExtra("break", -1));
		// The track goes down 10 m and then up 5 m; only the rise counts, so asc is 5.
		fix(100, 490, 80);
		fix(200, 495, 90);
		p = provider.get(provider.size() - 1);
		assertEquals("moving", p.getStringExtra("state"));
		assertEquals(5, p.getDoubleExtra("asc", -1), 1e-9);
		assertEquals(90000, p.getLongExtra("time", -1));
		assertEquals(200, p.getDoubleExtra("dist", -1), 1);
		assertEquals(495, p.getDoubleExtra("alt", -1), 1e-9);
		assertEquals(5f, p.getFloatExtra("spd", -1), 0);
		// Each default differs from the expected value, so a missing extra or one of another type
		// fails the check; with no heart-rate data hrt is -1 and pwr is 0.
		assertEquals(-1, p.getIntExtra("hrt", 7));
		assertEquals(0, p.getIntExtra("pwr", 7));
		Intent tp = trackpoints.get(trackpoints.size() - 1);
		// The fix's wall time, 1797501600000 + 90 × 1000.
		assertEquals(1797501690000L, tp.getLongExtra("time", 0));
		assertEquals(11.0, tp.getDoubleExtra("lon", 0), 1e-9);
		assertEquals(5f, tp.getFloatExtra("acc", -1), 0);
		assertEquals(5f, tp.getFloatExtra("spd", -1), 0);
		assertEquals(200, tp.getDoubleExtra("dist", -1), 1);
		assertEquals(5, tp.getDoubleExtra("asc", -1), 1e-9);
		// elapsed is in ms since the first fix, and the trackpoint carries the same 70000 ms
		// break.
		assertEquals(90000, tp.getLongExtra("elapsed", -1));
		assertEquals(70000, tp.getLongExtra("break", -1));
		assertEquals(-1, tp.getIntExtra("hrt", 7));
		assertEquals(-1f, tp.getFloatExtra("rmssd", 7), 0);
	}

	// a phone standing still sends a fix every 2 s: only one more than 10 s after the last
	// written fix is written, so the stand adds up to a break in the service and in the file
	@Test
	public void steadyFixesAddUpToBreak() {
		cmd("begin", "2026-12-17-11-00");
		cmd("start", null);
		fix(0, 500, 0);
		fix(100, 500, 10);
		// From the fix written at 10 s, 22 s is the first to pass the 10 s gap and 34 s the next,
		// so the break grows in steps; the check therefore allows 20 to 30 s instead of one exact
		// value.
		for ( long t = 12; t <= 40; t += 2 ) fix(100, 500, t);
		Intent p = provider.get(provider.size() - 1);
		assertEquals("break", p.getStringExtra("state"));
		long ms = p.getLongExtra("break", -1);
		assertTrue("break " + ms, ms >= 20000 && ms <= 30000);
		fix(200, 500, 42);
		assertEquals("moving", provider.get(provider.size() - 1).getStringExtra("state"));
		cmd("exit", null);

		TrkReader r = new TrkReader(new File(Environment.getExternalStorageDirectory(), "sTracks/2026-12-17-11-00.trk"));
		r.read();
		// The file's total break, in whole seconds, matches what the service last broadcast.
		assertEquals(ms / 1000, r.getTotalBreakTime());
	}
}
