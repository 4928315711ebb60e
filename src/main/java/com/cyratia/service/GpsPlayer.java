/*
 * Replays a recorded track file as mock GPS fixes. start copies the track to a fixed play file,
 * whose existence marks the player as busy, registers a test provider under the GPS provider name,
 * and launches a thread that reads the copy. For each point it pushes a fix through
 * setTestProviderLocation, waiting between fixes for the recorded gaps scaled by speed_factor.
 * stop deletes the play file, sets stopped and removes the provider; it is also called when the
 * track ends. Toasts are posted through a Handler made in the constructor, so the constructor must
 * run on a thread with a Looper.
 */
package com.cyratia.service;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.cyratia.gpx.TrkReader;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//-------------------------------------------------
public class GpsPlayer
{
	Context                   context;
	Handler                   handler;
	LocationManager  location_manager;

	File                       play_file, trk_file;
	/**
	 * Fixes are published under the real GPS provider name, so listeners on GPS receive the
	 * replay.
	 */
	String               provider_name = LocationManager.GPS_PROVIDER;

	float                    speed_factor; // Multiplikator fuer Zeiten
	boolean                 skip_breaks = true;
	float                         gps_acc = 5;
	int                        start_dist = 0; // Dist. im Track, ab wann die aufgezeichneten Eintraege ausgegeben werden
	/**
	 * Volatile because stop() sets it on the caller's thread while the playback thread reads it.
	 */
	volatile boolean              stopped = false;
	long                         max_break;// ms: Pausen, die laenger sind als dieser Wert, werden auf ihn gekuerzt
	/**
	 * Also identifies the current playback, and a reader thread ends as soon as it is no longer
	 * this thread.
	 */
	volatile MyThread        trk_thread = null; // Thread, der die Spur abspielt


	//------------------------------------
	static void log( String msg )
	{
		Log.v( "GpsPlayer", msg );
	} 

	//------------------------------------
	public GpsPlayer( Context context )
	{
		this.context = context;
		handler      = new Handler();

		// A leftover play file would make start() report busy, so it is removed here.
		play_file    = new File( "/sdcard/gps_player.trk" );
		if ( play_file.exists() ) {
			showToast( "GPS-Player: delete play file." );
			play_file.delete();
		}
		speed_factor = 1;
		max_break    = 2000;

		location_manager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
	}

	//----------------------------------------------
	void showToast( final String msg )
	{
		handler.post
		(
		    new Runnable()
		    {
		    	public void run()
		    	{
		    		Toast.makeText( context, msg, Toast.LENGTH_SHORT ).show();
		    	}
		    }
		);
	}

	//------------------------------------------------
	boolean copy_file( File src_file, File dest_file )
	{
		// try-with-resources closes both streams; on failure the partial copy is deleted so it
		// does not mark the player busy.
		try ( InputStream  src_stream = new FileInputStream( src_file );
			  OutputStream dst_stream = new FileOutputStream( dest_file ) ) {

			byte buffer[] = new byte[1024];
			int n_bytes;
			while ( ( n_bytes = src_stream.read( buffer ) ) != -1 ) {
				dst_stream.write( buffer, 0, n_bytes );
			}
		} catch ( IOException e ) {
			log( "copy_file: " + e.toString() );
			dest_file.delete();
			return false;
		}
		return true;
	}


	//----------------------------------------------------
	void setSkipBreaks( boolean on )
	{
		skip_breaks = on;
		// On, each pause is capped at 2000 ms; off, it sets 0, which read_trk treats as no cap.
		max_break = on ? 2000L : 0L;
	}

	//------------------------------------------
	void setSpeed( float speed ){ speed_factor = speed; }

	//-------------------------------------------
	void setStart( int start_kmeter )
	{
		// Compared directly with each point's dist in read_trk, and earlier points are skipped
		// without any pause.
		start_dist = start_kmeter;
	}

	//-------------------------------------------
	void setMaxBreak( long msec )
	{
		max_break = msec;
	}

	//--------------------------------------------
	void setAccuracy( float acc )
	{
		gps_acc = acc;
	}

