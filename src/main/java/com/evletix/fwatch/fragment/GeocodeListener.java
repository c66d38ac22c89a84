/*
 * Receives the asynchronous reverse-geocode answer that LocationFragment.loadOnce requests and
 * writes it back into the fragment. It fills the city, district and address fields, starts an
 * offline map download for the city, and updates the city, address and precision text views. It
 * reads the fragment's accuracy and locationType, so updateLocation must have stored them before
 * the query was sent. Forward geocoding results are ignored.
 */
package com.evletix.fwatch.fragment;

import android.view.View;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.util.CommonUtils2;

final class GeocodeListener implements GeocodeSearch.OnGeocodeSearchListener// 逆地理编码
{
    final LocationFragment fragment;

    GeocodeListener(LocationFragment locationFragment) {
        fragment = locationFragment;
    }

    @Override
    public final void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {


        // A null result or address takes the else branch. That branch shows the no-result text for
        // city and district, hides the precision line and leaves addressText as it was.
        if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null) {
            RegeocodeAddress regeocodeAddress = regeocodeResult
                    .getRegeocodeAddress();
            // Only when there is at least one POI are city and district replaced. Otherwise they
            // keep their previous values, and only the address becomes the not-found text.
            if (regeocodeAddress != null
                    && regeocodeAddress.getPois() != null
                    && regeocodeAddress.getPois().size() > 0) {
                fragment.city = regeocodeAddress.getCity();
                try {
                    // Each successful lookup builds a new offline manager and asks it to download
                    // the city's map. An AMapException is only printed and does not stop the text
                    // updates.
                    OfflineMapManager offlineMapManager = new OfflineMapManager(
                            fragment.getContext(), null);
                    offlineMapManager.downloadByCityName(regeocodeAddress
                            .getCity());
                } catch (AMapException e) {
                    e.printStackTrace();
                }
                fragment.district = regeocodeAddress.getDistrict();
                // The address is the first POI's snippet and title joined by two spaces, followed
                // by the near string.
                fragment.address = ((PoiItem) regeocodeAddress.getPois().get(0)).getSnippet()
                        + "  " + ((PoiItem) regeocodeAddress.getPois().get(0)).getTitle()
                        + fragment.getResources().getString(R.string.near);

            } else {
                fragment.address = fragment.getResources().getString(R.string.find_no_location);
            }

            fragment.cityText.setText(fragment.city + "·" + fragment.district);
            fragment.addressText.setText(fragment.address);
            // A zero accuracy counts as unknown, like null, and hides the line. For example,
            // accuracy 35 shows the accuracy label, then 35, then the mi string.
            if (fragment.accuracy != null&&fragment.accuracy!=0) {
                fragment.precisionText.setVisibility(View.VISIBLE);
                String precision = String.valueOf(fragment.accuracy);
                fragment.precisionText
                        .setText(fragment.getResources().getString(R.string.accuracy)
                                + precision + fragment.getResources().getString(R.string.mi));

            } else {
                fragment.precisionText.setVisibility(View.GONE);
                fragment.precisionText.setText("");
            }
            // This block runs after the accuracy block and sets the final state. A null type hides
            // the line even when accuracy was shown. A non-null type shows the line and replaces
            // the accuracy text with a type label: 0 picks wifi_type, 1 gps_type, 2 lbs_type and
            // any other value unknow.
            if (fragment.locationType==null){
                fragment.precisionText.setVisibility(View.GONE);
            }else {
                fragment.precisionText.setVisibility(View.VISIBLE);
                int type;
                switch (fragment.locationType) {
                    case 0:
                        type =R.string.wifi_type;
                        break;
                    case 1:
                        type =R.string.gps_type;
                        break;
                    case 2:
                        type =R.string.lbs_type;
                        break;
                    default:
                        type =R.string.unknow;
                        break;
                }
                CharSequence text = fragment.precisionText.getText();
                CommonUtils2.isNullOrEmpty(text.toString());
                fragment.precisionText.setText(fragment.getResources().getString(type));
            }

        } else {
            fragment.city = fragment.getResources().getString(R.string.find_no_result);
            fragment.district = fragment.getResources().getString(R.string.find_no_result);
            fragment.cityText.setText(fragment.city);
            fragment.precisionText.setVisibility(View.GONE);

        }

    }

    @Override
    public final void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {


    }
}
