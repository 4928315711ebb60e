/*
 * Writes a GPX 1.1 file step by step through a buffered writer opened in the `File` constructor.
 * Calls are expected in this order: `begin_track` (which also writes the header), then
 * `begin_lap`, `add_point` and `finish_lap` for each segment, and finally `finish_track`, which
 * closes the root element and the stream. Each write method returns immediately when no writer is
 * open, as with the no-argument constructor. `add_description` works separately on an existing
 * file: it copies it to a temporary file with a `<desc>` block put before the first `<trkseg>`,
 * then replaces the original.
 */
package com.cyratia.gpx;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class GpxWriter
{
    private void log (String s) { Log.v("sTracksLog", s); }
    /**
     * `Locale.US` keeps a '.' as the decimal separator in coordinates and numbers, whatever the
     * device locale.
     */
    private String        format (String format, Object ... args) {
    	return String.format(java.util.Locale.US, format, args) ; }

    // Escape text placed inside an xml element
    private String xml_escape (String s) {
    	// Null is returned unchanged and is then written as the text "null" by the callers.
    	if (s == null) return null;
    	// "&" is replaced first, otherwise the '&' in "&lt;" and "&gt;" would be escaped again.
    	return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
    
    BufferedWriter file_writer;
    /**
     * Prints UTC time with a literal Z, the same shape that `GpxReader` parses.
     */
    SimpleDateFormat df;

    /**
     * Milliseconds taken from the track name in `begin_track`. It stays 0 when the name is shorter
     * than 16 characters.
     */
    long startTime;
    /**
     * Used only to recognise the first point in `add_point`.
     */
    int numPoints;
    File gpx_file;
	String creator;

    /**
     * Opens no output, so only the `add_description` and `copy_add_description` methods do any
     * work.
     */
    public GpxWriter ()
    {
        gpx_file = null;
        file_writer = null;
		creator = "sTracks with barometer";
        df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(new SimpleTimeZone(0, "UTC"));
        startTime = 0;
        numPoints = 0;
    }

    public GpxWriter (File filename)
    {
        gpx_file = filename;
		creator = "sTracks with barometer";
        df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(new SimpleTimeZone(0, "UTC"));
        startTime = 0;
        numPoints = 0;
        try
        {
            // If opening fails, file_writer stays null and the write methods do nothing.
            file_writer = new BufferedWriter(new FileWriter(gpx_file));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void write_header ()
    {
        if (file_writer == null) return;
        try {
            file_writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>");
            file_writer.newLine();
            file_writer.write("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\" xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\" ");
            // The creator text is written without escaping.
            file_writer.write("creator =\"" + creator + "\" ");
            file_writer.write("version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.garmin.com/xmlschemas/GpxExtensions/v3 http://www.garmin.com/xmlschemas/GpxExtensionsv3.xsd http://www.garmin.com/xmlschemas/TrackPointExtension/v1 http://www.garmin.com/xmlschemas/TrackPointExtensionv1.xsd\" >");
            file_writer.newLine();
            file_writer.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void add_waypoint (double longitude, double latitude, double altitude, long time_msec, String name)
    {
        if (file_writer == null) return;
        Date date = new Date(time_msec);
        String time_string = df.format(date);

        try {
            // Latitude comes first in the attribute order, although the method takes longitude
            // first.
            file_writer.write(format("<wpt lat=\"%9.6f\" lon=\"%9.6f\">",latitude,longitude));
            file_writer.newLine();
            file_writer.write(format("<ele>%.2f</ele>",altitude));
            file_writer.newLine();
            file_writer.write("<time>" + time_string + "</time>");
            file_writer.newLine();
            file_writer.write("<name>" + xml_escape(name) + "</name>");
            file_writer.newLine();
            file_writer.write("</wpt>");
            file_writer.newLine();

            file_writer.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void begin_track (String name)
    {
        if (file_writer == null) return;
        /* Set the track start time from format yyyy-mm-dd-hh-mm
         * by converting it to format yyyy-mm-ddThh:mmZ
         */

        if (name.length() >= 16)
        {
            // Example: "2011-10-14-22-16" becomes "2011-10-14T22:16Z". The Z is a literal in the
            // pattern, and the time is read in the device's default zone.
            String sdate = name.substring(0,10) + "T" + name.substring(11,13) + ":" + name.substring(14,16) + "Z";
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            dateformat.setTimeZone(TimeZone.getDefault());
            startTime = dateformat.parse(sdate, new ParsePosition(0)).getTime();
        }

        // The header is written here, so callers must not call `write_header` separately before
        // beginning a track.
        write_header();

        /* Write the GPX <trk> and <name> tags at the head of the file */

        try
        {
            file_writer.newLine();
            file_writer.write("<trk><name>" + xml_escape(name) + "</name>");
            file_writer.newLine();
            file_writer.flush();
        }
        catch (IOException e) { e.printStackTrace(); }

    }

    public void begin_lap ()
    {
        if (file_writer == null) return;
        try {
            file_writer.write("<trkseg>");
            file_writer.newLine();
            file_writer.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void add_point (long time, double longitude, double latitude, double altitude, double speed, int hrate, int power)
    {
        if (file_writer == null) return;
        // Example: a start time of 22:16 from the name and a first fix at 22:16:42 gives a first
        // point stamped 22:16:00, so the track starts at the named minute.
        if (numPoints == 0 && startTime > 0 && startTime < time) time = startTime;
        numPoints++;
        Date date = new Date(time);

        try {
            file_writer.write (format("<trkpt lat=\"%9.6f\" lon=\"%9.6f\">\n",latitude, longitude));
            file_writer.write (format("  <ele>%.2f</ele>\n", altitude));
            file_writer.write (format("  <time>%s</time>\n", df.format(date)));
            file_writer.write (format("  <speed>%.2f</speed>\n", speed));
    		
    		// Positive values also go out as plain `hrate` and `power` elements, which are the
    		// names `GpxReader` looks for.
    		if (hrate > 0) file_writer.write(format("  <hrate>%d</hrate>\n", hrate));
    		if (power > 0) file_writer.write(format("  <power>%d</power>\n", power));

    		// The extensions block is always written, so zero values appear there as 0.
    		file_writer.write("  <extensions>\n");
			file_writer.write(format("    <heartrate>%d</heartrate>\n", hrate));
			file_writer.write(format("    <power>%d</power>\n", power));
			file_writer.write("  </extensions>\n");

    		file_writer.write("</trkpt>\n");
            file_writer.newLine();
            file_writer.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void finish_lap ()
    {
        if (file_writer == null) return;
        try
        {
            // No flush here; the buffered closing tag is written out by the next flush or by the
            // close in `finish_track`.
            file_writer.write("</trkseg>");
            file_writer.newLine();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void finish_track ()
    {
        if (file_writer == null) return;
        try
        {
            file_writer.write("</trk>");
            file_writer.newLine();
            file_writer.write("</gpx>");
            file_writer.newLine();
            // Closing flushes the buffer. Further write calls would then raise `IOException`,
            // which is caught and printed.
            file_writer.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void add_description (File gpx_file, int points, int laps, long start_time, long stop_time,
                                 long time_taken, long time_moving, int distance, int ascent, double avg_speed, double max_speed)
    {
    	// Does nothing for a missing file.
    	if (!gpx_file.exists()) return;
    	
    	// Works through a temporary "t.gpx" in the same directory, which gets overwritten. Once the
    	// copy has succeeded, the original is deleted before the rename.
    	File t_file = new File(gpx_file.getParent(),"t.gpx");
    	if (!copy_add_description(gpx_file, t_file, points, laps, start_time, stop_time, time_taken, time_moving, distance, ascent, avg_speed, max_speed)) return;
    	gpx_file.delete();
    	t_file.renameTo(gpx_file);
    }

    public void add_description (File gpx_file, String metadata)
    {
    	if (!gpx_file.exists()) return;
    	
    	File t_file = new File(gpx_file.getParent(),"t.gpx");
    	if (!copy_add_description(gpx_file, t_file, metadata)) return;
    	gpx_file.delete();
    	t_file.renameTo(gpx_file);	
    }

    /*
     * Version 3 made up of :
     *
     * version=3;
     * start=2011-10-14T22:16:30Z;
     * end=2011-10-14T22:23:34Z;
     * time=424;
     * breaks=84;
     * dist=1103;
     * ascent=0;
     * avgspeed=9.4;
     * maxspeed=17.6;
     * points=328;
     * laps=1;
     *
     */

    public boolean copy_add_description (File in_file, File out_file, int points, int laps, long start_time, long stop_time,
                                      long time_taken, long time_moving, int distance, int ascent, double avg_speed, double max_speed)
    {
        String s = "";
        
        s += format("version=%d;\n", 3);
        s += format("start=%s;\n", df.format(start_time));
        s += format("end=%s;\n", df.format(stop_time));
        s += format("time=%d;\n", (time_taken/1000));
        // Example: `time_taken` 424000 and `time_moving` 340000 give `breaks=84`.
        s += format("breaks=%d;\n", ((time_taken - time_moving)/1000));
        s += format("dist=%d;\n", distance);
        s += format("ascent=%d;\n", ascent);
        s += format("avgspeed=%.1f;\n", avg_speed);
        s += format("maxspeed=%.1f;\n", max_speed);
        s += format("points=%d;\n", points);
        s += format("laps=%d;\n", laps);
        
    	return copy_add_description(in_file, out_file, s);
    }

    public boolean copy_add_description (File orig_file, File t_file, String metadata)
    {
    	log("copy_add_description");
        // Only the first read, up to 2048 bytes, is searched. The `<trkseg>` and any old `<desc>`
        // must fall inside that block.
        byte[] buffer = new byte[2048];

        // `metadata` is inserted as it is, without escaping, so its lines are expected to end in
        // newlines.
        String s = "<desc>\n" + metadata + "</desc>\n\n";
        log(s);

    	// The desc is inserted in front of the first <trkseg> found in the first block of the file

    	try (FileInputStream in = new FileInputStream(orig_file);
	    	 FileOutputStream out = new FileOutputStream(t_file))
        {
	    	int len = in.read(buffer);

	    	// `Math.max` covers an empty file, where `read` returns -1 and the text is empty.
	    	String str = new String(buffer, 0, Math.max(len, 0));
	    	
	    	int i = -1, j = -1, k = -1;
	    	// `found_i` keeps the `<trkseg>` position, because `i` is reused below to look for
	    	// `</name>`.
	    	int found_i = i = str.indexOf("<trkseg>");
	    	
	    	// With no `<trkseg>` in the first block, the file is copied unchanged and the method
	    	// still returns true.
	    	if (i == -1)
	    	{
		        if (len > 0) out.write(buffer, 0, len);
	    	}
	    	else
	    	{
		    	// See if theres a desc tag, and if so, remove it.
	    		
	    		k = str.lastIndexOf("<trk>",i);
	    		
	    		if (k != -1)
	    		{
	    			j = str.indexOf("<desc>",k);
	    			// A `<desc>` after the first segment belongs to something else, so it is not
	    			// treated as the track's description.
	    			if (j > i) j = -1;
	    			if (j != -1)
	    			{
	    				// `k` now marks the old `</desc>`. If that tag is missing, `k` is -1 and
	    				// the old description is kept.
	    				k = str.indexOf("</desc>",j);
	    				
	    				// See if there is a name tag and make sure we place our desc after it
	    				i = str.lastIndexOf("</name>", j);
	    				// 7 is the length of `</name>`, so the new block goes right after the
	    				// name. Without a name, it starts where the old `<desc>` did.
	    				if (i != -1) j = i + 7;
	    			}
	    		}
	    		
	    		if (j != -1 && k != -1)
	    		{
	    			// Copies everything up to the old description, then skips past its closing tag
	    			// (7 characters) to the segment. Example:
	    			// "<trk><name>A</name><desc>x</desc><trkseg>" keeps "<trk><name>A</name>" and
	    			// drops "<desc>x</desc>".
	    			out.write(str.substring(0,j).getBytes());
	    			out.write(str.substring(k+7,found_i).getBytes());
	    		}
	    		else
	    		{
	    			out.write(str.substring(0,found_i).getBytes());
	    		}
	    		
	    		// The new block always lands directly in front of the first `<trkseg>`, followed
	    		// by the rest of the first block.
	    		out.write(s.getBytes());
	    		out.write(str.substring(found_i).getBytes());
	    	}
	    	
	    	while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len);
        }
        catch (IOException e)
        {
            log("Exception: " + e.toString());
            return false;
        }
        // Returns true after any complete copy, including one where no description was added.
        return true;
    }
}
