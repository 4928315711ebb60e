package com.cyratia.share.maps;

/** Something drawn over a map view (see IMapView.setOverlay). */
public interface IMapOverlay {
}
