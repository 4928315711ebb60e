/*
 * Checks the geo helpers on points laid out in metres by at(): the distance between two
 * coordinates, a point's distance from a line, and Douglas-Peucker simplification in its array,
 * leading-count and Vector forms. kept() maps each kept point back to its input index.
 */
package com.cyratia.share.geo;

import static org.junit.Assert.*;

import android.location.Location;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeometryTest {
	/** x metres east and y metres north of 13 E, 52 N */
	static Location at(double x, double y) {
		Location l = new Location("gps");
		// A degree of latitude counts as 111195 m, and a degree of longitude is shorter by cos
		// 52°, so at(0, 2000) lies about 0.018° north of 52 N.
		l.setLatitude(52 + y / 111195);
		l.setLongitude(13 + x / (111195 * Math.cos(Math.toRadians(52))));
		return l;
	}

	/**
	 * Indices are matched by reference, so the simplifier must store the input Location objects
	 * themselves; an output entry that matches none adds nothing.
	 */
	static String kept(Location[] pd, Location[] out, int n) {
		String s = "";
		for (int i = 0; i < n; i++)
			for (int k = 0; k < pd.length; k++)
				if (out[i] == pd[k])  s += k;
		return s;
	}

	@Test
	public void distancesAndSimplifiedLine() {
		assertEquals(111195, Geometry.polarDistance(13, 52, 13, 53), 1);
		assertEquals(0, Geometry.polarDistance(13, 52, 13, 52), 0);
		Location a = at(0, 0), b = at(0, 2000);
		assertEquals(50, Geometry.distance_to_line(at(50, 1000), a, b), 0.5);
		// the height onto the line, also beyond its end
		assertEquals(70, Geometry.distance_to_line(at(-70, 3000), a, b), 0.5);

		Location[] line = { at(0, 0), at(0, 500), at(50, 1000), at(0, 1500), at(0, 2000) };
		Location[] out = new Location[5];
		// Point 2 lies 50 m off the chord, and points 1 and 3 lie about 25 m off the chords
		// through it, all above 10 m; at 100 m only the two ends stay.
		assertEquals(5, Geometry.DouglasPeucker(line, out, 10));
		assertEquals("01234", kept(line, out, 5));
		assertEquals(2, Geometry.DouglasPeucker(line, out, 100));
		assertEquals("04", kept(line, out, 2));
	}

	@Test
	public void zigZagKeepsPointsFartherThanEpsilon() {
		// 100 m and 60 m off the chord; after the split point 2 lies 66.5 m and point 3 26.6 m off
		Location[] zz = { at(0, 0), at(100, 500), at(0, 1000), at(60, 1500), at(0, 2000) };
		Location[] out = new Location[5];
		assertEquals("01234", kept(zz, out, Geometry.DouglasPeucker(zz, out, 50)));
		// The extra int is how many leading points to use; with all 5 and 70 m, point 1 splits the
		// line, and 66.5 m and 26.6 m both stay under 70.
		assertEquals("014", kept(zz, out, Geometry.DouglasPeucker(zz, 5, out, 70)));
		assertEquals("04", kept(zz, out, Geometry.DouglasPeucker(zz, out, 120)));
		// Only the first three points count, so the chord runs 0 to 2 and point 1's 100 m is under
		// 120.
		assertEquals("02", kept(zz, out, Geometry.DouglasPeucker(zz, 3, out, 120)));

		Vector<Location> v = new Vector<Location>();
		v.add(zz[4]);
		// The Vector form appends after what the Vector already holds and returns the number
		// appended, 3, not the size, 4.
		assertEquals(3, Geometry.DouglasPeucker(zz, v, 70));
		assertEquals("4014", kept(zz, v.toArray(new Location[0]), 4));
	}
}
