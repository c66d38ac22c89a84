// Stand-in for AMap's com.amap.api.maps.UiSettings. The stand-in map neither tilts nor rotates, so
// these gestures are never on and turning them off changes nothing.
package com.amap.api.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
