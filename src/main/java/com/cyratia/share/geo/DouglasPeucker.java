package com.cyratia.share.geo;

/**
 * Ramer-Douglas-Peucker line simplification over points given by index. The subclass supplies
 * the distance of a point to the chord between two others.
 */
public abstract class DouglasPeucker
{
   double epsilon;

   public DouglasPeucker(double epsilon)
   {
      this.epsilon = epsilon;
   }

   public abstract double distance_to_line(int k, int start, int end);

   /**
    * @param v_out receives the indices of the kept points in ascending order
    * @param n the number of points
    * @return the number of kept points
    */
   public int run(int[] v_out, int n)
   {
      if (n <= 0) return 0;
      boolean[] keep = new boolean[n];
      keep[0] = true;
      keep[n - 1] = true;
      simplify(keep, 0, n - 1);

      int count = 0;
      for (int i = 0; i < n; i++)
         if (keep[i]) v_out[count++] = i;
      return count;
   }

   void simplify(boolean[] keep, int start, int end)
   {
      double d_max = 0;
      int index = start;
      for (int k = start + 1; k < end; k++)
      {
         double d = distance_to_line(k, start, end);
         if (d > d_max)
         {
            d_max = d;
            index = k;
         }
      }
      if (d_max > epsilon)
      {
         keep[index] = true;
         simplify(keep, start, index);
         simplify(keep, index, end);
      }
   }
}
