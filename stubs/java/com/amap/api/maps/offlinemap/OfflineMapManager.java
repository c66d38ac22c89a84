// Stand-in for AMap's com.amap.api.maps.offlinemap.OfflineMapManager. The stand-in map draws no
// tiles, so there is nothing to fetch: a requested city counts as downloaded at once and the
// listener, if any, is told so.
package com.amap.api.maps.offlinemap;

import android.content.Context;

import com.amap.api.maps.AMapException;

public final class OfflineMapManager {

    public interface OfflineMapDownloadListener {
        void onDownload(int status, int completeCode, String name);
    }

    /** Status passed to onDownload when a city is complete. */
    private static final int SUCCESS = 4;

    private final OfflineMapDownloadListener listener;

    public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
        this.listener = listener;
    }

    public void downloadByCityName(String cityName) throws AMapException {
        if (cityName == null || cityName.trim().length() == 0) {
            throw new AMapException("无效的参数 - IllegalArgumentException");
        }
        if (listener != null) {
            listener.onDownload(SUCCESS, 100, cityName);
        }
    }
}
