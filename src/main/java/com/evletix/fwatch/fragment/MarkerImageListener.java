/*
 * Finishes the watch marker once the head image load started in LocationFragment.loadOnce ends. On
 * success or failure alike, it renders the marker layout to a bitmap, adds a flat marker at the
 * saved position with the info window offset by 160 dp, stores it as the fragment's watchMarker
 * and brings it to the top. On success the layout's ImageView already holds the loaded head.
 */
package com.evletix.fwatch.fragment;

import android.graphics.Bitmap;
import android.view.View;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;

import com.evletix.fwatch.util.DisplayUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

final class MarkerImageListener implements ImageLoadingListener {

    /**
     * The layout and position are captured when the request is made, so a marker added later uses
     * the position from that loadOnce call, not any newer update.
     */
    private final View markerView;
    private final LatLng latLng;
    final LocationFragment fragment;

    MarkerImageListener(LocationFragment locationFragment, View markerView, LatLng latLng) {
        fragment = locationFragment;
        this.markerView = markerView;
        this.latLng = latLng;
    }

    @Override
    public final void onLoadingStarted(String s, View view) {

    }

    @Override
    public final void onLoadingFailed(String s, View view, FailReason failReason) {
        BitmapDescriptor bd = BitmapDescriptorFactory
                .fromBitmap(LocationFragment.viewToBitmap(markerView));
        MarkerOptions marker = new MarkerOptions().position(
                latLng).icon(bd).setInfoWindowOffset(0,
                (int) DisplayUtils.dpToPx(fragment.context, 160)).setFlat(true);
        fragment.watchMarker = fragment.map.addMarker(marker);
        fragment.watchMarker.setToTop();
    }

    @Override
    public final void onLoadingComplete(String s, View view, Bitmap bitmap) {
        BitmapDescriptor bd = BitmapDescriptorFactory
                .fromBitmap(LocationFragment.viewToBitmap(markerView));
        MarkerOptions marker = new MarkerOptions().position(
                latLng).icon(bd).setInfoWindowOffset(0,
                (int) DisplayUtils.dpToPx(fragment.context, 160)).setFlat(true);
        fragment.watchMarker = fragment.map.addMarker(marker);
        fragment.watchMarker.setToTop();
    }

    /**
     * A cancelled load adds no marker.
     */
    @Override
    public final void onLoadingCancelled(String s, View view) {

    }
}
