/*
 * Holds one track sample as fixed-point integers and converts it to and from an Android Location
 * and the lines of a text track file. Each constructor scales its inputs by the precision
 * constants with round-half-up, and the getters divide them back. trk_line writes either absolute
 * values or signed deltas against a previous point, and minus builds such a delta as a TrackPoint.
 */
package com.cyratia.gpx;

import android.location.Location;
import android.location.LocationManager;

import java.util.Locale;

public class TrackPoint {
	/**
	 * The fields hold scaled integers: time in whole seconds, lon and lat in millionths of a
	 * degree, alt, acc and ascent in tenths, and speed and dist in hundredths; hrate and power are
	 * unscaled.
	 */
	public int id;
	public int time;
	public int lon;
	public int lat;
	public int alt;
	public int acc;
	public int speed;
	public int dist;
	public int ascent;
	public int hrate;
	public int power;
	
	static final int prec_time = 1000;
	static final int prec_loc = 1000000;
	static final int prec_dist_high = 100;
	static final int prec_dist_low = 10;
	
	private String format(String fmt, Object ... args) {
		return String.format(Locale.US, fmt, args);
	}
	
	public TrackPoint(int id, long time, double lon, double lat, double alt, double acc, double speed, double dist, double ascent, int hrate, int power) {
		construct(id, time, lon, lat, alt, acc, speed, dist, ascent, hrate, power);
	}
	
	public TrackPoint(int id, Location loc, double dist, double ascent, int hrate, int power) {
		construct(id, loc.getTime(), loc.getLongitude(), loc.getLatitude(), loc.getAltitude(),
					loc.getAccuracy(), loc.getSpeed(), dist, ascent, hrate, power);
	}
	
	private void construct(int id, long time, double lon, double lat, double alt, double acc, double speed, double dist, double ascent, int hrate, int power) {
		this.id = id;
		// floor(x + 0.5) rounds half up, also for negatives: 1234567 ms gives floor(1234.567 +
		// 0.5) = 1235 s, and a lon of -0.0000015 gives floor(-1.5 + 0.5) = -1.
		this.time = (int) Math.floor((time / (double)prec_time) + 0.5);
		this.lon = (int) Math.floor(lon*prec_loc + 0.5);
		this.lat = (int) Math.floor(lat*prec_loc + 0.5);
		this.alt = (int) Math.floor(alt*prec_dist_low + 0.5);
		this.acc = (int) Math.floor(acc*prec_dist_low + 0.5);
		this.ascent = (int) Math.floor(ascent*prec_dist_low + 0.5);
		this.speed = (int) Math.floor(speed*prec_dist_high + 0.5);
		this.dist = (int) Math.floor(dist*prec_dist_high + 0.5);
		this.hrate = hrate >= 0 ? hrate : 0;
		this.power = power >= 0 ? power : 0;
	}
	
	/**
	 * Copies pos with its time moved by msec, rounded to whole seconds: msec 1500 adds floor(1.5 +
	 * 0.5) = 2.
	 */
	public TrackPoint(int id, TrackPoint pos, long msec) {
		this.id = id;
		this.time = pos.time + (int) Math.floor((msec / (double)prec_time) + 0.5);
		this.lon = pos.lon;
		this.lat = pos.lat;
		this.alt = pos.alt;
		this.acc = pos.acc;
		this.speed = pos.speed;
		this.dist = pos.dist;
		this.ascent = pos.ascent;
		this.hrate = pos.hrate;
		this.power = pos.power;
	}
	
	public Location getLocation() {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setTime(get_time());
		loc.setLongitude(get_lon());
		loc.setLatitude(get_lat());
		loc.setAltitude(get_alt());
		// Accuracy comes back only to a tenth of a metre, so a fix of 3.14 m returns as 3.1 m.
		loc.setAccuracy(get_accuracy());
		loc.setSpeed(get_speed());
		return(loc);
	}
	
