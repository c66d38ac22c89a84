// Stand-in for AMap search's com.amap.api.services.geocoder.GeocodeResult (address → point). The app
// never asks for forward geocoding, so the stand-in never makes one; the type is for the listener.
package com.amap.api.services.geocoder;

public final class GeocodeResult {
    private GeocodeResult() {
    }
}
