package com.cyratia.gpx;

import android.location.Location;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

public class TrkReader {
	String trk_name;
	String info_line;
	String description;
	File trk_file;
	int file_pos;
	
	/**
	 * Running raw values of the latest point in the P line's order: time, lon, lat, alt, speed,
	 * dist, ascent, hrate and power; D and B lines add to them.
	 */
	int[] current_val = new int[9];
	/**
	 * Break length in ms that parse_line derives from the latest line, and 0 when that line moved
	 * anything but the time.
	 */
	long current_break = 0;
	long total_break_time;
	int num_points;
	int num_tracks;
	int num_laps;
	int num_breaks;
	Location current_loc;
	Location first_loc;
	Location last_loc;
	double total_dist;
	double total_ascent;
	double total_descent;
	double max_speed;
	float sum_hrate;
	int max_hrate;
	float sum_power;
	int max_power;

	/**
	 * These are static, so an X line read by one reader changes the factors for every TrkReader;
	 * the defaults apply only until some file's X line replaces them.
	 */
	static int prec_loc = 1000000;
	static int prec_dist_high = 10;
	static int prec_dist_low = 10;
	static final int prec_time = 1000;
	
	/**
	 * Set from the hook return values in read(); once false, the read loop stops, and nothing here
	 * sets it back to true.
	 */
	boolean go = true;
	
	BufferedReader reader;
	
	private String format(String fmt, Object ... args) {
		return String.format(Locale.US, fmt, args);
	}
	
	public TrkReader(File trk_file) {
		this.trk_file = trk_file;
		this.file_pos = 0;
		this.num_points = 0;
		this.num_tracks = 0;
		this.num_laps = 0;
		this.num_breaks = 0;
		this.sum_hrate = 0;
		this.max_hrate = 0;
		this.sum_power = 0;
		this.max_power = 0;
		this.max_speed = 0;
		this.current_loc = null;
		this.last_loc = null;
		this.reader = null;
	}
	
	public int get_file_pos() {
		return(file_pos);
	}
	
	/**
	 * Opening replaces any reader already open. On failure reader stays null, file_error is
	 * called, and read_line then returns null at once, so callers see an empty file.
	 */
	void open_reader() {
		if ( reader != null )  close_reader();
		try {
			reader = new BufferedReader(new FileReader(trk_file));
		} catch (IOException e) {
			file_error(trk_file.getName(), e.toString());
		}
	}
	
	void close_reader() {
		if ( reader == null )  return;
		try {
			reader.close();
		} catch (IOException e) {
			file_error(trk_file.getName(), e.toString());
		}
		reader = null;
	}
	
	public Location getCurrentLocation() {
		return(current_loc);
	}
	
	public Location getFirstLocation() {
		return(first_loc);
	}
	
	public Location getLastLocation() {
		return(last_loc);
	}
	
	public String getTrackName() {
		return(trk_name);
	}
	
	public int getNumberOfPoints() {
		return(num_points);
	}
	
	public int getNumberOfLaps() {
		return(num_laps);
	}
	
	public int getNumberOfTracks() {
		return(num_tracks);
	}

	public int getNumberOfBreaks() {
		return(num_breaks);
	}
	
	public double getMaxSpeed() {
		return(max_speed);
	}
	
	public int getMaxHrate() {
		return(max_hrate);
	}
	
	/**
	 * Averages over the points of every track in the file; with no points 0f/0 is NaN, and the
	 * cast turns NaN + 0.5 into 0.
	 */
	public int getAvgHrate() {
		return((int)(sum_hrate/num_points + 0.5));
	}

	public int getMaxPower() {
		return(max_power);
	}
	
	public int getAvgPower() {
		return((int)(sum_power/num_points + 0.5));
	}
	
	/**
	 * Milliseconds from the first to the latest point of the current track, truncated to seconds.
	 */
	public int getElapsedTime() {
		if ( first_loc == null || current_loc == null )  return(0);
		return((int)((current_loc.getTime()-first_loc.getTime()) / 1000));
	}
	
