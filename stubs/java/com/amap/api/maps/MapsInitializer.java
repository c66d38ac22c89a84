// Stand-in for AMap's com.amap.api.maps.MapsInitializer: the map's cache folder and the context the
// stand-in uses to load marker resources (set by the first MapView).
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
    /** Folder for the map's offline data; the stand-in keeps no map data there. */
    public static String sdcardDir = "";

    private static Context context;

    private MapsInitializer() {
    }

    public static void initialize(Context ctx) {
        if (context == null && ctx != null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    public static Context getContext() {
        return context;
    }
}
