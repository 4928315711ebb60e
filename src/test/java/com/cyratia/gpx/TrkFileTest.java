/*
 * Tests the line-based TRK track format. TrkWriter writes a track, and TrkReader subclasses read
 * it back, collecting each trackpoint and break. The one-line text encoding of TrackPoint is
 * checked directly, as is rewriting a file to add info, label and description lines. Other checks
 * cover totals such as laps, breaks, break time and elapsed time, show that a failed rewrite
 * leaves the file unchanged, and show that each rewrite replaces only its own lines.
 */
package com.cyratia.gpx;

import static org.junit.Assert.*;

import android.location.Location;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrkFileTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	static final long T0 = 1700000000000L;

	/**
	 * Only position and an accuracy of 4 are set; the times seen on read-back come from the
	 * add_point arguments.
	 */
	static Location at(double lon, double lat) {
		Location l = new Location("gps");
		l.setLongitude(lon);
		l.setLatitude(lat);
		l.setAccuracy(4);
		return l;
	}

	@Test
	public void writtenTrackReadsBackWithTotalsAndInfoLines() throws Exception {
		File f = new File(dir.getRoot(), "ride.trk");
		TrkWriter w = new TrkWriter(f);
		w.begin_track("Ride", "abcdefghijklmnop", "first ride");
		w.add_point(0, T0, 13.4, 52.5, 34.5, 5, 0, 0, 0, 100, 200);
		w.add_point(T0 + 5000, at(13.401, 52.5), 35.0, 70.0, 14.0, 0.5, 120, 250);
		w.add_lap();
		w.add_point(T0 + 30000, at(13.401, 52.5), 35.0, 70.0, 0, 0.5, 120, 0);
		w.add_break(T0 + 35000, at(13.401, 52.5), 35.0, 70.0, 0, 0.5, 0, 0);
		w.add_point(T0 + 40000, at(13.402, 52.499), 33.0, 140.0, 12.5, 1.0, 110, 180);
		// 5 matches the four add_point calls plus the add_break; the add_lap call does not add to
		// it.
		assertEquals(5, w.finish_track());
		// The header keeps the name and only the first 12 of the key's 16 characters after the
		// hash; the third begin_track argument does not appear on it.
		assertEquals("TRide#abcdefghijkl", Files.readAllLines(f.toPath()).get(0));

		final List<String> pts = new ArrayList<>();
		TrkReader r = new TrkReader(f) {
			public boolean handle_trackpoint(int pos, Location loc, double dist, double speed, double ascent, int hrate, int power) {
				pts.add(loc.getTime() / 1000 - 1700000000 + " " + loc.getLongitude() + " " + loc.getLatitude() + " " + loc.getAltitude()
						+ " " + dist + " " + speed + " " + ascent + " " + hrate + " " + power);
				return true;
			}
		};
		r.read();
		// The break at 35 s never reaches handle_trackpoint, so four points come back.
		assertEquals("[0 13.4 52.5 34.5 0.0 0.0 0.0 100 200, 5 13.401 52.5 35.0 70.0 14.0 0.5 120 250, "
				+ "30 13.401 52.5 35.0 70.0 0.0 0.5 120 0, 40 13.402 52.499 33.0 140.0 12.5 1.0 110 180]", pts.toString());
		assertEquals("Ride", r.getTrackName());
		assertEquals(1, r.getNumberOfLaps());
		assertEquals(2, r.getNumberOfBreaks());

		// time=15 and breaks=25 together make the 40 s from start to end; avghrate 113 is the mean
		// of 100, 120, 120 and 110 (112.5) rounded, and avgpower 158 the mean of 200, 250, 0 and
		// 180 (157.5).
		String info = "start=1700000000;end=1700000040;laps=1;points=4;time=15;breaks=25;dist=140.0;ascent=1.0;maxspeed=14.0;"
				+ "avghrate=113;maxhrate=120;avgpower=158;maxpower=250;";
		assertEquals(info, new TrkReader(f).createInfoLine());
		// Each rewrite uses a fresh reader on the same file, and the header line is checked at the
		// end to be unchanged.
		new TrkReader(f).addLabels("a,b");
		new TrkReader(f).addDescription("nice");
		TrkReader r2 = new TrkReader(f);
		assertEquals(info, r2.readInfoLine());
		assertEquals("a,b", r2.readLabels());
		assertEquals("nice", r2.readDescription());
		assertEquals(4, r2.number_of_points());
		assertEquals("TRide#abcdefghijkl", Files.readAllLines(f.toPath()).get(0));
	}

	@Test
	public void pointLinesRoundTripWithNegativeDeltasAndBreaks() throws Exception {
		TrackPoint a = new TrackPoint(0, T0 + 400, -70.5, -33.8688, -12.3, 3, 8.5, 1000.25, 20.06, 150, 0);
		TrackPoint b = new TrackPoint(0, T0 + 3000, -70.501, -33.8678, -14.0, 3, 7.25, 1010.25, 20.06, 140, 0);
		TrackPoint c = new TrackPoint(1, b, 10000);
		TrackPoint d = new TrackPoint(0, T0 + 15000, -70.501, -33.8678, -14.0, 3, 7.25, 1010.75, 20.06, 140, 0);
		TrackPoint e = new TrackPoint(0, d, 20000);
		// A full P line holds whole seconds (the 400 ms dropped), degrees times one million,
		// altitude and ascent in tenths (20.06 becomes 201), speed and distance in hundredths,
		// then heart rate and power.
		assertEquals("P1700000000 -70500000 -33868800 -123 850 100025 201 150 0", a.trk_line());
		// A D line holds signed steps from the previous point: 3 s, -17 for altitude going from
		// -12.3 to -14.0, -125 for the speed drop of 1.25, +1000 for 10 m of distance, and -10
		// heart rate.
		assertEquals("D3-1000+1000-17-125+1000+0-10", b.trk_line(a));
		assertEquals("B10+0+0+0+0", c.trk_line(b));
		// c is b moved on 10 s as a break, so d is 2 s after it, and +50 is d's 0.5 m of extra
		// distance in hundredths.
		assertEquals("D2+0+0+0+0+50", d.trk_line(c));
		assertEquals("D20+0+0+0+0", e.trk_line(d));
		// minus gives a point made of the differences, written as a P line with power 0.
		assertEquals("P3 -1000 1000 -17 -125 1000 0 -10 0", b.minus(a).trk_line());

		File f = new File(dir.getRoot(), "p.trk");
		TrkWriter w = new TrkWriter(f);
		w.begin_track("P", null);
		for (TrackPoint p : new TrackPoint[] { a, b, c, d, e })  w.add_point(p);
		w.finish_track();
		final List<String> pts = new ArrayList<>();
		final List<Long> breaks = new ArrayList<>();
		TrkReader r = new TrkReader(f) {
			public boolean handle_trackpoint(int pos, Location loc, double dist, double speed, double ascent, int hrate, int power) {
				pts.add(loc.getTime() / 1000 - 1700000000 + " " + loc.getLongitude() + " " + loc.getLatitude() + " " + loc.getAltitude()
						+ " " + dist + " " + speed + " " + ascent + " " + hrate);
				return true;
			}
			public void handle_break(int nbrk, long breaktime) {
				breaks.add(breaktime);
			}
		};
		r.read();
		// Ascent 20.06 reads back as 20.1, since only tenths are stored; c, the B line, is not
		// reported as a trackpoint.
		assertEquals("[0 -70.5 -33.8688 -12.3 1000.25 8.5 20.1 150, 3 -70.501 -33.8678 -14.0 1010.25 7.25 20.1 140, "
				+ "15 -70.501 -33.8678 -14.0 1010.75 7.25 20.1 140, 35 -70.501 -33.8678 -14.0 1010.75 7.25 20.1 140]", pts.toString());
		// the B line with its 10 s step, then the unchanged D line reported with its 20 s
		assertEquals(2, breaks.size());
		assertEquals(10000L, (long)breaks.get(0));
		assertEquals(20000L, (long)breaks.get(1));
		// same place after more than 10 s: 12 s (b to d) and 20 s (d to e)
		assertEquals(32, r.getTotalBreakTime());
		// the B line, b to d, and d to e once
		assertEquals(3, r.getNumberOfBreaks());
		// From a at 0 s to e at 35 s.
		assertEquals(35, r.getElapsedTime());
	}

	@Test
	public void failedRewriteKeepsTheTrack() throws Exception {
		File f = new File(dir.getRoot(), "k.trk");
		TrkWriter w = new TrkWriter(f);
		w.begin_track("Keep", null);
		w.finish_track();
		List<String> lines = Files.readAllLines(f.toPath());
		// a full disk under the temporary file
		Files.createSymbolicLink(new File(dir.getRoot(), "t.trk").toPath(), new File("/dev/full").toPath());
		new TrkReader(f).addLabels("a");
		assertFalse(Files.isSymbolicLink(f.toPath()));
		// The failed addLabels must not leave the link in the file's place, nor change any of its
		// lines.
		assertEquals(lines, Files.readAllLines(f.toPath()));
	}

	@Test
	public void rewritesReplaceOnlyTheirOwnLines() throws Exception {
		File f = new File(dir.getRoot(), "r.trk");
		TrkWriter w = new TrkWriter(f);
		// An empty key, plus an info text that readInfoLine can find under its note key.
		w.begin_track("Run", "", "note=1");
		w.finish_track();
		TrkReader r = new TrkReader(f);
		// With no points, createInfoLine returns null.
		assertNull(r.createInfoLine());
		assertEquals("note=1", r.readInfoLine("note"));
		assertNull(r.readInfoLine("start"));
		// addInfoLines is followed by addLabels, and the later labels rewrite must keep the info
		// and description lines written just before.
		r.addInfoLines("x", "d", "misc=2;");
		r.addLabels("y");
		assertEquals("misc=2;", r.readInfoLine());
		assertEquals("y", r.readLabels());
		assertEquals("d", r.readDescription());
		List<String> lines = Files.readAllLines(f.toPath());
		assertEquals("TRun", lines.get(0));
		// Seven lines in all, with the T header still first.
		assertEquals(7, lines.size());
	}
}