	public int getTotalBreakTime() {
		return((int)(total_break_time/1000));
	}
	
	public int getTotalTime() {
		return(getElapsedTime()-getTotalBreakTime());
	}
	
	public double getTotalDistance() {
		return(total_dist);
	}
	
	public double getTotalAscent() {
		return(total_ascent);
	}
	
	public double getTotalDescent() {
		return(total_descent);
	}
	
	// 'P' lines carry absolute values, other lines carry deltas to the previous values
	private void parse_line(String line) {
		char[] buf = line.toCharArray();
		int ndx = 0;
		int val = 0;
		int val_ndx = 0;
		char type_c = buf[ndx];
		boolean neg = false;
		boolean has_val = false;
		int first_val = 0;
		
		// Each pass reads one value: the char before the digits sets the sign ('-' negative,
		// anything else positive), then digits accumulate until a space, '+' or '-'. On a space
		// followed by '-' the index steps onto the '-' so the next pass sees it. For D5+12-3 the
		// passes give 5, 12 and -3. At most nine values are taken, and fields a line leaves out
		// keep their old values, for P lines as well.
		for ( ; ndx < buf.length && val_ndx < current_val.length; ) {
			neg = buf[ndx] == '-';
			val = 0;
			for ( ndx++; ndx < buf.length; ndx++ ) {
				if ( buf[ndx] == ' ' ) {
					if ( buf[ndx+1] == '-' )  ndx++;
					break;
				}
				else if ( buf[ndx] != '-' && buf[ndx] != '+' ) {
					val = val*10 + (buf[ndx]-'0');
				}
				else {
					break;
				}
			}
			if ( val_ndx == 0 )  first_val = val;
			if ( type_c == 'P' )  current_val[val_ndx] = neg ? -val : val;
			else  current_val[val_ndx] += neg ? -val : val;
			// has_val records whether any value after the time has a nonzero magnitude.
			if ( val_ndx > 0 && val > 0 )  has_val = true;
			val_ndx++;
		}
		
		// A line that moves only the time marks a break as long as its first value in ms: D30
		// gives 30000. For a P line the first value is the absolute time, and it is used as it
		// stands.
		if ( !has_val ) {
			current_break = first_val*prec_time;
		}
		else {
			current_break = 0;
		}
	}
	
	private String read_line() {
		String line = null;
		if ( reader != null ) {
			try {
				line = reader.readLine();
			} catch ( IOException e ) {
			}
		}
		// Counts characters plus one per line for its line end, giving a position in the file
		// text.
		if ( line != null )  file_pos += line.length()+1;
		return(line);
	}
	
	/**
	 * Continues from wherever the current reader stands and does not open it, so with no open
	 * reader it returns null; it skips lines up to the next ! line.
	 */
	public String readComment() {
		while ( true ) {
			String line = read_line();
			if ( line == null )  return(null);
			if ( line.length() == 0 )  continue;
			if ( line.charAt(0) == '!' ) {
				return(line.substring(1).trim());
			}
		}
	}
	
	/**
	 * Each lookup opens the file afresh, returns the first matching line without its marker, and
	 * closes it again.
	 */
	public String readInfoLine() {
		open_reader();
		
		String ret = null;
		
		while ( true ) {
			String line = read_line();
			if ( line == null )  break;
			if ( line.length() == 0 )  continue;
			if ( line.charAt(0) == 'I' ) {
				ret = line.substring(1).trim();
				break;
			}
		}
		
		close_reader();
		
		return(ret);
	}
	
	public String readInfoLine(String type) {
		open_reader();
		
		String ret = null;
		
		while ( true ) {
			String line = read_line();
			if ( line == null )  break;
			if ( line.length() == 0 )  continue;
			if ( line.charAt(0) == 'I' ) {
				line = line.substring(1);
				if ( line.startsWith(type) ) {
					ret = line.trim();
					break;
				}
			}
		}
		
		close_reader();
		
		return(ret);
	}
	
