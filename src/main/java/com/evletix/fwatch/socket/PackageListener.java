/*
 * Callback that is handed a WatchChatNetBaseStruct.BasePackage.
 */
package com.evletix.fwatch.socket;

public interface PackageListener {

    /**
     * 基本数据包处理
     * @param pkg
     */
    void onPackageReceived(WatchChatNetBaseStruct.BasePackage pkg);
}
