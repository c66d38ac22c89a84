// Stand-in for AMap's com.amap.api.maps.Projection: Web-Mercator projection between map points and
// pixels of the MapView, around the camera centre (256 dp per world at zoom 0).
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;

public final class Projection {
    private static final double EARTH_RADIUS = 6378137.0;
    private final AMap map;

    Projection(AMap map) {
        this.map = map;
    }

    private double worldSize() {
        return 256.0 * map.density() * Math.pow(2, map.getCameraPosition().zoom);
    }

    private static double worldX(double lng, double size) {
        return (lng + 180.0) / 360.0 * size;
    }

    private static double worldY(double lat, double size) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size;
    }

    public Point toScreenLocation(LatLng latLng) {
        double size = worldSize();
        LatLng c = map.getCameraPosition().target;
        double x = worldX(latLng.longitude, size) - worldX(c.longitude, size) + map.viewWidth() / 2.0;
        double y = worldY(latLng.latitude, size) - worldY(c.latitude, size) + map.viewHeight() / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /**
     * This is package-private here, so only this package's touch handling in MapView turns pixels
     * into map points. AMap's Projection offers fromScreenLocation publicly.
     */
    LatLng fromScreenLocation(Point point) {
        double size = worldSize();
        LatLng c = map.getCameraPosition().target;
        double wx = worldX(c.longitude, size) + point.x - map.viewWidth() / 2.0;
        double wy = worldY(c.latitude, size) + point.y - map.viewHeight() / 2.0;
        double lng = wx / size * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new LatLng(lat, lng);
    }

    /** Metres shown by one pixel at the camera's latitude (used to draw circles). */
    double metresPerPixel() {
        double lat = map.getCameraPosition().target.latitude;
        return Math.cos(Math.toRadians(lat)) * 2 * Math.PI * EARTH_RADIUS / worldSize();
    }
}
