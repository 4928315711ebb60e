/*
 * Round-trips GPX files through GpxWriter and GpxReader in a temporary folder. The first test
 * writes a two-lap track with a waypoint and a summary. It checks the escaped name, UTC times and
 * fixed number formats in the text, reads the points back through an overriding point_handler, and
 * compares the computed summary with the stored one. The second test checks that adding a
 * description twice leaves one desc element and that the summary covers only the last track. The
 * third covers fractional seconds and failed writes, which must neither change the file nor throw.
 */
package com.cyratia.gpx;

import static org.junit.Assert.*;

import android.location.Location;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpxFileTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Saved when the test object is built and restored after each test, since the first test
	 * changes the JVM's default time zone.
	 */
	final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	static String text(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void writtenTrackReadsBack() throws Exception {
		// the name is local time, the points are written in UTC
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		long t0 = 1700000000000L; // 2023-11-14 22:13:20 UTC
		File f = new File(dir.getRoot(), "ride.gpx");
		GpxWriter w = new GpxWriter(f);
		// The angle brackets and ampersand must come out as XML entities in the name element.
		w.begin_track("2023-11-14-23-13 <A&B>");
		w.begin_lap();
		w.add_point(t0, 13.4, 52.5, 34.5, 3.5, 120, 200);
		w.add_point(t0 + 10000, 13.401, 52.5, 35.0, 4.0, 0, 0);
		w.finish_lap();
		w.add_waypoint(13.401, 52.5, 35.0, t0 + 10000, "Cafe");
		w.begin_lap();
		w.add_point(t0 + 20000, 13.402, 52.5, 36.0, 4.5, 130, 250);
		w.finish_lap();
		w.finish_track();
		// The expected desc shows time=40 and breaks=10, the 40 s span less the 30000 ms argument,
		// and 136 passed straight through as dist.
		w.add_description(f, 3, 2, t0 - 20000, t0 + 20000, 40000, 30000, 136, 2, 3.4, 4.5);
		String s = text(f);
		assertTrue(s.contains("<name>2023-11-14-23-13 &lt;A&amp;B&gt;</name>\n<desc>\nversion=3;\nstart=2023-11-14T22:13:00Z;\n"
				+ "end=2023-11-14T22:13:40Z;\ntime=40;\nbreaks=10;\ndist=136;\n"));
		assertTrue(s.contains("laps=2;\n</desc>\n\n<trkseg>\n<trkpt lat=\"52.500000\" lon=\"13.400000\">\n  <ele>34.50</ele>\n  <time>2023-11-14T22:13:00Z</time>"));
		assertTrue(s.contains("<wpt lat=\"52.500000\" lon=\"13.401000\">\n<ele>35.00</ele>\n<time>2023-11-14T22:13:30Z</time>\n<name>Cafe</name>\n</wpt>"));

		final List<String> pts = new ArrayList<>();
		GpxReader r = new GpxReader(f) {
			public boolean point_handler(int lineno, Location loc, int hrate, int power) {
				// Times are kept as whole seconds relative to the fixed base time, so the first
				// point reads back as -20.
				pts.add((loc.getTime() - 1700000000000L) / 1000 + " " + loc.getLongitude() + " " + loc.getAltitude() + " " + loc.getSpeed()
						+ " " + hrate + " " + power);
				return true;
			}
		};
		r.read();
		assertEquals("[-20 13.4 34.5 3.5 120 200, 10 13.401 35.0 4.0 0 0, 20 13.402 36.0 4.5 130 250]", pts.toString());
		String sum = new GpxReader(f).compute_description();
		// Computed from the points, the distance is 135 where the stored desc has 136, and there
		// is no breaks entry; get_description below returns the stored text, which has one.
		assertTrue(sum, sum.startsWith("version=3;\nstart=2023-11-14T22:13:00Z;\nend=2023-11-14T22:13:40Z;\ntime=40;\ndist=135;\n"));
		assertTrue(sum, sum.endsWith("points=3;\nlaps=2;\n"));
		assertTrue(new GpxReader(f).get_description().contains("time=40;\nbreaks=10;\n"));
		assertEquals(t0 - 20000, new GpxReader(f).get_start_time());
		assertEquals("2023-11-14-23-13-00.gpx", new GpxReader(f).generic_file_name());
		assertEquals("2023-11-14-23-13", new GpxReader(f).generic_track_name());
	}

	@Test
	public void descriptionIsReplacedAndSummaryCoversTheLastTrack() throws Exception {
		File f = new File(dir.getRoot(), "two.gpx");
		// Two tracks: the first has a heart rate and no time, and the second has two timed points
		// a thousandth of a degree of latitude and one minute apart.
		Files.write(f.toPath(), ("<gpx><trk><name>a</name><trkseg><trkpt lat=\"1\" lon=\"1\"><hrate>90</hrate></trkpt></trkseg></trk>\n"
				+ "<trk><name>b</name><trkseg><trkpt lat=\"0\" lon=\"0\"><time>2020-01-01T00:00:00Z</time></trkpt>"
				+ "<trkpt lat=\"0.001\" lon=\"0\"><time>2020-01-01T00:01:00Z</time></trkpt></trkseg></trk></gpx>").getBytes("UTF-8"));
		GpxWriter w = new GpxWriter();
		w.add_description(f, "k=1;\n");
		w.add_description(f, "k=2;\n");
		String s = text(f);
		assertEquals(s.indexOf("<desc>"), s.lastIndexOf("<desc>"));
		// The desc goes into the first track right after its name, while the computed summary
		// below describes the second track.
		assertTrue(s.startsWith("<gpx><trk><name>a</name>\n\n<desc>\nk=2;\n</desc>\n\n<trkseg>"));
		assertEquals("k=2;", new GpxReader(f).get_description().trim());

		String sum = new GpxReader(f).compute_description();
		// A thousandth of a degree of latitude over 60 s gives dist=110 and time=60.
		assertTrue(sum, sum.contains("start=2020-01-01T00:00:00Z;\nend=2020-01-01T00:01:00Z;\ntime=60;\ndist=110;\n"));
		assertTrue(sum, sum.endsWith("points=2;\nlaps=1;\n"));

		// point_handler returning false ends the reading
		final List<Integer> hr = new ArrayList<>();
		new GpxReader(f) {
			public boolean point_handler(int lineno, Location loc, int hrate, int power) {
				// Returning false at the second point stops the read, so the list holds 90 from
				// the first track and 0 for the second track's first point, which has no heart
				// rate.
				hr.add(hrate);
				return hr.size() < 2;
			}
		}.read();
		assertEquals("[90, 0]", hr.toString());
	}

	@Test
	public void fractionalSecondsAndFailedFiles() throws Exception {
		File f = new File(dir.getRoot(), "k.gpx");
		String gpx = "<gpx><trk><trkseg><trkpt lat=\"0\" lon=\"0\"><time>2020-01-01T00:00:00.250Z</time></trkpt>"
				+ "<trkpt lat=\"0.001\" lon=\"0\"><time>2020-01-01T00:01:00Z</time></trkpt></trkseg></trk></gpx>";
		Files.write(f.toPath(), gpx.getBytes("UTF-8"));
		String sum = new GpxReader(f).compute_description();
		// The .250 fraction is dropped from the start, so time is still a whole 60 s.
		assertTrue(sum, sum.contains("start=2020-01-01T00:00:00Z;\nend=2020-01-01T00:01:00Z;\ntime=60;\n"));

		// a full disk under the temporary file, and a writer that could not open its file
		Files.createSymbolicLink(new File(dir.getRoot(), "t.gpx").toPath(), new File("/dev/full").toPath());
		new GpxWriter().add_description(f, "k=1;\n");
		assertFalse(Files.isSymbolicLink(f.toPath()));
		assertEquals(gpx, text(f));
		// The parent folder does not exist, so the writer cannot open its file, yet every call
		// after must complete without throwing.
		GpxWriter w = new GpxWriter(new File(dir.getRoot(), "none/x.gpx"));
		w.begin_track("x");
		w.begin_lap();
		w.add_point(0, 0, 0, 0, 0, 0, 0);
		w.finish_lap();
		w.finish_track();
	}
}
