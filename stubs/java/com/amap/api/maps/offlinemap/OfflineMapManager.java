// Stand-in for AMap's com.amap.api.maps.offlinemap.OfflineMapManager. The stand-in map draws no
// tiles, so there is nothing to fetch: a requested city is recorded as downloaded at once and the
// listener, if any, is told so.
package com.amap.api.maps.offlinemap;

import android.content.Context;

import com.amap.api.maps.AMapException;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class OfflineMapManager {

    public interface OfflineMapDownloadListener {
        void onDownload(int status, int completeCode, String name);
    }

    /** Status passed to onDownload when a city is complete. */
    public static final int SUCCESS = 4;

    private static final Set<String> downloaded = Collections.synchronizedSet(new LinkedHashSet<String>());
    private final OfflineMapDownloadListener listener;

    public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
        this.listener = listener;
    }

    public void downloadByCityName(String cityName) throws AMapException {
        if (cityName == null || cityName.trim().length() == 0) {
            throw new AMapException("无效的参数 - IllegalArgumentException");
        }
        downloaded.add(cityName);
        if (listener != null) {
            listener.onDownload(SUCCESS, 100, cityName);
        }
    }

    /** Cities asked for so far in this process. */
    public static Set<String> getDownloadedCities() {
        return downloaded;
    }
}