	public String trk_line() {
		// Writes an absolute line in field order; acc is not written, so it does not survive a
		// write and read-back.
		return(format("P%d %d %d %d %d %d %d %d %d", time, lon, lat, alt, speed, dist, ascent, hrate, power));
	}
	
	public TrackPoint minus(TrackPoint first) {
		int dt = time - first.time;
		int dlon = lon - first.lon;
		int dlat = lat - first.lat;
		int dalt = alt - first.alt;
		int dacc = acc - first.acc;
		int ddist = dist - first.dist;
		int dspeed = speed - first.speed;
		int dascent = ascent - first.ascent;
		int dhrate = hrate - first.hrate;
		int dpower = power - first.power;
		// The constructor scales its arguments, so the deltas go in unscaled, and it would store a
		// negative heart rate or power as 0, so those two are set afterwards.
		TrackPoint d = new TrackPoint(0, (long)dt*prec_time, (double)dlon/prec_loc, (double)dlat/prec_loc, (double)dalt/prec_dist_low,
				(double)dacc/prec_dist_low, (double)dspeed/prec_dist_high, (double)ddist/prec_dist_high, (double)dascent/prec_dist_low, 0, 0);
		d.hrate = dhrate;
		d.power = dpower;
		return(d);
	}
	
	/**
	 * With no previous point this falls back to the absolute P line; otherwise it writes a D line
	 * when id is 0 and a B line for any other id, each holding signed deltas in scaled units.
	 */
	public String trk_line(TrackPoint prev) {
		if ( prev == null )  return(trk_line());
		
		int dt = time - prev.time;
		int dlon = lon - prev.lon;
		int dlat = lat - prev.lat;
		int dalt = alt - prev.alt;
		int ddist = dist - prev.dist;
		int dspeed = speed - prev.speed;
		int dascent = ascent - prev.ascent;
		int dhrate = hrate - prev.hrate;
		int dpower = power - prev.power;
		
		String line = null;
		// %+d always prints a sign, so the values need no separator: dt 5, dlon 12, dlat -3, dalt
		// 0 and dspeed 150 give D5+12-3+0+150.
		if ( id == 0 )  line = format("D%d%+d%+d%+d%+d", dt, dlon, dlat, dalt, dspeed);
		else  line = format("B%d%+d%+d%+d%+d", dt, dlon, dlat, dalt, dspeed);
		
		// Trailing fields are left off while they are zero, and a nonzero later field forces all
		// earlier ones in: if only dhrate is 4, the line gets +0+0+4.
		if ( dpower != 0 )  line += format("%+d%+d%+d%+d", ddist, dascent, dhrate, dpower);
		else if ( dhrate != 0 )  line += format("%+d%+d%+d", ddist, dascent, dhrate);
		else if ( dascent != 0 )  line += format("%+d%+d", ddist, dascent);
		else if ( ddist != 0 )  line += format("%+d", ddist);
		
		return(line);
	}
	
	public double get_lat() {
		return((double)lat / prec_loc);
	}
	
	public double get_lon() {
		return((double)lon / prec_loc);
	}
	
	public double get_alt() {
		return((double)alt / prec_dist_low);
	}
	
	public double get_ascent() {
		return((double)ascent / prec_dist_low);
	}
	
	public float get_accuracy() {
		return((float)acc / prec_dist_low);
	}
	
	public double get_dist() {
		return((double)dist / prec_dist_high);
	}
	
	public float get_speed() {
		return((float)speed / prec_dist_high);
	}
	
	public long get_time() {
		return((long)time * prec_time);
	}
	
	public int get_hrate() {
		return(hrate);
	}

	public int get_power() {
		return(power);
	}
	
	public static String precision_comment_line() {
		return("#prec_loc  prec_dist_high  prec_dist_low");
	}
	
	public static String precision_line() {
		return("X1000000 100 10");
	}
	
	public static String track_comment_line() {
		return("#time lon lat alt spd dst asc hrt pwr");
	}
	
}
