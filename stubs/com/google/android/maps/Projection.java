// Stand-in for the Google Maps add-on's Projection, which no registry serves: turns screen pixels
// into positions and back with the Web Mercator projection, from the MapView's centre and zoom.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double worldSize() {
		return 256.0 * (1 << mapView.zoom);
	}

	private double worldX(int longitudeE6) {
		return (longitudeE6 / 1E6 + 180.0) / 360.0 * worldSize();
	}

	private double worldY(int latitudeE6) {
		double lat = Math.toRadians(latitudeE6 / 1E6);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize();
	}

	public GeoPoint fromPixels(int x, int y) {
		double wx = worldX(mapView.center.getLongitudeE6()) - mapView.getWidth() / 2.0 + x;
		double wy = worldY(mapView.center.getLatitudeE6()) - mapView.getHeight() / 2.0 + y;
		double lon = wx / worldSize() * 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		out.x = (int) Math.round(worldX(in.getLongitudeE6()) - worldX(mapView.center.getLongitudeE6()) + mapView.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(in.getLatitudeE6()) - worldY(mapView.center.getLatitudeE6()) + mapView.getHeight() / 2.0);
		return out;
	}
}
