/*
 * Declares the contract for an Android map view that draws tiles. It covers buffer and map sizes,
 * display modes such as street view, satellite, traffic and radar, and heading and rotation. It
 * also covers the tile source and cache directory, immediate or animated centering and zooming,
 * and conversion between locations and screen pixels. The remaining methods count and download
 * tiles over zoom ranges and trigger redraws. getView exposes the underlying Android View.
 */
package com.cyratia.share.maps;

import android.graphics.Point;
import android.location.Location;
import android.view.View;

import java.io.File;

public interface IMapView {

	public int getBufferWidth();
	public int getBufferHeight();
	public int getMapWidth();
	public int getMapHeight();
	public void setUseDataConnection(boolean useDataConnection);
	
	public void setStreetView(boolean sv);
	public boolean isStreetView();
	public boolean isSatellite();
	public void setTraffic(boolean traffic);
	public boolean isTraffic();
	public void setShowRadar(boolean sr);
	public boolean getShowRadar();
	public void radarStep();
	public void setHeading(float h);
	public float getHeading();
	public float getRotation();
			
	public void setTileSource(String imgSrc);
	public String getTileSource();
	public String getTileURL();
	public void setMapDirectory(File webCache); 
	
	/**
	 * Because every animateTo overload returns void, completion can only be reported through this
	 * Runnable.
	 */
	public void setAnimFinish(Runnable finish);
	/**
	 * The overloads accept either a Location or a latitude/longitude pair, with an optional
	 * rotation value.
	 */
	public void animateTo(double lat, double lon, int time);
	public void animateTo(Location loc, int time);
	public void animateTo(double lat, double lon, int time, float rot);
	public void animateTo(Location loc, int time, float rot);
	public void setCenter(Location loc);
	public void setCenter(double lat, double lon);	
	/**
	 * Writes into the caller's array instead of returning one, so the array must hold at least two
	 * elements.
	 */
	public void getCenter(double[] loc); // double[lat, lon]
	public void setZoom(int zoomLevel);
	public void setZoom0(int zoomLevel);
	public void setZoomFactor(float factor);
	public void zoomIn();
	public void zoomOut();
	public void zoomToFit(double swLat, double swLon, double neLat, double neLon);
	public void zoomToSpan(double latSpan, double lonSpan);
	public void setOverlay(IMapOverlay overlay);
	
	public void setRotation(float rad);
	public void setRotationAnim(float rad);

	public Location fromPixels(int x, int y);
	/**
	 * Returns nothing, so the pixel position is delivered by filling the supplied Point.
	 */
	public void toPixels(double latM, double lonM, Point point);
	public void toPixels(Location loc, Point point);
	public void windowCoords (double[] rad, double[] dxy);

	public int getZoomLevel();
	public int getMaxZoomLevel();
	public float metersToEquatorPixels(float m);
	public void animToZoomLevel(int zoomLevel);
	
	public void setZoomLevel(int zoomLevel);

	public void downloadTiles(int zoom0, int zoom1);
	/**
	 * Tile counts are returned as long.
	 */
	public long numberOfTiles();
	public long numberOfExistingTiles();
	public long numberOfTiles(int zoom0, int zoom1);
	public long numberOfExistingTiles(int zoom0, int zoom1);

	public View getView();
	public void invalidate();
	public void postInvalidate();
	public void drawTiles();
	
	public int getTileRows(); 
	public int getTileCols();
	public int getTileSize();
}
