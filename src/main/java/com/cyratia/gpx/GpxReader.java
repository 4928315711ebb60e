/*
 * Reads a GPX track file with a SAX parser, using this object itself as the event handler. The
 * public read methods each start a fresh parse of the same file, and differ in whether
 * `first_point_stop` is set. The parser callbacks gather element text into `content`, build a
 * `Location` per `trkpt`, and add up distance, point and segment counts in fields shared by every
 * parse. Each finished point goes to the overridable `point_handler`, and each closed `trk` to
 * `track_handler`. A subclass overrides these hooks and `write_log` to receive the data.
 */
package com.cyratia.gpx;

import android.location.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GpxReader extends DefaultHandler
{
    private static final String TAG_TRACK_POINT  = "trkpt";
    private static final String TAG_ALTITUDE     = "ele";
    private static final String TAG_TIME         = "time";
    private static final String TAG_SPEED        = "speed";
    private static final String TAG_HRATE        = "hrate";
    private static final String TAG_POWER        = "power";

    private static final String TAG_TRACK_SEGMENT = "trkseg";
    private static final String TAG_TRACK         = "trk";

    private static final String TAG_DESCRIPTION   = "desc";
    private static final String TAG_NAME          = "name";

    private static final String ATT_LAT      = "lat";
    private static final String ATT_LON      = "lon";

    /**
     * Uses `Locale.US` so that decimals always print with a '.' whatever the device locale is.
     */
    private String        format (String format, Object ... args) {
        return String.format(java.util.Locale.US, format, args) ; }

    // Caller can override :-
    public void write_log (String msg) { }

    // Called when a track completes
    public void track_handler () { }

    // Called when loading a new point, return true to store, false to terminate loading.
    public boolean point_handler (int lineno, Location location, int hrate, int power)
    {
        // By default every point is kept and the parse runs to the end of the file.
        return true;
    }

    /**
     * Only records the file and prepares state; nothing is read until one of the read methods is
     * called.
     */
    public GpxReader (File gpx_file)
    {
        this.gpx_file = gpx_file;
        this.content = "";
        this.description = "";

        // Expects UTC timestamps with a literal trailing Z, such as 2011-10-14T22:16:30Z. The same
        // format prints the start and end values in `compute_description`.
        xml_date_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        xml_date_format.setTimeZone(TimeZone.getTimeZone("UTC"));

        current_loc = null;
        last_loc = null;
        num_points = 0;
    }

    /**
     * Counts the points since the most recent `trk` start tag, so it is meaningful only after a
     * parse.
     */
    public int number_of_points () { return num_points; }

    /**
     * Holds the trimmed text of the last `name` element to close, whatever element contains it.
     */
    private String trk_name;

    /**
     * Counts lines with a separate plain read of the file. This gives a total to compare with the
     * line numbers passed to `point_handler`. If reading fails, it returns the lines counted so
     * far, or 0 if the file could not be opened.
     */
    public int number_of_lines ()
    {
        BufferedReader buffreader;
        int lineno = 0;

        try
        {
            buffreader = new BufferedReader(new FileReader(gpx_file));
            while (buffreader.readLine() != null) lineno++;
            buffreader.close();
        }

        catch (IOException e1) { }

        return lineno;
    }

    // For when we need to break
    private class TerminationException extends SAXException
    {
        /**
         * Thrown from `endElement` to stop the parse early. The read methods catch it in their
         * generic handler and only log it.
         */
        TerminationException() { }

        @Override
        public String toString()
        {
            return "GPX Termination Exception";
        }
    }

    private int current_hrate;
    private int current_power;

    private Location current_loc;
    private Location last_loc;
    private Location first_loc;

    /**
     * When true, the parse is stopped as soon as the first track point has ended.
     */
    private boolean first_point_stop = false;

    private int     num_points;
    /**
     * Metres along the current track, as summed from `Location.distanceTo` between consecutive
     * points.
     */
    private double  total_dist;
    private int     trk_num;
    /**
     * Counts `trkseg` start tags since the last `trk` start, and is reported as the lap count.
     */
    private int     seg_num;

    private SimpleDateFormat xml_date_format;

    File gpx_file;

    /* The default method to read a gpx file ignoring the metadata in the description and
     * calling the point_handler for each trackpoint in the file.
     */

    public void read ()
    {
        write_log("gpx_read: " + gpx_file.toString());

        // Clears the flag, because `get_description` and `get_start_time` leave it set.
        first_point_stop = false;
        try
        {
            FileInputStream gpx_input_stream = new FileInputStream(gpx_file);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            sp.parse(gpx_input_stream , this);

        }
        catch (Exception e)
        {
            write_log("Exception " + e.toString());
        }

        // Covers parses that delivered points but never reached a closing `trk`. This happens when
        // points lie outside a track, or when `point_handler` returned false. `track_handler` is
        // still called once in that case.
        if (num_points > 0 && trk_num == 0)
        {
            trk_num++;
            track_handler();
        }
    }

    public String compute_description ()
    {
        long time_start_msec = System.currentTimeMillis();

        // A full parse is needed here so that the distance, the last point and the segment count
        // cover the whole track.
        first_point_stop = false;

        write_log("gpx_compute_description: " + gpx_file.toString());
        try
        {
            FileInputStream gpx_input_stream = new FileInputStream(gpx_file);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            sp.parse(gpx_input_stream , this);
        }
        catch (Exception e)
        {
            write_log("Exception " + e.toString());
        }

        long time_end_msec = System.currentTimeMillis();

        // Calculate the track time
        long time_start = 0;
        long time_end = 0;

        // With no points, `first_loc` and `last_loc` are null, so both times stay 0 and format as
        // the epoch.
        if (num_points > 0)
        {
            time_start = first_loc.getTime();
            time_end = last_loc.getTime();
        }

        // Example: first point 22:16:30, last point 22:23:34 gives 424000 ms, so `time=424` is
        // written.
        long time_taken_msec = time_end - time_start;
        String start_time_string = xml_date_format.format(new Date(time_start));
        String end_time_string = xml_date_format.format(new Date(time_end));

        String s = "";

        s += format("version=%d;\n",3);
        s += format("start=%s;\n", start_time_string);
        s += format("end=%s;\n",      end_time_string);
        s += format("time=%d;\n", (time_taken_msec/1000));
        s += format("dist=%d;\n", (int)total_dist);
        // This reader does not compute breaks, ascent or speeds, so they are written as zeros.
        s += format("breaks=%d;\n", 0);
        s += format("ascent=%d;\n", 0);
        s += format("avgspeed=%.1f;\n", (0.0));
        s += format("maxspeed=%.1f;\n", (0.0));
        s += format("points=%d;\n", num_points);
        s += format("laps=%d;\n", seg_num);

        return s;
    }

    /* Get the metadata in the desc of the gpx file */

    public String get_description ()
    {
        write_log("gpx_get_description: " + gpx_file.toString());
        // Stops after the first track point, so only a `desc` that appears before any point is
        // picked up.
        first_point_stop = true;

        try
        {
            FileInputStream gpx_input_stream = new FileInputStream(gpx_file);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            sp.parse(gpx_input_stream , this);
        }
        catch (Exception e)
        {
            write_log("Exception " + e.toString());
        }

        return description;
    }

    /* Get the first track point timestamp (in time_t msecs) */

    public long get_start_time ()
    {
        write_log("gpx_start_time: " + gpx_file.toString());
        // The parse ends once the first point closes, so `first_loc` holds that point and its
        // parsed time.
        first_point_stop = true;

        try
        {
            FileInputStream gpx_input_stream = new FileInputStream(gpx_file);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            sp.parse(gpx_input_stream ,this);

        }
        catch (Exception e)
        {
            write_log("Exception " + e.toString());
        }

        // Returns 0 when the file has no track point, or when parsing failed before one was read.
        return (first_loc != null)? first_loc.getTime() : 0;
    }

    /* Get a generic name for the track based on the start time */

    public String generic_track_name ()
    {
        // Formats in the device's default time zone, unlike the UTC format used for the XML times.
        SimpleDateFormat filenameformat = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
        long start_time = get_start_time();
        return filenameformat.format(new Date(start_time));
    }

    /* Get a generic filename for the track based on the start time */

    public String generic_file_name ()
    {
        // Gives names such as 2011-10-14-22-16-30.gpx, with the extension written as quoted
        // literal text in the pattern.
        SimpleDateFormat filedateformat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss.'gpx'");
        long start_time = get_start_time();
        return filedateformat.format(new Date(start_time));
    }

    /*------------------------------------------------------------------------*/
    /* Parser methods                                                         */
    /*------------------------------------------------------------------------*/

    private String content;
    /**
     * Keeps the untrimmed text of the last `desc` element, or "" if none was seen.
     */
    private String description;

    // External entities are never loaded
    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException
    {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // SAX may split one text node across several calls, so the pieces are appended to
        // `content`. `endElement` clears `content` again.
        String s = new String(ch, start, length);
        content += s;
    }

    private Locator locator;

    @Override
    public void setDocumentLocator(Locator inlocator)
    {
        // The parser supplies this before the first element. `createErrorMessage` and the line
        // number passed to `point_handler` depend on it.
        locator = inlocator;
    }

    private String createErrorMessage(String message)
    {
        // Builds a message from the locator's current line and column followed by the given text.
        return new StringBuffer("Parsing error at line: ").
                append(locator.getLineNumber()).
                append(" column: ").
                append(locator.getColumnNumber()).
                append(". ").
                append(message).toString();
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes attributes) throws SAXException
    {
        // Without namespace processing some parsers leave localName empty and give only qName.
        if (localName.length() == 0) localName = qName;

        // Track
        if (localName.equals(TAG_TRACK))
        {
            // Each `trk` start clears the totals, so after a multi-track file they describe only
            // the last track.
            total_dist = 0;
            seg_num = 0;
            num_points = 0;
            first_loc = null;
            last_loc = null;
            current_loc = null;
            return;
        }

        // Track point
        if (localName.equals(TAG_TRACK_POINT))
        {
            String lat = attributes.getValue(ATT_LAT);
            String lon = attributes.getValue(ATT_LON);
            // A missing or non-numeric lat or lon throws out of the parser. The calling read
            // method catches this and logs it, and parsing of the rest of the file stops.
            double dlat = Double.parseDouble(lat);
            double dlon = Double.parseDouble(lon);

            current_loc = new Location("gps");
            // Heart rate and power are reset per point, so a point without those elements reports
            // 0.
            current_hrate = current_power = 0;
            current_loc.setLongitude(dlon);
            current_loc.setLatitude(dlat);
            return;
        }

        // Segment
        if (localName.equals(TAG_TRACK_SEGMENT)) seg_num++;
    }


    @Override
    public void endElement(String uri, String localName, String name) throws SAXException
    {
        // Same fallback as `startElement`, for parsers that leave `localName` empty.
        if (localName.length() == 0) localName = name;

        if (localName.equals(TAG_TRACK_POINT))
        {
            num_points++;

            // The first point is stored here rather than in `startElement`, so it already carries
            // the time and elevation set by its child elements.
            if (first_loc == null) first_loc = current_loc;
            if (last_loc != null)
            {
                // The first point adds no distance because `last_loc` is still null.
                double delta_dist = current_loc.distanceTo(last_loc);
                total_dist += delta_dist;
            }

            // The handler is called before `last_loc` moves, and receives the line number of the
            // point's closing tag.
            boolean store = point_handler(locator.getLineNumber(), current_loc, current_hrate, current_power);
            last_loc = current_loc;

            // The point is counted and handed on before the throw, so even a stopped parse reports
            // it.
            if (first_point_stop || !store) throw new TerminationException();
        }

        else if (localName.equals(TAG_ALTITUDE))
        {
            // Text that is empty or not a number gives an altitude of 0 rather than failing the
            // parse.
            double altitude = 0.0;
            try
            {
                altitude = Double.parseDouble(content.trim());
            }
            catch (NumberFormatException x)
            {
            }
            // An `ele` outside any track point, such as one in a waypoint, is skipped until the
            // first point exists. After that it overwrites the previous point's altitude.
            if (current_loc != null) current_loc.setAltitude(altitude);
        }

        else if (localName.equals(TAG_SPEED))
        {
            float speed = 0;
            try
            {
                speed = Float.parseFloat(content.trim());
            }
            catch (NumberFormatException x)
            {
            }
            if (current_loc != null) current_loc.setSpeed(speed);
        }

        else if (localName.equals(TAG_HRATE))
        {
            // The tag name `power` also matches the `power` element that the writer puts inside
            // `extensions`, so the last one to close wins.
            current_hrate = 0;
            try
            {
                current_hrate = Integer.parseInt(content.trim());
            }
            catch (NumberFormatException x)
            {
            }
        }

        else if (localName.equals(TAG_POWER))
        {
            current_power = 0;
            try
            {
                current_power = Integer.parseInt(content.trim());
            }
            catch (NumberFormatException x)
            {
            }
        }

        else if (localName.equals(TAG_TIME))
        {
            if (current_loc != null)
            {
                long time = 0;
                try
                {
                    // Fractional seconds are dropped, and a time that does not parse stays 0.
                    ParsePosition pos = new ParsePosition(0);
                    // Example: 2011-10-14T22:16:30.500Z becomes 2011-10-14T22:16:30Z, which the
                    // fixed format can parse.
                    String s = content.trim().replaceFirst("\\.\\d+Z$", "Z");
                    // This parse overload returns null instead of throwing when the text does not
                    // match.
                    Date date = xml_date_format.parse(s, pos);
                    if (date != null) time = date.getTime();
                }
                catch (IllegalArgumentException x)
                {
                }
                current_loc.setTime(time);
            }
        }

        else if (localName.equals(TAG_NAME))
        {
            trk_name = content.trim();
        }

        else if (localName.equals(TAG_DESCRIPTION))
        {
            // Not trimmed, so the leading and trailing newlines around the metadata lines are
            // kept.
            description = content;
        }

        else if (localName.equals(TAG_TRACK_SEGMENT))
        {
            // Nothing to do for now
        }
        else if (localName.equals(TAG_TRACK))
        {
            // `trk_num` is never reset, so it counts tracks closed across every parse made with
            // this object.
            trk_num++;
            track_handler();
        }

        // Clearing after every end tag means each element's value starts at the previous end tag.
        // Leading whitespace is the reason for the `trim` calls above.
        content = "";
    }

}
