/*
 * Loads a recorded track as a course and matches live positions against it. load drives a
 * TrkReader whose callbacks collect every track point, with its location, distance and ascent,
 * into a list that then becomes the crs_points array, while breaks are dropped. Callers then look
 * up a course index with find_closest_point for a full scan or find_next_point for a windowed one
 * near the previous index, and can refine a position between neighbours with find_closest_loc.
 * crs_points is null until load runs and again after clear.
 */
package com.cyratia.service;

import android.location.Location;

import com.cyratia.gpx.TrkReader;
import com.cyratia.share.geo.Geometry;

import java.io.File;
import java.util.ArrayList;

//=============================================================================
class Course
{
	String                name = null;
	/**
	 * Holds points in file order, from every track in the file; while it is null, every method
	 * here except getName throws NullPointerException.
	 */
	Course.CoursePoint crs_points[];
	
	public int    size() { return crs_points.length; }
	public String getName() { return name; }
	
	//-----------------------------------------
	public Location getLocation( int crs_idx )
	{
		// An out-of-range index gives null here, whereas getDistance and getAscent throw
		// ArrayIndexOutOfBoundsException.
		if ( crs_idx < 0 || crs_idx >= crs_points.length ) return null;
		return crs_points[crs_idx].loc;
	}
	
	//------------------------------------------
	public double getDistance( int crs_idx )
	{
		return crs_points[crs_idx].dist;
	}

	//------------------------------------------
	public double getAscent( int crs_idx )
	{
		return crs_points[crs_idx].ascent;
	}

	//-- Hilfsklasse --
	class CoursePoint
	{
		Location loc;
		double dist, ascent;
		
		CoursePoint(){}
		
		CoursePoint( Location _loc, double _dist, double _ascent )
		{
			loc = _loc; dist = _dist; ascent = _ascent;
		}
	};

	//-----------------------------------
	public void clear()
	{
		crs_points = null;
	}
	
	//------------------------------------------------------
	public void load( File crs_file )
	{
		final ArrayList<Course.CoursePoint> points = new ArrayList<Course.CoursePoint>();
		
		// The callbacks fill points, and the array below is built from whatever they have added
		// once read() returns.
		new TrkReader( crs_file )
		{
			public boolean handle_track_begin( int type, String nm )
			{
				// When one file holds several tracks, the name of the last one begun is kept.
				Course.this.name = nm;
				return true;
			}

			//----------------------------------------------------------------------------
			public boolean handle_trackpoint( int type, Location loc, double dist, double speed,
					                          double ascent, int heart_beat, int power)
			{
				// Returning true tells the reader to keep going.
				points.add( new CoursePoint( loc, dist, ascent ) );
				return true;
			}

			//-----------------------------------------------
			public void handle_break( int type, long duration )
			{
				// Auf dem Kurs werden die Pausen ignoriert.
			}
			
		}.read();

		// An empty file yields a zero-length array, for which find_closest_point returns -1.
		crs_points = new CoursePoint[ points.size() ];

		points.toArray( crs_points );
	}

	
	//--------------------------------------------------------------
	public int find_closest_point( Location location )
	{
		int best_idx = -1;
		double min_dist = Double.MAX_VALUE;
		
		// Scans every point linearly; because the comparison is strict, ties keep the earliest
		// index.
		for ( int i=0; i<crs_points.length; i++ ) {
			double dist = crs_points[i].loc.distanceTo( location );
			if ( dist < min_dist ){
				min_dist = dist;
				best_idx = i;
			}
		}
		return best_idx;
	}

	
	//-------------------------------------------------------------
	public int find_next_point( Location location, int old, double max_diff )
	{
		// A negative index, such as -1 from an empty search, restarts from the first point; old
		// must still be below size().
		if ( old < 0 ) old = 0;

		double old_dist = location.distanceTo( crs_points[old].loc );
		if ( old_dist < max_diff ) return old; // keep old if you are still close to it

		int    next_idx = -1;
		double min_dist = Double.MAX_VALUE;

	 	// The window runs from old-100 to old+99, clipped to the array; for example, old 50 in a
	 	// 120-point course scans indices 0 to 119.
	 	int start = old - 100; if ( start < 0 ) start = 0;
	 	int   end = old + 100; if ( end > crs_points.length ) end = crs_points.length;
	 	
		for ( int i=start; i<end; i++ ) {
			double dist = crs_points[i].loc.distanceTo( location );
			if ( dist < min_dist ){
				min_dist = dist;
				next_idx = i;
			}
		}
		return next_idx;
	}
		
	//------------------------------------------------------------------
	Location find_closest_loc( Location location, int crs_idx )
	{
		// Starts at the given course point and walks toward each neighbour in small steps, keeping
		// whichever position lies nearest to location.
		Location best_loc = crs_points[crs_idx].loc;
		
		double best_dist = location.distanceTo( best_loc );
		
		Location loc = new Location( "gps" );
		    loc.setLongitude( best_loc.getLongitude() );
		    loc.setLatitude(  best_loc.getLatitude()  );
		    
		for ( int i=-1; i<=1; i++ ) {
			int nb_idx = crs_idx + i;
			if ( nb_idx == crs_idx ) continue;
			if ( nb_idx < 0 || nb_idx >= crs_points.length ) continue;
				
			Location crs_loc = getLocation( nb_idx );
			double dist      = best_loc.distanceTo( crs_loc );
			
			// One test point per full 5 metres of the segment; for example, 23 m gives 4 points
			// spaced 23/5 = 4.6 m apart, interpolated linearly in degrees.
			int num_pts = (int)( dist / 5.0 );

			double dlon = (crs_loc.getLongitude() - best_loc.getLongitude()) / (num_pts+1);
			double dlat = (crs_loc.getLatitude()  - best_loc.getLatitude() ) / (num_pts+1);
			
			double test_lon = best_loc.getLongitude();
			double test_lat = best_loc.getLatitude();
			
			// The walk stops at the first test point that is not closer, and best_dist carries
			// over, so the second neighbour has to beat the first one's best.
			while ( num_pts-- > 0 ) {
				test_lon += dlon;
				test_lat += dlat;
				// Sind wir evtl. naeher dran?
					dist  = Geometry.polarDistance( location.getLongitude(), location.getLatitude(),
							                        test_lon, test_lat );
				if ( dist < best_dist ) {
					best_dist = dist;
					loc.setLongitude( test_lon );
					loc.setLatitude(  test_lat );
				} else break;
			}
		}	
		
		// The result is a new Location with provider "gps" that has only longitude and latitude
		// set.
		return loc;
	}
};
