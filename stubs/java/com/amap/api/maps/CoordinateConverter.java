// Stand-in for AMap's com.amap.api.maps.CoordinateConverter. The stand-in map, geocoder and POI
// table all use one frame, the coordinates the watch reports, so converting GPS into the map's
// frame is the identity here.
package com.amap.api.maps;

import android.content.Context;

import com.amap.api.maps.model.LatLng;

public final class CoordinateConverter {

    public enum CoordType {
        GPS
    }

    private LatLng coord;

    public CoordinateConverter(Context context) {
    }

    public CoordinateConverter from(CoordType type) {
        return this;
    }

    public CoordinateConverter coord(LatLng latLng) {
        this.coord = latLng;
        return this;
    }

    /** Returns the point in the map's frame (identity, see above); null if no point was given. */
    public LatLng convert() {
        if (coord == null) {
            return null;
        }
        return new LatLng(coord.latitude, coord.longitude);
    }
}
