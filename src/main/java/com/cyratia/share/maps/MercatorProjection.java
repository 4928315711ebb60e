package com.cyratia.share.maps;

/**
 * Web Mercator pixel and tile conversions for one tile size and zoom level. mapSize is the world
 * width in pixels.
 */
public class MercatorProjection
{
   public static final double EARTH_CIRCUMFERENCE = 40075016.686;
   /**
    * Latitude at which the projected map is square. Beyond it, latitudeToPixelY clamps.
    */
   public static final double LATITUDE_MAX = 85.05112877980659;
   public static final double LATITUDE_MIN = -LATITUDE_MAX;

   int tileSize = 256;
   long mapSize = 256;
   long tileMax = 0;
   int zoomLevel = 0;

   public MercatorProjection(int tile_size)
   {
      // At zoom 0 the map is a single tile, so tileMax is 0.
      tileSize = tile_size;
      zoomLevel = 0;
      // This is an int shift. With 256-pixel tiles, zoom 3 gives 2048, and tileSize << zoom must
      // stay below 2^31, so zoom is at most 22.
      mapSize = tileSize << zoomLevel;
      tileMax = (1L << zoomLevel) - 1;
   }

   public long pixelSize()
   {
      return(tileSize << zoomLevel);
   }

   /**
    * Number of tiles along one axis, 2^zoom.
    */
   public long tilesPerSide()
   {
      return 1L << zoomLevel;
   }

   public void setTileSize(int tile_size)
   {
      tileSize = tile_size;
      mapSize = tileSize << zoomLevel;
      tileMax = (1L << zoomLevel) - 1;
   }

   public void setZoomLevel(int zoom_level)
   {
      zoomLevel = zoom_level;
      mapSize = tileSize << zoomLevel;
      tileMax = (1L << zoomLevel) - 1;
   }

   public int getZoomLevel()
   {
      return zoomLevel;
   }

   public long numberOfTiles(double lat1, double lat2, double lon1, double lon2, int zoom_level)
   {
      // The zoom is switched for the computation and restored before returning.
      int oldZoom = zoomLevel;
      setZoomLevel(zoom_level);

      long tile_y1 = pixelYToTileY(latitudeToPixelY(lat1));
      long tile_y2 = pixelYToTileY(latitudeToPixelY(lat2));

      long tile_x1 = pixelXToTileX(longitudeToPixelX(lon1));
      long tile_x2 = pixelXToTileX(longitudeToPixelX(lon2));

      long n = Math.abs(tile_y1 - tile_y2);
      n += 1;
      // Tile rows between the two latitudes times tile columns between the two longitudes. For
      // example, 2 rows by 8 columns at zoom 3 give 16 + 4 = 20, using integer division by 4 per
      // level. The loop adds zoom_level−1 terms.
      n *= Math.abs(tile_x1 - tile_x2) + 1;
      setZoomLevel(oldZoom);
      long count = 0;
      while (--zoom_level>0)
      {
         count += n;
         n /= 4;
      }
      return count;
   }

   public double getResolution(double latitude)
   {
      // Meters per pixel at this latitude. At the equator, at zoom 0 with 256 px, this is about
      // 156543.
      return(EARTH_CIRCUMFERENCE * Math.cos(latitude * (Math.PI / 180.0)))/mapSize;
   }

   /**
    * Converts a longitude span to pixels at the given zoom level.
    **/
   public double lonSpanToPixels(double lon_span, int zoom_level)
   {
      double n = tileSize << zoom_level;
      return (lon_span/360.0) * n;
   }


   /**
    * Converts a latitude span to pixels at the given zoom level.
    * This interpolates the latitude distance using Mercator coordinates.
    */
   public double latSpanToPixels(double lat_span, int zoom_level)
   {
      int oldZoom = zoomLevel;
      setZoomLevel(zoom_level);
      double y0 = latitudeToPixelY(0);
      double y1 = latitudeToPixelY(lat_span);
      double h = Math.abs(y0-y1);
      setZoomLevel(oldZoom);
      return h;
   }

