package com.cyratia.share.maps;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MercatorProjectionTest {

  // Berlin at zoom 10: pixels, tile numbers, tile edges and back to degrees
  @Test public void conversionsAndTiles() {
    MercatorProjection mp = new MercatorProjection(256);
    mp.setZoomLevel(10);
    assertEquals(550.1298 * 256, mp.longitudeToPixelX(13.405), 0.1);
    assertEquals(335.8261 * 256, mp.latitudeToPixelY(52.52), 0.1);
    assertEquals(550, mp.longitudeToTileX(13.405));
    assertEquals(335, mp.latitudeToTileY(52.52));
    assertEquals(13.359375, mp.tileXToLongitude(550), 1e-9);
    assertEquals(52.696361, mp.tileYToLatitude(335), 1e-6);
    assertEquals(52.52, mp.pixelYToLatitude(mp.latitudeToPixelY(52.52)), 1e-9);
    assertEquals(13.405, mp.pixelXToLongitude(mp.longitudeToPixelX(13.405)), 1e-9);
    assertEquals(1024, mp.tilesPerSide());
    assertEquals(262144, mp.pixelSize());
  }

  // the map edges and beyond fall into the first and last tiles
  @Test public void edgesClamp() {
    MercatorProjection mp = new MercatorProjection(256);
    mp.setZoomLevel(3);
    assertEquals(7, mp.longitudeToTileX(180));
    assertEquals(0, mp.longitudeToTileX(-180));
    assertEquals(0, mp.latitudeToTileY(89));
    assertEquals(7, mp.latitudeToTileY(-89));
    assertEquals(MercatorProjection.LATITUDE_MAX, mp.pixelYToLatitude(-10), 1e-9);
    assertEquals(180, mp.pixelXToLongitude(5000), 1e-9);
  }

  // metres per pixel, spans in pixels and back, tiles to fetch; the zoom level is left as it was
  @Test public void scalesAndSpans() {
    MercatorProjection mp = new MercatorProjection(256);
    assertEquals(156543.034, mp.getResolution(0), 1e-3);
    mp.setZoomLevel(3);
    assertEquals(9783.940, mp.getResolution(60), 1e-3);
    assertEquals(100, mp.meterToPixels(100 * 156543.034f / 8), 1e-3);
    assertEquals(2912.711, mp.lonSpanToPixels(1, 12), 1e-3);
    assertEquals(2912.859, mp.latSpanToPixels(1, 12), 1e-3);
    assertEquals(1, mp.deltaLat(mp.latSpanToPixels(1, 12), 1, 12), 1e-9);
    assertEquals(3, mp.numberOfTiles(45, -10, 0, 10, 3));
    assertEquals(20, mp.numberOfTiles(10, 0, -180, 180, 3));
    assertEquals(3, mp.getZoomLevel());
  }
}