	public String readLabels() {
		open_reader();
		
		String ret = null;
		
		while ( true ) {
			String line = read_line();
			if ( line == null )  break;
			if ( line.length() == 0 )  continue;
			if ( line.charAt(0) == '@' ) {
				ret = line.substring(1).trim();
				break;
			}
		}
		
		close_reader();
		
		return(ret);
	}
	
	public String readDescription() {
		open_reader();
		
		String ret = null;
		
		while ( true ) {
			String line = read_line();
			if ( line == null )  break;
			if ( line.length() == 0 )  continue;
			if ( line.charAt(0) == '!' ) {
				ret = line.substring(1).trim();
				break;
			}
		}
		
		close_reader();
		
		return(ret);
	}
	
	/**
	 * Runs a full read() and then rewrites the file with a fresh info line. It returns null if the
	 * file has no points or could not be rewritten. first_loc and last_loc are reset at each T
	 * line, so start, end and times describe the last track. Points, laps and averages count the
	 * whole file.
	 */
	public String createInfoLine() {
		read();
		if ( first_loc == null )  return(null);
		
		// Location times are in ms, while the info line stores seconds.
		int track_start = (int)(first_loc.getTime() / 1000);
		int track_end = (int)(last_loc.getTime() / 1000);
		int track_time = getTotalTime();
		int track_breaks = getTotalBreakTime();
		double track_dist = getTotalDistance();
		double track_ascent = getTotalAscent();
		double track_maxspeed = getMaxSpeed();
		int track_maxhrate = getMaxHrate();
		int track_avghrate = getAvgHrate();

		int track_maxpower = getMaxPower();
		int track_avgpower = getAvgPower();
		
		return(addInfoLines(null, null, track_start, track_end, track_time, track_breaks, num_points, num_laps, track_dist, track_ascent, track_maxspeed, track_avghrate, track_maxhrate, track_avgpower, track_maxpower, null));
	}
	
	public String addInfoLines(String labels, String description, int track_start, int track_end, int track_time, int track_breaks, int track_points, int track_laps, double track_dist, double track_ascent, double track_maxspeed, int track_avghrate, int track_maxhrate, int track_avgpower, int track_maxpower, String misc) {
		// The new text goes to t.trk beside the track file; the original is deleted and the copy
		// renamed into its place only when copyToFile reports success.
		File outfile = new File(trk_file.getParent(), "t.trk");
		
		// format uses Locale.US, which keeps a dot as the decimal mark, so a distance of 1234.56
		// is written as dist=1234.6; with a semicolon after each key.
		String track_info = "";
		track_info += format("start=%d;", track_start);
		track_info += format("end=%d;", track_end);
		track_info += format("laps=%d;", track_laps);
		track_info += format("points=%d;", track_points);
		track_info += format("time=%d;", track_time);
		track_info += format("breaks=%d;", track_breaks);
		track_info += format("dist=%.1f;", track_dist);
		track_info += format("ascent=%.1f;", track_ascent);
		track_info += format("maxspeed=%.1f;", track_maxspeed);
		track_info += format("avghrate=%d;", track_avghrate);
		track_info += format("maxhrate=%d;", track_maxhrate);
		track_info += format("avgpower=%d;", track_avgpower);
		track_info += format("maxpower=%d;", track_maxpower);

		if ( misc != null )  track_info += format("misc=%s;", misc);
		
		// labels and description go in as null, so the existing @ and ! lines are copied through
		// unchanged.
		if ( !copyToFile(outfile, labels, description, track_info) )  return(null);
		trk_file.delete();
		outfile.renameTo(trk_file);
		
		return(track_info);
	}
	
	public void addInfoLines(String labels, String description, String track_info) {
		File outfile = new File(trk_file.getParent(), "t.trk");
		if ( !copyToFile(outfile, labels, description, track_info) )  return;
		trk_file.delete();
		outfile.renameTo(trk_file);
	}
	
	public void addLabels(String labels) {
		File outfile = new File(trk_file.getParent(), "t.trk");
		if ( !copyToFile(outfile, labels, null, null) )  return;
		trk_file.delete();
		outfile.renameTo(trk_file);
	}
	
