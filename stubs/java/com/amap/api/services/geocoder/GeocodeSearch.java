// Stand-in for AMap search's com.amap.api.services.geocoder.GeocodeSearch: reverse geocoding from the
// stand-in's local table (PlaceTable). The answer is computed from the query's point: the city whose
// centre is nearest (within 80 km), the places of the table within the query's radius, the district
// of the nearest place of that city, and an address made of those. The listener is called on the
// main thread after the call returns, with code 1000 (AMap's success code).
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceTable;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public final class GeocodeSearch {
    public static final String AMAP = "autonavi";
    static final int CODE_SUCCESS = 1000;
    /** Beyond this, the nearest place no longer gives the street of the address. */
    private static final double STREET_RANGE_METRES = 1000;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RegeocodeResult result = new RegeocodeResult(getFromLocation(query));
                if (listener != null) {
                    listener.onRegeocodeSearched(result, CODE_SUCCESS);
                }
            }
        });
    }

    static RegeocodeAddress getFromLocation(RegeocodeQuery query) {
        LatLonPoint p = query.getPoint();
        PlaceTable.City city = PlaceTable.cityAt(p.getLatitude(), p.getLongitude());
        if (city == null) {
            return new RegeocodeAddress("", "", "", new ArrayList<PoiItem>());
        }
        List<PoiItem> inCity = PlaceTable.nearest(p.getLatitude(), p.getLongitude(), city.name);
        List<PoiItem> pois = new ArrayList<PoiItem>();
        for (PoiItem poi : inCity) {
            if (PlaceTable.distanceTo(poi, p.getLatitude(), p.getLongitude()) <= query.getRadius()) {
                pois.add(poi);
            }
        }
        String district = inCity.isEmpty() ? "" : inCity.get(0).getAdName();
        StringBuilder address = new StringBuilder();
        if (!city.province.equals(city.name)) {
            address.append(city.province);
        }
        address.append(city.name).append(district);
        if (!inCity.isEmpty()
                && PlaceTable.distanceTo(inCity.get(0), p.getLatitude(), p.getLongitude()) <= STREET_RANGE_METRES) {
            address.append(inCity.get(0).getSnippet());
        }
        return new RegeocodeAddress(city.name, district, address.toString(), pois);
    }
}
