/*
 * Tests ProviderService with a simulated watch peer: the test sends text commands through the peer
 * and reads back the pages and vibrate commands the service returns. update plays DataService's
 * part by broadcasting STRACKS_UPDATE_PROVIDER with fixed time and break values. startWithWatch
 * must run first in each test, since ask, update and the watch reads need the connected peer. In
 * servesWatchAndStartsTrack a real DataService runs the commands that the watch's START produces,
 * so the track file and the Track_Cmd broadcast can be checked.
 */
package com.cyratia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyratia.stracks.R;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProviderServiceTest {
	Application app;
	ProviderService service;
	SAPeerAgent watch;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	void startWithWatch() {
		service = Robolectric.buildService(ProviderService.class).create().get();
		watch = new SAPeerAgent("SM-R800", "Galaxy Watch", 104);
		watch.connect(service);
	}

	String ask(String cmd) throws Exception {
		watch.send(cmd);
		// Pages write the clock colon inside a raised span; folding it back to ":" lets the checks
		// compare plain times.
		return watch.read().replace("<span style='position:relative;top:-5px;'>:</span>", ":");
	}

	/**
	 * Time is fixed at 3723000 ms (01:02:03) and break at 65000 ms (shown as + 1:05); hrt is left
	 * out when it is negative.
	 */
	void update(double dist, double asc, int hrt) {
		Intent intent = new Intent("STRACKS_UPDATE_PROVIDER");
		intent.putExtra("state", "moving");
		intent.putExtra("name", "Morning");
		intent.putExtra("time", 3723000L);
		intent.putExtra("break", 65000L);
		intent.putExtra("dist", dist);
		intent.putExtra("asc", asc);
		if (hrt >= 0) intent.putExtra("hrt", hrt);
		app.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	String lastBroadcast(String action) {
		// The broadcasts are copied, then scanned newest first; the latest one with the action
		// gives the value, or null if none matches.
		List<Intent> sent = new ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
		for (int i = sent.size() - 1; i >= 0; i--)
			if (sent.get(i).getAction().equals(action)) return sent.get(i).getStringExtra("value");
		return null;
	}

	static Intent command(String cmd, String param) {
		return new Intent().putExtra("cmd", cmd).putExtra("param1", param);
	}

	@Test
	public void servesWatchAndStartsTrack() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		DataService recorder = Robolectric.buildService(DataService.class).create().get();
		// Sets the user name that comes back as the second field of GET PROVIDER.
		recorder.onStartCommand(command("update_config", "user=Ann"), 0, 1);

		startWithWatch();
		assertEquals("Provider:Ann:" + Build.MODEL + ":4", ask("GET PROVIDER"));
		assertTrue(ask("GET 0").contains("onclick='startTrack()'>START</button>"));

		update(12345.0, 250.0, 140);
		// This update raises both an ascent alert and a distance alert, which may come in either
		// order, so they are sorted by length: the shorter pattern is the ascent alert and the
		// longer one the distance alert.
		String v1 = watch.read(), v2 = watch.read();
		assertEquals("vibrate 150 100 150|vibrate 150 100 150 100 150",
				v1.length() < v2.length() ? v1 + "|" + v2 : v2 + "|" + v1);
		String page = ask("GET 0");
		System.out.println("GET 0: " + page);
		// 12345 m shows as 12.3 km and 3723000 ms as 01:02:03.
		for (String s : new String[] {"Morning</div>", ">01:02:03</td>", ">12.3</td>", ">km</td>", ">250</td>", ">140</span>"})
			assertTrue(s, page.contains(s));
		page = ask("GET 3");
		assertTrue(page.contains("Herzfrequenz") && page.contains(">140</td>"));

		watch.send("SCREEN OFF");
		// SCREEN OFF is passed on as screen state "0".
		assertEquals("0", lastBroadcast("sTracks_Provider_Screen_State"));
		// Notification 9661 carries the peer's name in its custom title view.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9661);
		TextView title = n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.titleText);
		assertEquals("Galaxy Watch 46 mm ", title.getText().toString());

		watch.send("START");
		ShadowLooper.idleMainLooper();
		String toast = ShadowToast.getTextOfLatestToast();
		System.out.println("toast: " + toast);
		for (String cmd : new String[] {"connect", "begin", "start"}) {
			Intent intent;
			// Each command intent may arrive late, so the test polls up to 50 × 100 ms for it,
			// then runs it on the recorder in the order connect, begin, start.
			for (int i = 0; (intent = shadowOf(app).getNextStartedService()) == null && i < 50; i++)
				Thread.sleep(100);
			assertEquals(cmd, intent.getStringExtra("cmd"));
			recorder.onStartCommand(intent, 0, 2);
		}
		// The toast names the new track after a six-character prefix, and begin has created that
		// file.
		File track = new File(Environment.getExternalStorageDirectory(), "sTracks/" + toast.substring(6) + ".trk");
		assertTrue(track.exists());
		for (int i = 0; lastBroadcast("sTracks_Provider_Track_Cmd") == null && i < 50; i++)
			Thread.sleep(100);
		assertEquals("start", lastBroadcast("sTracks_Provider_Track_Cmd"));

		watch.send("EXIT");
		// EXIT ends the service; it is polled like the start commands.
		for (int i = 0; !shadowOf(service).isStoppedBySelf() && i < 50; i++)
			Thread.sleep(100);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void distanceFormatsAndVibrationLevels() throws Exception {
		startWithWatch();
		// Below 1000 m the distance shows in whole metres with unit m, and the break shows as +
		// 1:05.
		update(999.0, 100.0, -1);   // no alert at exactly 100 m
		String page = ask("GET 0");
		assertTrue(page, page.contains(">999</td>") && page.contains(">m</td>") && page.contains("+ 1:05"));
		update(1234.0, 101.0, -1);
		// 101 m passes the 100 m level, giving one short alert.
		assertEquals("vibrate 150 100 150", watch.read());
		// 1234 m shows as 1.23 km: two decimals below 10 km, one decimal above it, as with 12.3
		// and 30.0.
		assertTrue(ask("GET 0").contains(">1.23</td>"));
		update(1234.0, 350.0, -1);   // one alert, level 300
		assertEquals("vibrate 150 100 150", watch.read());
		// 399 m reaches no new level, so the next read sees only the distance alert.
		update(1234.0, 399.0, -1);
		update(25000.0, 399.0, -1);   // one alert, level 20000
		assertEquals("vibrate 150 100 150 100 150", watch.read());
		update(29999.0, 399.0, -1);
		// 29999 m rounds to 30.0 on page 1.
		assertTrue(ask("GET 1").contains(">30.0</td>"));
	}

	@Test
	public void unknownCommandAndLostConnection() throws Exception {
		startWithWatch();
		watch.send("HELLO");
		ShadowLooper.idleMainLooper();
		// An unknown command is shown as a toast.
		assertEquals("unknown cmd: HELLO", ShadowToast.getTextOfLatestToast());
		watch.disconnect();
		// Losing the peer stops the service and clears its connection field.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(service.connection);
	}
}
