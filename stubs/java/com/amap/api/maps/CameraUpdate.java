// Stand-in for AMap's com.amap.api.maps.CameraUpdate: a change of the camera's centre and/or zoom.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;   // null: keep the centre
    final float zoom;      // NaN: keep the zoom

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
