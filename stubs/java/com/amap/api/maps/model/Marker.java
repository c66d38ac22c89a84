// Stand-in for AMap's com.amap.api.maps.model.Marker: a marker the stand-in AMap keeps in its list
// (drawn in list order, so the last one is on top).
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> owner;
    private final Runnable redraw;
    private boolean visible = true;
    private Object object;

    /** Made by AMap.addMarker: owner is the map's marker list, redraw repaints the map. */
    public Marker(MarkerOptions options, List<Marker> owner, Runnable redraw) {
        this.options = options;
        this.owner = owner;
        this.redraw = redraw;
    }

    public void remove() {
        owner.remove(this);
        redraw.run();
    }

    /** Moves the marker above all others. */
    public void setToTop() {
        if (owner.remove(this)) {
            owner.add(this);
        }
        redraw.run();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        redraw.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public MarkerOptions getOptions() {
        return options;
    }
}