	public void addDescription(String description) {
		File outfile = new File(trk_file.getParent(), "t.trk");
		if ( !copyToFile(outfile, null, description, null) )  return;
		trk_file.delete();
		outfile.renameTo(trk_file);
	}
	
	/**
	 * Counts P and D lines only; B lines carry deltas too but are not points.
	 */
	public int number_of_points() {
		int count = 0;
		
		open_reader();
		
		while ( true ) {
			String line = read_line();
			if ( line == null )  break;
			if ( line.length() == 0 )  continue;
			char ch = line.charAt(0);
			if ( ch == 'P' || ch == 'D' ) {
				count++;
			}
		}
		
		close_reader();
		
		return(count);
	}
	
	/**
	 * These hooks do nothing here and a subclass overrides them to receive events; read() stops
	 * after handle_track_begin or handle_trackpoint returns false.
	 */
	public void file_error(String msg, String ex) {
	}
	
	public void handle_lap(int lap) {
	}
	
	public boolean handle_track_begin(int trk, String trk_name) {
		return(true);
	}
	
	public boolean handle_trackpoint(int pos, Location loc, double dist, double speed, double ascent, int hrate, int power) {
		return(true);
	}
	
	public void handle_break(int nbrk, long breaktime) {
	}
	
	public void handle_track_end() {
	}
	
	public void read() {
		open_reader();
		
		while ( go ) {
			String line = read_line();
			if ( line == null )  break;
			if ( line.length() == 0 )  continue;
			
			char ch = line.charAt(0);
			
			if ( ch == 'I' ) {
				info_line = line.substring(1).trim();
			}
			else if ( ch == '!' ) {
				this.description = line.substring(1).trim();
			}
			else if ( ch == 'X' ) {
				// The split is on single spaces; the values replace the static factors for the
				// rest of this read and for later ones.
				String[] vals = line.substring(1).trim().split(" ");
				if ( vals.length > 0 )  prec_loc = Integer.parseInt(vals[0]);
				if ( vals.length > 1 )  prec_dist_high = Integer.parseInt(vals[1]);
				if ( vals.length > 2 )  prec_dist_low = Integer.parseInt(vals[2]);
			}
			else if ( ch == 'T' ) {
				// The track name is the text between the T and an optional #.
				int pos = line.indexOf("#");
				if ( pos == -1 )  pos = line.length();
				trk_name = line.substring(1, pos).trim();
				
				// Per-track values are reset here, while num_points, num_laps, the heart rate and
				// power sums and their maxima run over the whole file.
				for ( int i = 0; i < current_val.length; i++ )  current_val[i] = 0;
				total_dist = 0;
				total_ascent = 0;
				total_descent = 0;
				total_break_time = 0;
				max_speed = 0;
				first_loc = null;
				last_loc = null;
				current_loc = null;
				
				go = handle_track_begin(num_tracks, trk_name);
				num_tracks++;
			}
			else if ( ch == 'L' ) {
				handle_lap(num_laps++);
			}
			else if ( ch == 'P' || ch == 'D' ) {
				parse_line(line);
				// Raw values go back to units: seconds to ms, millionths to degrees, tenths to
				// metres for alt and ascent, and speed and dist by prec_dist_high.
				long time = current_val[0] * (long)prec_time;
				double lon = (double)current_val[1] / prec_loc;
				double lat = (double)current_val[2] / prec_loc;
				double alt = (double)current_val[3] / prec_dist_low;
				double speed = (double)current_val[4] / prec_dist_high;
				double dist = (double)current_val[5] / prec_dist_high;
				double ascent = (double)current_val[6] / prec_dist_low;
				int hrate = current_val[7];
				int power = current_val[8];
				
				// An unchanged position held for more than 10 s counts as break time: a previous
				// point at 100 s and this one at 115 s add 15000 ms.
				if ( current_loc != null && lon == current_loc.getLongitude() && lat == current_loc.getLatitude() && alt == current_loc.getAltitude() ) {
					long breaktime = time - current_loc.getTime();
					if ( breaktime > 10*prec_time ) {
						// A line with all deltas zero is counted below, where its break is reported.
						if ( current_break == 0 )  num_breaks++;
						total_break_time += breaktime;
					}
				}
				
				// Distance and ascent are cumulative in the file, so the totals take the latest
				// values instead of summing.
				total_dist = dist;
				total_ascent = ascent;
				
				current_loc = new Location("trk");
				current_loc.setTime(time);
				current_loc.setLatitude(lat);
				current_loc.setLongitude(lon);
				current_loc.setAltitude(alt);
				// Track lines carry no accuracy, so a fixed 5 m is set.
				current_loc.setAccuracy((float)5);
				current_loc.setSpeed((float)speed);
				
				if ( first_loc == null ) {
					first_loc = current_loc;
				}
				
				if ( speed > max_speed ) {
					max_speed = speed;
				}
				
				if ( hrate > max_hrate ) {
					max_hrate = hrate;
				}
				
				sum_hrate += hrate;

				if ( power > max_power ) {
					max_power = power;
				}
				
				sum_power += power;

				last_loc = current_loc;
				
				go = handle_trackpoint(num_points, current_loc, dist, speed, ascent, hrate, power);
				num_points++;
				
				// A line that moved only the time reports current_break as a break after the point
				// itself has been handed on.
				if ( current_break > 0 )  handle_break(num_breaks++, current_break);
			}
			else if ( ch == 'B' ) {
				// B lines are deltas too and also move the running values. The break lasts the
				// line's time step.
				long last_time = current_val[0];
				parse_line(line);
				// last_time holds seconds from before parsing: a move from 100 to 130 gives a
				// 30000 ms break. B lines create no point and leave current_loc as it is.
				long breaktime = (current_val[0] - last_time) * (long)prec_time;
				
				handle_break(num_breaks++, breaktime);
			}
		}
		
		// Called once at end of file or after a hook stopped the loop, even if no track was seen.
		handle_track_end();
		
		close_reader();
	}
	