   /**
    * Converts a distance in pixels to latitude at the given latitude and zoom level.
    * This interpolates the latitude distance using Mercator coordinates.
    */
   public double deltaLat(double delta_pixels, double latitude, int zoomLevel)
   {
      // The parameter hides the field, so the current zoom is read through this.
      int oldZoom = this.zoomLevel;
      setZoomLevel(zoomLevel);
      double y0 = latitudeToPixelY(latitude);
      double y1 = y0 + delta_pixels;
      // Positive delta_pixels moves south. The result is unsigned.
      double delta = Math.abs(pixelYToLatitude(y1)-latitude);
      setZoomLevel(oldZoom);
      return delta;
   }

   /**
    * Converts a latitude coordinate (in degrees) to a pixel Y coordinate at the current zoom level.
    *
    * @param lat
    *           the latitude coordinate that should be converted.
    * @return the pixel Y coordinate of the latitude value.
    */
   public double latitudeToPixelY(double lat)
   {
      double sinLat = Math.sin(lat * (Math.PI / 180));
      // 0 degrees maps to mapSize/2. At ±90 the log becomes infinite, and the clamps below keep
      // the result within 0..mapSize.
      double px = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * mapSize;

      if (px < 0)
         px = 0.0;

      if (px > mapSize)
         px = mapSize;
      return px;
   }

   public long latitudeToTileY(double lat)
   {
      return pixelYToTileY(latitudeToPixelY(lat));
   }

   /**
    * Converts a longitude coordinate (in degrees) to a pixel X coordinate at the current zoom level.
    *
    * @param lon
    *           the longitude coordinate that should be converted.
    * @return the pixel X coordinate of the longitude value.
    */
   public double longitudeToPixelX(double lon)
   {
      return ((lon + 180) / 360) * mapSize;
   }

   public long longitudeToTileX(double lon)
   {
      return pixelXToTileX(longitudeToPixelX(lon));
   }

   public long pixelXToTileX(double pixel_x)
   {
      if (pixel_x < 0) pixel_x = 0.0;
      // Clamping to tileMax puts pixel mapSize (longitude 180) into the last tile instead of one
      // past it.
      return (long) Math.min(pixel_x / tileSize, tileMax);
   }

   public long pixelYToTileY(double pixel_y)
   {
      if (pixel_y < 0) pixel_y = 0.0;
      return (long) Math.min(pixel_y / tileSize, tileMax);

   }


   /**
    * Converts a pixel X coordinate at the current zoom level to a longitude coordinate.
    *
    * @param pixel_x
    *           the pixel X coordinate that should be converted.
    * @return the longitude value of the pixel X coordinate.
    */
   public double pixelXToLongitude(double pixel_x)
   {
      if (pixel_x < 0) pixel_x = 0.0;
      if (pixel_x > mapSize) pixel_x = mapSize;
      return 360d * ((pixel_x / mapSize) - 0.5d);
   }

   public double pixelYToLatitude(double pixel_y)
   {
      if (pixel_y < 0) pixel_y = 0.0;
      if (pixel_y > mapSize) pixel_y = mapSize;
      double y =     0.5d - (pixel_y / mapSize);
      return 90d - 360d * Math.atan(Math.exp(-y * 2d * Math.PI)) / Math.PI;
   }


   /**
    *
    * @param tileX A tile number.
    * @return The longitude of the left tile edge. */

   public double tileXToLongitude(long tileX) {
      return pixelXToLongitude(tileX * tileSize);
   }

   /**
    *
    * @param tileY A tile number.
    * @return The latitude of the upper tile edge. */

   public double tileYToLatitude(long tileY) {
      return pixelYToLatitude(tileY * tileSize);
   }


   public float meterToPixels(float d)
   {
      // Uses the equator scale with no latitude correction.
      return (float) ((d * mapSize) / EARTH_CIRCUMFERENCE);
   }


}
