/*
 * Writes a line-based track file in which every line is written, ended with a newline and flushed
 * at once, so the file holds each point already added even if the writer is never closed. A caller
 * opens the writer, calls begin_track to emit the header lines, then add_point, add_break and
 * add_lap in recording order, and finally finish_track to close the stream. If the file is null or
 * cannot be opened, the writer stays null and every write is silently skipped, while the point
 * counter still advances.
 */
package com.cyratia.gpx;

import android.location.Location;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

//===================================================================
//
public class TrkWriter 
{
	private File           trk_file = null;
	/**
	 * Previous point, passed to the next point's trk_line; begin_track does not reset it, so a
	 * second track in the same file continues from the last point of the first.
	 */
	private TrackPoint      last_p;
	/**
	 * Counts add_point calls whether or not a line could actually be written.
	 */
	private int               count = 0;
	private BufferedWriter trk_writer = null;


	/**
	 * FileWriter without the append flag truncates an existing file; an open failure only prints
	 * the stack trace and leaves trk_writer null.
	 */
	public TrkWriter( File trk_file )
	{
		this.trk_file = trk_file;

		if ( trk_file != null ) {
			try {
				trk_writer = new BufferedWriter( new FileWriter( trk_file ) );
			} catch( IOException _e ) {
				_e.printStackTrace();
			}
		}
	} 
	
	//-------------------------------------
	public TrkWriter( File trk_file, boolean append )
	{
		this.trk_file = trk_file;
		if ( trk_file != null ) {
			try {
				trk_writer = new BufferedWriter( new FileWriter( trk_file, append ) );
			} catch( IOException _e ) {
				_e.printStackTrace();
			}
		}
	} 

	//------------------------------------
	private String format( String pattern, Object ... params )
	{
		return String.format( Locale.US, pattern, params );
	}
	
	//-------------------------------------
	private void write_line( String line )
	{
		// Write errors below are swallowed, so lost lines go unnoticed by the caller.
		if ( trk_writer == null ) return;
		
		try {
			trk_writer.write( line ); 
			trk_writer.newLine(); 
			trk_writer.flush();
		}
		catch( IOException _ex ) {};
	}
	
	//----------------------------------------
	public File get_file()
	{
		return trk_file;
	}

	
	//----------------------------
	public void begin_track( String name, String id )
	{
		begin_track( name, id, null ) ;
	}

	//----------------------------
	public void begin_track( String name, String id, String comment )
	{
		// Benutze die ersten 12 Zeichen der id als tag
		//
		if ( id != null && id.length() > 0 ) {
			// For example, name "Run" and id "abcdefghijklmnop" produce the line
			// "TRun#abcdefghijkl".
			if ( id.length() > 12 )
				id = id.substring( 0, 12 );
			name += ( "#" + id );
		}
		write_line( "T" + name ); // Neue Spur
		
		// A null comment writes no "I" line, but an empty string still writes a bare "I".
		if ( comment != null )
			write_line( "I" + comment );
		
		write_line( TrackPoint.precision_comment_line() );
		write_line( TrackPoint.precision_line() );
		write_line( TrackPoint.track_comment_line() );
	}

	
	//-------------------------------------
	public void add_point( TrackPoint p )
	{
		count++;
		if ( last_p == null ){
			// The first point is formatted on its own, and each later one is formatted with the
			// preceding point passed in.
			write_line( p.trk_line() );
		}
		else {
			write_line( p.trk_line( last_p ) );
		}
		last_p = p;
	}

	
	//--------------------------------------------------------------------------------------------
	public void add_point( int type, long time, double lon, double lat, double ele, double acc,
			               double dist, double speed, double ascent, int heart_rate, int power )
	{
		add_point( new TrackPoint( type, time, lon, lat, ele, acc, speed, dist, ascent, heart_rate, power ) );
	}

	
	//---------------------------------------------------------------------------------------------
	public void add_point(long time, Location loc, double ele, double dist, double speed, double ascent, int heart_rate, int power)
	{
		// type 0: regular track point
		if ( loc == null )
			add_point( 0, time, 0, 0, 0, -1, dist, speed, ascent, heart_rate, power );
		else {
			// A null Location is written above at longitude and latitude 0 with accuracy -1; here
			// the fix supplies coordinates and accuracy, while elevation comes from ele rather
			// than the Location's altitude.
			add_point( 0, time, loc.getLongitude(), loc.getLatitude(), ele,
					   loc.getAccuracy(), dist, speed, ascent, heart_rate, power );
		}
	}
	
	//----------------------------------------------------------------------------------------
	public void add_break( long time, Location loc, double ele, double dist, double speed, double ascent, int heart_rate, int power )
	{
		// type 1: break point
		add_point( 1, time, loc.getLongitude(), loc.getLatitude(), ele,
                   loc.getAccuracy(), dist, speed, ascent, heart_rate, power );
	}

	
	//----------------------------
	public void add_lap()
	{
		// A lap is marked by a bare "L" line between the points.
		write_line( "L" );
	}

	
	//---------------------------------
	public int finish_track()
	{
		// Returns 0 when no file was open, even though add_point may have counted points.
		if ( trk_writer == null ) return 0;

		try {
			trk_writer.close();
		}
		catch( IOException _ex ) {};
		
		// Later writes fail with an IOException on the closed stream, which write_line swallows,
		// so nothing more reaches the file.
		return count;
	}

	
	//--------------------------------
	public int num_points(){ return count; }
};
