// Stand-in for AMap search's com.amap.api.services.core.PoiItem: a place from the stand-in's table
// (see PlaceTable).
package com.amap.api.services.core;

public final class PoiItem {
    private final LatLonPoint latLonPoint;
    private final String title;
    private final String snippet;
    private final String cityName;
    private final String adName;
    private final String typeDes;

    /**
     * Package-private and takes no place id, unlike AMap's public PoiItem(id, point, title,
     * snippet).
     */
    PoiItem(LatLonPoint latLonPoint, String title, String snippet, String cityName, String adName, String typeDes) {
        this.latLonPoint = latLonPoint;
        this.title = title;
        this.snippet = snippet;
        this.cityName = cityName;
        this.adName = adName;
        this.typeDes = typeDes;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }

    /** The place's name. */
    public String getTitle() {
        return title;
    }

    /** The place's street address. */
    public String getSnippet() {
        return snippet;
    }

    public String getCityName() {
        return cityName;
    }

    /** The district (区/县). */
    public String getAdName() {
        return adName;
    }

    public String getTypeDes() {
        return typeDes;
    }

    @Override
    public String toString() {
        return title;
    }
}
