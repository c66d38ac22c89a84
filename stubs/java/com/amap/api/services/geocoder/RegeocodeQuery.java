// Stand-in for AMap search's com.amap.api.services.geocoder.RegeocodeQuery: a point, a search radius
// in metres for nearby places (the stand-in has one coordinate frame, so the type is not kept).
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public final class RegeocodeQuery {
    private final LatLonPoint point;
    private final float radius;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
    }

    public LatLonPoint getPoint() {
        return point;
    }

    public float getRadius() {
        return radius;
    }
}
