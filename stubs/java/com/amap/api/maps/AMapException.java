// Stand-in for AMap's com.amap.api.maps.AMapException.
package com.amap.api.maps;

public class AMapException extends Exception {
    public AMapException(String message) {
        super(message);
    }
}
