/*
 * Base for fragments that show an AMap MapView. initMap points the offline map directory under the
 * app root, finds the view by id, creates it with the saved state, and returns its map at zoom 14
 * with tilt and rotate gestures turned off. The lifecycle overrides forward destroy, save, pause
 * and resume to mapView, so a subclass must call initMap while creating its view, before any of
 * them runs.
 */
package com.evletix.fwatch.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.UiSettings;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.util.AppState;

import java.io.File;

public class MapBaseFragment extends BaseFragment {



    /**
     * Null until initMap runs.
     */
    protected MapView mapView;

    protected final AMap initMap(Bundle savedInstanceState, View rootView) {
        MapsInitializer.sdcardDir = AppState.rootDir + "map" + File.separator;
        mapView = (MapView) rootView.findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        AMap map = mapView.getMap();
        map.moveCamera(CameraUpdateFactory.zoomTo(14));
        UiSettings settings = map.getUiSettings();
        settings.setTiltGesturesEnabled(false);
        settings.setRotateGesturesEnabled(false);
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }
}