	//-----------------------------------------------------------------------------------------------------
	void sendLocation( double lon, double lat, double ele, float accuracy, float speed )
	{
		// The fix carries the current wall-clock time rather than the recorded time, so the replay
		// appears live.
		long now = System.currentTimeMillis();

		Location loc = new Location( provider_name );

		loc.setTime( now );
		loc.setLongitude( lon );
		loc.setLatitude( lat );
		loc.setAltitude( ele );
		loc.setAccuracy( accuracy );
		loc.setSpeed( speed );

		// From API 17 the platform rejects a mock Location without elapsed-realtime nanos as
		// incomplete.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
			loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		}

		try {
			// Any failure is logged and the fix dropped, while playback goes on with the next
			// point.
			location_manager.setTestProviderLocation( provider_name, loc );
		} catch ( Exception e ) {
			log( e.toString() );
			return;
		}
	}


	//----------------------------------
	void read_trk( File trk_file )
	{
		new TrkReader( trk_file )
		{
			// Kept per reader, so each playback sends its first point without waiting.
			long last_gps_time = 0;

			@Override
			public boolean handle_trackpoint( int idx, Location loc, double dist, double speed, double ascent, int heart_beat, int power ) {
				if ( dist < start_dist )
					return true;

				// Returning false ends the read. stop() takes effect at the next point reached
				// after start_dist; a thread replaced by a later start() ends there too.
				if ( stopped || trk_thread != Thread.currentThread() )   return false;

				long   gps_time = loc.getTime();
				double  lon = loc.getLongitude();
				double  lat = loc.getLatitude();

				double  ele = loc.getAltitude();

				if ( last_gps_time != 0 ) {
					// Waits 10 ms less than the recorded gap; for example, points 1010 ms apart
					// give a delta of 1000, which at speed_factor 2 is a 500 ms wait, and a 60000
					// ms gap with max_break 2000 waits 1000 ms.
					long delta = gps_time - last_gps_time - 10;
					if ( max_break > 0 && delta > max_break )
						delta = max_break;
					if ( delta > 0 ) {
						trk_thread.sleep( (int) ( ( (float) delta / speed_factor ) + 0.5F ) );
					}
				}

				// The reported speed is scaled by the same factor as time.
				sendLocation( lon, lat, ele, gps_acc, (float) speed * speed_factor );

				last_gps_time = gps_time;

				return true;   // Lies weiter
			}

			public void handle_track_end()
			{
				// When the track ends, stop() deletes play_file and removes the test provider,
				// which allows the next start(). A replaced thread leaves the newer playback alone.
				if ( trk_thread == Thread.currentThread() )
					GpsPlayer.this.stop();
			}
		}.read();
	}

	//-----------------------------------------
	void start( File trk_file )
	{
		// The play file, not trk_thread, is the busy flag, so a second start is refused until stop
		// deletes the file.
		if ( play_file.exists() ) {
			showToast( "GPS-Player is busy." );
			return;
		}

		this.trk_file = trk_file;
		if ( !copy_file( trk_file, play_file ) ) {
			showToast( "GPS-Player: cannot copy " + trk_file.getName() );
			return;
		}
		  showToast( "GpsPlayer: " + trk_file.getName() + "  speed: " + speed_factor );

		try {
			// The provider is registered as supporting altitude and speed but not bearing; errors
			// are only toasted and the thread still starts, so each later sendLocation logs its
			// own failure.
			location_manager.addTestProvider( provider_name, false, false, false, false,
					true, true, false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE );

			location_manager.setTestProviderEnabled( provider_name, true );

			location_manager.setTestProviderStatus
					(
							provider_name, LocationProvider.AVAILABLE, null, System.currentTimeMillis()
					);
		} catch ( Exception e ) {
			showToast( e.toString() );
		}

		// Reset before the thread is created so the new reader does not stop at its first point.
		stopped = false;

		// Replacing trk_thread makes any earlier reader still running return false at its next
		// point.
		trk_thread = new MyThread()
		{
			public void run()
			{
				read_trk( play_file );
			}
		};
		trk_thread.start();
	}

	//---------------------
	void stop()
	{
		// A second call, such as from track end after a user stop, does nothing.
		if ( stopped )
			return;

		if ( !play_file.exists() ) {
			showToast( "GPS-Player not running." );
			return;
		}

		// Deleting the copy frees start() for the next playback.
		play_file.delete();

		stopped = true;
		trk_file = null;

		try
		{
			location_manager.removeTestProvider( provider_name );
		}
		catch( Exception e ){ log( e.toString() ); }
		showToast( "GpsPlayer stopped." );
	}
};
