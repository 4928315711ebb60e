package com.cyratia.share.geo;

import android.location.Location;

import java.util.Vector;

public class Geometry
{
   static final int EARTH_RADIUS = 6371000;

   public static double polarDistance(double lon1, double lat1, double lon2, double lat2)
   {
      // Degrees to radians, pi/180.
      double d_rad = 0.017453292519943295;
      double theta1 = lat1 * d_rad;
      double theta2 = lat2 * d_rad;
      double delta_lon = lon1 * d_rad - lon2 * d_rad;
      double cos_d = Math.sin(theta1) * Math.sin(theta2) + Math.cos(theta1) * Math.cos(theta2)
		      		                        * Math.cos(delta_lon);
      // Rounding can push cos_d slightly past ±1 for equal or antipodal points, and acos would
      // then return NaN.
      if(cos_d > 1.0)
	      cos_d = 1.0;
      else if(cos_d < -1.0)
	      cos_d = -1.0;
      // Great-circle distance in meters on a sphere. One degree of latitude gives about 111195 m.
      return EARTH_RADIUS * Math.acos(cos_d);
   }

   // Heron Formel
   public static double distance_to_line(Location p, Location a, Location b)
   {
      // Sides are in meters. Heron's area divided by half the base |ab| gives the height from p
      // onto the line through a and b, not onto the segment.
      double ab = a.distanceTo(b);
      double bp = b.distanceTo(p);
      double pa = p.distanceTo(a);
      double s = (ab + bp + pa) / 2.0;
      double A = Math.sqrt(s * (s - ab) * (s - bp) * (s - pa));
      return 2.0 * A / ab; // Höhe auf ab
   }

   /**
    *
    * @param pd  input points
    * @param pd_out is an array of Locations with the same size as the input array
    * @param epsilon this is the threshold for the distance to the middle Point
    * @return the number of output points
    */
   public static int DouglasPeucker(Location[] pd, Location[] pd_out, double epsilon)
   {
     return DouglasPeucker(pd, pd.length, pd_out, epsilon);
   }
   /**
    *
    * @param pd  input points
    * @param N the number of input points
    * @param pd_out is an array of Locations with the same size as the input array
    * @param epsilon this is the threshold for the distance to the middle Point
    * @return the number of output points
    */
   public static int DouglasPeucker(Location[]pd, int N, final Location[] pd_out, double epsilon)
   {
      // The subclass supplies the distance from point k to the chord from start to end. run fills
      // v_out with indices into pd and returns how many points were kept.
      DouglasPeucker dp = new DouglasPeucker(epsilon)
      {
         @Override
         public double distance_to_line(int k, int start, int end)
         {
            return Geometry.distance_to_line(pd[k], pd[start], pd[end]);
         }
      };
      int[] v_out = new int[N];

      N = dp.run(v_out, N);
      // pd_out needs room for at least the returned count. Entries beyond it are left as they
      // were.
      for(int i = 0; i < N; i++)
         pd_out[i] = pd[v_out[i]];
      return N;
   }

   public static int DouglasPeucker(Location[] pd, Vector<Location> v, double epsilon)
   {
      DouglasPeucker dp = new DouglasPeucker(epsilon)
      {
         @Override
         public double distance_to_line(int k, int start, int end)
         {
            return Geometry.distance_to_line(pd[k], pd[start], pd[end]);
         }
      };
      int N = pd.length;
      int[] v_out = new int[N];

      N = dp.run(v_out, N);
      // Kept points are appended, and v is not cleared first.
      for(int i = 0; i < N; i++)
         v.add(pd[v_out[i]]);
      return N;
   }

}
