/*
 * Decodes an encoded polyline string into points with integer microdegree coordinates. decode
 * resets the shared cursor curPos, then calls nextValue twice per point and sums latitude and
 * longitude deltas.
 */
package com.cyratia.accounts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class Polyline {
    String code;
    int curPos;

    public Polyline(String code) {
        this.code=code;
        curPos=0;
    }

    // reads one zigzag-encoded value made of 5-bit chunks, offset by 63
    int nextValue() {
        int result=0;
        int shift=0;
        int b;
        do {
            // Chunks of 32 or more carry a continuation bit, so reading goes on; input ending
            // mid-value makes charAt throw.
            b=code.charAt(curPos++) - 63;
            result|=(b & 0x1f) << shift;
            shift+=5;
        } while (b>=32);
        int val=result >> 1;
        // A set low bit marks a negative: result 3 gives val 1, inverted to -2.
        if ((result & 1) != 0) {
            val=~val;
        }
        return val;
    }

    public List<Point> decode() {
        List<Point> points=new ArrayList<Point>();

        int lat=0;
        int lon=0;

        curPos=0;

        // coordinates are stored as deltas in units of 1E-5 degrees
        while (curPos<code.length()) {
            lat+=nextValue();
            lon+=nextValue();
            // Rescales from 1E-5 units to 1E-6: lat 3850000 becomes 38500000.
            points.add(new Point((int)(lat / 1E5 * 1E6), (int) (lon / 1E5 * 1E6)));
        }

        return points;
    }

    public class Point {
        int lat, lon;

        public Point(int lat, int lon) {
            this.lat=lat;
            this.lon=lon;
        }

        int getLatE6() {
            return lat;
        }

        int getLonE6() {
            return lon;
        }

        double getLat() {
            // Converts stored microdegrees back to degrees.
            return (lat) / 1E6;
        }

        double getLon() {
            return (lon) / 1E6;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "lat=%.5f,lon=%.5f\n", getLat(), getLon());
        }
    }
}