	// copies the track file, putting the given label, description and info lines after the first line
	// and dropping the old lines of the kinds that are replaced
	public boolean copyToFile(File outfile, String labels, String description, String info) {
		BufferedWriter writer = null;
		boolean ok = true;
		
		open_reader();
		
		try {
			writer = new BufferedWriter(new FileWriter(outfile));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if ( writer == null ) {
			close_reader();
			return(false);
		}
		
		// The first line is copied as it is and the new lines follow it; an empty file yields
		// false.
		String line = read_line();
		if ( line == null ) {
			try {
				writer.close();
			} catch (IOException e) {
			}
			close_reader();
			return(false);
		}
		
		try {
			writer.write(line);
			writer.newLine();
			
			if ( labels != null ) {
				writer.write("@" + labels);
				writer.newLine();
			}
			
			if ( description != null ) {
				writer.write("!" + description);
				writer.newLine();
			}
			
			if ( info != null ) {
				writer.write("I" + info);
				writer.newLine();
			}
		} catch (IOException e) {
			ok = false;
		}
		
		while ( true ) {
			line = read_line();
			if ( line == null )  break;
			
			// Old lines of a kind being replaced are skipped wherever they appear; blank lines and
			// all other kinds are copied.
			if ( info != null && line.length() > 0 && line.charAt(0) == 'I' )  continue;
			if ( labels != null && line.length() > 0 && line.charAt(0) == '@' )  continue;
			if ( description != null && line.length() > 0 && line.charAt(0) == '!' )  continue;
			
			// A failed write marks the result false but copying goes on, and a false result makes
			// the callers keep the original file.
			try {
				writer.write(line);
				writer.newLine();
			} catch (IOException e) {
				ok = false;
			}
		}
		
		try {
			writer.close();
		} catch (IOException e) {
			ok = false;
		}
		
		close_reader();
		
		return(ok);
	}
	
}
