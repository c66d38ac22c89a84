// Stand-in for AMap search's com.amap.api.services.geocoder.RegeocodeAddress: what lies at a point.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.List;

public final class RegeocodeAddress {
    private final String city;
    private final String district;
    private final String formatAddress;
    private final List<PoiItem> pois;

    RegeocodeAddress(String city, String district, String formatAddress, List<PoiItem> pois) {
        this.city = city;
        this.district = district;
        this.formatAddress = formatAddress;
        this.pois = pois;
    }

    /**
     * Gives "北京市" or "上海市" here, where AMap gives an empty city for such municipalities.
     */
    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    /** Places within the query's radius, nearest first. */
    public List<PoiItem> getPois() {
        return pois;
    }
}
